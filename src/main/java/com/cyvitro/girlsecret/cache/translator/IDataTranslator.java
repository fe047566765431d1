/*
 * Declares the contract for turning a request's content URI into a loaded data object.
 */
package com.cyvitro.girlsecret.cache.translator;

import android.content.Context;
import android.net.Uri;

import com.cyvitro.girlsecret.cache.RequestInfo;

public interface IDataTranslator {
    Object translator(Context context, RequestInfo requestInfo, Uri uri);
}
