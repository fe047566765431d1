/*
 * Runnable that performs one cache request off the caller's thread: start hands a CacheFutureTask
 * that wraps it to ThreadManager, and run reports the outcome to CacheManager. When mocking is
 * enabled and MockManager has a non-empty reply for the URL, that string is delivered without any
 * network use. Otherwise run checks the network, builds the URL through CcpHelpers and calls
 * Downloader.
 */
package com.cyvitro.girlsecret.cache;

import android.content.Context;

import com.cyvitro.girlsecret.cache.exception.CacheException;
import com.cyvitro.girlsecret.mock.MockConfig;
import com.cyvitro.girlsecret.mock.MockManager;
import com.cyvitro.girlsecret.utils.MyLog;
import com.cyvitro.girlsecret.utils.NetworkUtil;
import com.cyvitro.girlsecret.utils.StringUtil;

import java.io.File;

public class DownloadTask implements Runnable {
    
    private final Context mContext;
    private final CacheManager mCacheManager;
    private final CacheFutureTask mTask;
    final RequestInfo mTaskInfo;
    
    /**
     * All three arguments are required, and a null is rejected at once with
     * IllegalArgumentException.
     */
    protected DownloadTask(Context context, CacheManager cacheManager, RequestInfo taskInfo){
        if(context == null || cacheManager == null || taskInfo == null){
            throw new IllegalArgumentException();
        }
        mContext = context;
        mCacheManager = cacheManager;
        mTaskInfo = taskInfo;
        mTask = new CacheFutureTask(this, null);
    }
    
    void cancel() {
		mTask.cancel(true);
	}
    
    RequestInfo getTaskInfo(){
    	return mTaskInfo;
    }

    @Override
    public void run() {
    	if(MockConfig.isEnable()){
    		String response = MockManager.mock(mTaskInfo.mUri);
    		if(StringUtil.isNotEmpty(response)){
    			mCacheManager.onDownloadSuccess(mTaskInfo, response);
    			return;
    		}
    	}
    	
        if (NetworkUtil.isNetworkAvailable(mContext)) {
            String url = CcpHelpers.decodeUrl(mContext, mCacheManager, mTaskInfo);            
            File file;
            if(mTaskInfo.mResMethod == ResMethod.get){
            	MyLog.logD(CacheConstants.TAG, "http request. url: " + url);
            }else{
            	MyLog.logD(CacheConstants.TAG, "http request. url: " + url
                        + ", params: [" + StringUtil.join(mTaskInfo.mParams, ",") + "]");
            }
            Downloader downloader = new Downloader(mContext);
            file = downloader.downloadFile(mTaskInfo, url);
            // A missing or empty file counts as failure, so an empty 2xx body is reported through
            // onDownloadFailed.
            if(file != null && file.exists() && file.length() > 0){
            	mCacheManager.onDownloadSuccess(mTaskInfo, file);
            }else{
            	mCacheManager.onDownloadFailed(mTaskInfo);
            }
        } else {
			// Code -3 marks an unavailable network, and the failure is reported without any
			// download attempt.
			CacheException cacheError = new CacheException(-3,
					"network is not available", null);
			mCacheManager.onDownloadFailed(mTaskInfo, cacheError);
        }
    }

    protected void start() {
		ThreadManager.exec(mTask);
	}
}
