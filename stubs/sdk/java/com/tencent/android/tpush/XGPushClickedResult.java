// Stand-in for the push SDK's result for a clicked notification; the app reads nothing of it.
package com.tencent.android.tpush;

public class XGPushClickedResult {
}
