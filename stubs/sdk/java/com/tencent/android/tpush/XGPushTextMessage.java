// Stand-in for the push SDK's result for a text (in-app) message; the app reads nothing of it.
package com.tencent.android.tpush;

public class XGPushTextMessage {
}
