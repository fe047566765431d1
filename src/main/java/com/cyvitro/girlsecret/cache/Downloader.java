/*
 * Performs one HTTP GET or POST and streams a 2xx body into a file, returning that file or null.
 * simpleDownload builds the request, checks the status, opens the ungzipped entity, picks or
 * creates the target file and copies the body in 2048-byte chunks. A State object carries the file
 * and the open stream, so the finally block can close the stream and delete the partial file
 * whenever the run did not reach status 200.
 */
package com.cyvitro.girlsecret.cache;

import android.content.Context;

import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.MyLog;
import com.cyvitro.girlsecret.utils.NetworkUtil;
import com.cyvitro.girlsecret.utils.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class Downloader {
    
    private final Context mContext;

    public Downloader(Context context) {
        mContext = context;
    }
    
    /**
     * Passing a null file lets CcpHelpers generate a new name in external storage or the app
     * cache.
     */
    protected File downloadFile(RequestInfo taskInfo, String url){
    	return simpleDownload(taskInfo, url, taskInfo.mRequestParams, null);
    }
    
    /**
     * Writes into the given file instead of a generated one; on failure that file is deleted as
     * well and null is returned.
     */
    public File downloadFile(RequestInfo taskInfo, String url, File file){
    	return simpleDownload(taskInfo, url, taskInfo.mRequestParams, file);
    }

    /**
     * finalStatus starts at 491 and becomes 200 only after transferData returns, so every
     * exception path leaves it non-200 and cleanupDestination removes the file. The HTTP client is
     * closed in the finally block on every path.
     */
    private File simpleDownload(RequestInfo taskInfo, String url, Object params, File file) {    	
    	State state = new State(url, taskInfo.mType);
		MyHttpClient httpClient = null;
		int finalStatus = 491;        
		try {			
		    byte data[] = new byte[2048];
		    
			String userAgent = "Mozilla/5.0 (Linux; Android 4.3; Nexus 10 Build/JSS15Q) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/29.0.1547.72 Safari/537.36";
			httpClient = MyHttpClient.newInstance(userAgent, mContext);
			HttpResponse response;
			HttpRequestBase request;
			if(taskInfo.mResMethod == ResMethod.get){
				request = new HttpGet(url);
				response = httpClient.execute(request);
			}else{
	        	request = new HttpPost(url);
	        	// For POST, a List is sent as UTF-8 form fields and a String as a UTF-8 text body;
	        	// null or any other type sends no body.
	        	if(params != null){
					if(params instanceof List<?>){
						@SuppressWarnings("unchecked")
						List<NameValuePair> ps = (List<NameValuePair>)(params);
						UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(ps, "UTF-8");
						((HttpPost)request).setEntity(formEntity);
					}else if (params instanceof String){
						StringEntity stringEntity = new StringEntity((String)(params), "UTF-8");
						((HttpPost)request).setEntity(stringEntity);
					}
	        	}
	            response = httpClient.execute(request);
			}
			if(MyLog.isLoggableD()){
				if(taskInfo.mResMethod == ResMethod.get){
					MyLog.logD(CacheConstants.TAG, "receive the http response. url: " + url);
				}else{
					String p = null;
					if(params != null){
						if(params instanceof List<?>){
							@SuppressWarnings("unchecked")
							List<NameValuePair> ps = (List<NameValuePair>)(params);
							p = StringUtil.join(ps, ",");
						}else{
							p = params.toString();
						}
					}
					MyLog.logD(CacheConstants.TAG, "receive the http response. url: " + url
	                        + ", params: " + StringUtil.makeSafe(p));
				}				
			}
			// Only a 2xx HTTP status is saved; any other status ends the request without keeping
			// the body.
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode < 200 || statusCode >= 300) {
				throw new StopRequest(491, "unexpected http status: " + statusCode);
			}
			InputStream entityStream = openResponseEntity(taskInfo, response);
			// read the bytes into a file					
			if (file == null) {
				// filename not specified.
				int destination = DeviceUtil.isExternalMediaMounted() ? 0 : 1;
				// Destination 0 means the external download directory and 1 means the app cache
				// directory.
				state.mFile = CcpHelpers.generateSaveFile(mContext, taskInfo.mType, url, destination);
			} else {
				state.mFile = file;
			}
			transferData(state, data, entityStream);
			finalStatus = 200;
		} catch (StopRequest error) {
			MyLog.logW(CacheConstants.TAG, "Aborting request for download " + url + ": "
					+ error.getMessage());
			// StopRequest carries its own status, while any other throwable maps to 491.
			finalStatus = error.mFinalStatus;
		} catch (Throwable ex) {
			MyLog.logW(CacheConstants.TAG, "Exception for uri " + url + ": " + ex);
			finalStatus = 491;
		} finally {	
			if(httpClient != null){
				httpClient.close();
			}
		    cleanupDestination(state, finalStatus);
		}
		// This is null after cleanup whenever finalStatus is not 200.
		return state.mFile;
    }
    
    /**
     * The body passes through MyHttpClient.getUngzippedContent. An IOException here is logged with
     * the network state and becomes a 491 StopRequest.
     */
    private InputStream openResponseEntity(RequestInfo taskInfo, HttpResponse response) throws StopRequest {
        try {
            return MyHttpClient.getUngzippedContent(response.getEntity());
        } catch (IOException ex) {
            logNetworkState();
            throw new StopRequest(491, "while getting entity: " + ex.toString(), ex);
        }
    }
    
	private void transferData(State state, byte[] data,
            InputStream entityStream) throws StopRequest, IOException, CcpHelpers.GenerateSaveFileError {
        // The stream is stored in state before the loop so that cleanupDestination can close it
        // even if a read fails midway.
        state.mStream = new FileOutputStream(state.mFile);
        for (;;) {
            int bytesRead = readFromResponse(data, entityStream);
            if (bytesRead == -1) { // success, end of stream already reached
                return;
            }
            state.mStream.write(data, 0, bytesRead);
        }
    }
    
    private int readFromResponse(byte[] data, InputStream entityStream) throws StopRequest {
        try {
            return entityStream.read(data);
        } catch (IOException ex) {
            logNetworkState();
            throw new StopRequest(491, "while reading response: " + ex.toString(), ex);
        }
    }
    
	/**
	 * The stream is closed before the delete. A file from a run that did not reach status 200 is
	 * deleted and its reference cleared.
	 */
	private void cleanupDestination(State state, int finalStatus) {
        closeDestination(state);
        if (state.mFile != null && finalStatus != 200){
            state.mFile.delete();
            state.mFile = null;
        }
    }

    private void closeDestination(State state) {
        try {
            // close the file
            if (state.mStream != null) {
                state.mStream.close();
                state.mStream = null;
            }
        } catch (IOException ex) {
            MyLog.logV(CacheConstants.TAG, "exception when closing the file after download : " + ex);
            // nothing can really be done if the file can't be closed
        }
    }

    private void logNetworkState() {
        MyLog.logD(CacheConstants.TAG, "Net "
                        + (NetworkUtil.isNetworkAvailable(mContext) ?
                                    "Up" : "Down"));
    }
    
    /**
     * Mutable holder passed through the download, so the finally block sees the file and stream
     * set inside the try.
     */
    private static class State {
        public File mFile;
        public String mUri;
        public ResType mResType;
        public FileOutputStream mStream;
        
        public State(String uri, ResType type){
        	mUri = uri;
        	mResType = type;
		}
    }
    
    @SuppressWarnings("serial")
	private class StopRequest extends Throwable {
	    public int mFinalStatus;
	
	    public StopRequest(int finalStatus, String message) {
	        super(message);
	        mFinalStatus = finalStatus;
	    }
	
	    public StopRequest(int finalStatus, String message, Throwable throwable) {
	        super(message, throwable);
	        mFinalStatus = finalStatus;
	    }        
	}


}
