// Stand-in for an internal class of the XG push SDK: a registration task (run by c.java, which is in the tree).
package com.tencent.android.tpush.service.b;

import android.content.Context;

import com.tencent.android.tpush.XGIOperateCallback;

final class b {

    final String b;
    final XGIOperateCallback c;
    final Context d;

    b(Context context, String account, XGIOperateCallback callback) {
        this.d = context;
        this.b = account;
        this.c = callback;
    }
}
