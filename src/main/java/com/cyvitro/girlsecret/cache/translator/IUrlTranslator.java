/*
 * Declares a hook that fills in request parameters on a RequestInfo in place.
 */
package com.cyvitro.girlsecret.cache.translator;

import android.content.Context;

import com.cyvitro.girlsecret.cache.RequestInfo;

public interface IUrlTranslator {
    public void decodeUrl(Context context, RequestInfo reqInfo);
}
