// Stand-in for the push SDK's result for a registration; the app reads nothing of it.
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
