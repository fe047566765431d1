/*
 * Describes one cacheable resource request: its URI, parameters, method, resource type, auth level
 * and expiry. Each setter returns this, so calls can be chained. The constructor fills in
 * defaults: GET, client auth, cache on and a type-based expiry. hashCode mixes in the fields that
 * define the request.
 */
package com.cyvitro.girlsecret.cache;

import java.io.Serializable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.util.LangUtils;

public class RequestInfo implements Serializable {
    private static final long serialVersionUID = 4329172517239515290L;
    public static final int AUTHLEVEL_PUBLIC = 0x00;
    public static final int AUTHLEVEL_CLIENT = 0x01;
    public static final int AUTHLEVEL_USER = 0x02;
    public static final int AUTHLEVEL_AUTO = 0x03;
    /**
     * BASE and MAX bound the auth levels, from PUBLIC (0) up to AUTO (3).
     */
    public static final int AUTHLEVEL_BASE = AUTHLEVEL_PUBLIC;
    public static final int AUTHLEVEL_MAX = AUTHLEVEL_AUTO;
    /**
     * The expiry sentinels are all negative. setExpires resolves DEFAULT and NO_CACHE, while
     * NO_LIMIT and OFFLINE are stored unchanged.
     */
    public static final int EXPIRES_DEFAULT = -1;
    public static final int EXPIRES_NO_LIMIT = -2;
    public static final int EXPIRES_NO_CACHE = -3;
    public static final int EXPIRES_OFFLINE = -4;
    public String mUri;
    public List<NameValuePair> mParams;
    public List<NameValuePair> mRequestParams;
    public ResMethod mResMethod;
    public ResType mType;
    public int mAuthLevel;
    public long mExpires;
    public boolean mUseCache;
    public Serializable mObject;

    public RequestInfo(ResType type, String uri) {
        mType = type;
        mUri = uri;
        // mType must be assigned first, because EXPIRES_DEFAULT looks up the default expiry for
        // the type.
        setExpires(EXPIRES_DEFAULT);
        mResMethod = ResMethod.get;
        mAuthLevel = AUTHLEVEL_CLIENT;
        mUseCache = true;
    }

    public RequestInfo setAuthLevel(int level) {
        mAuthLevel = level;
        return this;
    }

    /**
     * Example: setExpires(-3) stores 0, setExpires(-2) stores -2 as is, and setExpires(600) stores
     * 600.
     */
    public RequestInfo setExpires(int expires) {
        if (EXPIRES_DEFAULT == expires) {
            mExpires = CcpHelpers.getDefaultExpires(mType);
        } else {
            if (EXPIRES_NO_CACHE == expires) {
                mExpires = 0;
            } else {
                mExpires = expires;
            }
        }
        return this;
    }

    public RequestInfo setUseCache(boolean useCache) {
        mUseCache = useCache;
        return this;
    }

    public RequestInfo setParams(List<NameValuePair> params) {
        mParams = params;
        return this;
    }

    public RequestInfo setMethod(ResMethod method) {
        mResMethod = method;
        return this;
    }

    @Override
    public int hashCode() {
        // Starts from Object's hashCode and folds in each field through LangUtils. mUseCache,
        // mRequestParams and mObject do not affect the hash.
        int hash = LangUtils.hashCode(super.hashCode(), mType);
        hash = LangUtils.hashCode(hash, mResMethod);
        hash = LangUtils.hashCode(hash, mUri);
        hash = LangUtils.hashCode(hash, mAuthLevel);
        hash = LangUtils.hashCode(hash, mExpires);
        hash = LangUtils.hashCode(hash, mParams);

        return hash;
    }
}
