// Stand-in for an internal class of the XG push SDK: registers the device. The push service can't be had,
// so the token is made on the device once and kept (CacheManager); the callback gets it as a live
// registration does.
package com.tencent.android.tpush.service.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.service.cache.CacheManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class a {

    private a() {
    }

    /** Queues the registration; it runs on the main thread (c.run). */
    public static void register(Context context, String account, XGIOperateCallback callback) {
        new Handler(Looper.getMainLooper()).post(new c(new b(context, account, callback)));
    }

    static void access$3600(Context context, String account, XGIOperateCallback callback) {
        if (context == null) {
            if (callback != null) {
                callback.onFail(null, -1, "context is null");
            }
            return;
        }
        String token = CacheManager.getRegisterInfo(context);
        if (token == null) {
            token = newToken(context);
        }
        CacheManager.saveRegisterInfo(context, account, token);
        if (callback != null) {
            callback.onSuccess(token, 0);
        }
    }

    /** 40 hex digits, unique to this install. */
    private static String newToken(Context context) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest = sha1.digest((context.getPackageName() + ":" + UUID.randomUUID()).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte x : digest) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
