// Stand-in for the XG push SDK's XGIOperateCallback: result of a push operation such as registerPush.
package com.tencent.android.tpush;

public interface XGIOperateCallback {

    /** data is the device token for registerPush. */
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
