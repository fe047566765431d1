/*
 * Turns a content URI into data based on the request's resource type: api requests are read as one
 * text string, and image requests are decoded into a Drawable. translator picks the branch from
 * RequestInfo.mType. It returns the URI itself when the context, type or URI is null, or when the
 * type is neither case. Both readers open the stream through the context's content resolver and
 * close it in finally, so exceptions are logged and yield null instead of propagating.
 */
package com.cyvitro.girlsecret.cache.translator.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.cyvitro.girlsecret.cache.CacheConstants;
import com.cyvitro.girlsecret.cache.RequestInfo;
import com.cyvitro.girlsecret.cache.ResType;
import com.cyvitro.girlsecret.cache.translator.IDataTranslator;
import com.cyvitro.girlsecret.utils.MyLog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DataTranslatorImpl implements IDataTranslator {

    @Override
    public Object translator(Context context, RequestInfo reqInfo, Uri uri) {
        // Defaulting to the URI hands the input back unchanged for unhandled types, so callers may
        // receive a Uri, a String, a Drawable or null.
        Object object = uri;
        ResType type = null;
        if (reqInfo != null) {
            type = reqInfo.mType;
        }
        if (context != null && type != null && uri != null) {
            switch (type) {
                case api:
                    object = getAPIData(context, uri);
                    break;
                case image:
                    object = getImageData(context, uri);
                    break;
                default:
                    break;
            }
        }
        return object;
    }

    private Drawable getImageData(Context context, Uri uri) {
        Drawable image = null;
        InputStream ins = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel instead of four and drops alpha; for example, a
        // 1000x1000 image takes about 2 MB rather than 4 MB.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        try {
            ins = context.getContentResolver().openInputStream(uri);
            // decodeStream returns null when the data cannot be decoded, and then the Drawable
            // wraps a null bitmap while image itself is not null.
            image = new BitmapDrawable(BitmapFactory.decodeStream(ins, null, opts));
        } catch (FileNotFoundException e) {
            MyLog.logE(CacheConstants.TAG, "file not found error when create Drawable from URI=" + uri, e);
        } catch (Exception e) {
            // Any error other than a missing file leads to one more decode attempt on the same
            // stream; if that also throws, image stays null.
            MyLog.logE(CacheConstants.TAG, "Do retry, after unknow error when create Drawable from URI=" + uri, e);
            try {
                image = new BitmapDrawable(BitmapFactory.decodeStream(ins, null, opts));
            } catch (Exception ex) {
                MyLog.logE(CacheConstants.TAG, "Failed. Unknow error when create Drawable from URI=" + uri, e);
            }
        } finally {
            // Close errors are swallowed so that a failed close never discards an already decoded
            // result.
            try {
                if (ins != null) {
                    ins.close();
                }
            } catch (Exception e) {

            }
        }
        return image;
    }

    private String getAPIData(Context context, Uri uri) {
        InputStream ins = null;
        BufferedReader buffer = null;
        String jsonStr = null;
        try {
            // The do/while(false) body runs exactly once.
            do {
                StringBuffer sb = new StringBuffer();
                ins = context.getContentResolver().openInputStream(uri);
                buffer = new BufferedReader(new InputStreamReader(ins));

                String line = "";
                // readLine strips line terminators, so multi-line content is joined with no
                // separators; an empty resource yields an empty string, not null.
                while ((line = buffer.readLine()) != null) {
                    sb.append(line);
                }
                jsonStr = sb.toString();
            } while (false);
        } catch (FileNotFoundException e) {
            MyLog.logE(CacheConstants.TAG, "file not found error when get api data from URI=" + uri, e);
        } catch (Exception e) {
            MyLog.logE(CacheConstants.TAG, "Translate to JSONObject failed.", e);
        } finally {
            try {
                if (ins != null) {
                    ins.close();
                }
            } catch (Exception ex) {

            }
            // The reader is closed after the raw stream it wraps, and each close is guarded
            // separately so one failure does not skip the other.
            try {
                if (buffer != null) {
                    buffer.close();
                }
            } catch (Exception ex) {

            }
        }

        return jsonStr;
    }

}
