/*
 * Holds one listener's registration for a request, plus the result that is filled in just before
 * its callback is delivered. Equality and hashing use the four final fields and ignore mResult, so
 * CacheManager's HashSet collapses duplicate registrations.
 */
package com.cyvitro.girlsecret.cache;

import org.apache.http.util.LangUtils;

/**
 * 下载内容通知者
 */
public final class CacheNote {
    // cache request
    final RequestInfo mInfo;
    final OnCacheListener mCacheListener;
    /**
     * True when the registering thread had a Looper; it decides between a posted and an inline
     * callback.
     */
    final boolean mInUIThread;
    final int mNotifyID;
    // cache result
    Object mResult;

    CacheNote(RequestInfo info, int notifyID,OnCacheListener cacheHandler, boolean inUIThread) {
        mInfo = info;
        mNotifyID = notifyID;
        mCacheListener = cacheHandler;
        mInUIThread = inUIThread;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // A non-CacheNote fails the cast, and a null makes the field read throw; both are caught
        // and answered false.
        try {
            CacheNote other = (CacheNote) obj;
            if (!LangUtils.equals(mInfo, other.mInfo)) {
                return false;
            }
            
            if (mNotifyID != other.mNotifyID) {
                return false;
            }
            
            if (mInUIThread != other.mInUIThread) {
                return false;
            }

            if (!LangUtils.equals(mCacheListener, other.mCacheListener)) {
                return false;
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal notes hash alike.
        int hash = LangUtils.hashCode(LangUtils.HASH_SEED, mInfo);
        hash = LangUtils.hashCode(hash, mNotifyID);
        hash = LangUtils.hashCode(hash, mInUIThread);
        hash = LangUtils.hashCode(hash, mCacheListener);
        return hash;
    }

}
