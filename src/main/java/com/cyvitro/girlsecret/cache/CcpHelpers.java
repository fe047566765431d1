/*
 * Static helpers for the response cache. Cache rows live in a content provider and map a URL, a
 * hash of the request parameters and an auth level to a downloaded file plus its expiry data.
 * getCacheFile looks up a row and drops it if its file is gone or its time has passed. addCache
 * writes or replaces the row after a download, and removeExpiredEntries purges expired rows and
 * trims the table to the configured size, deleting their files too. Other helpers build the
 * request URL, create unique save files, and reject responses that are not JSON-shaped or that
 * carry an error marker.
 */
package com.cyvitro.girlsecret.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.cyvitro.girlsecret.cache.exception.CacheError;
import com.cyvitro.girlsecret.cache.exception.CacheException;
import com.cyvitro.girlsecret.cache.translator.IUrlTranslator;
import com.cyvitro.girlsecret.database.SqlSelection;
import com.cyvitro.girlsecret.utils.MD5;
import com.cyvitro.girlsecret.utils.MyLog;
import com.cyvitro.girlsecret.utils.NetworkUtil;
import com.cyvitro.girlsecret.utils.RandomUtil;
import com.cyvitro.girlsecret.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CcpHelpers {
	/**
	 * Api and image types each have their own configured time, and any other type uses the raw
	 * time. isCacheAvailable applies this value to rows stored with expires -4.
	 */
	public static long getDefaultExpires(ResType type) {
		return type == ResType.api ? CacheConfig.getCacheTimeForApi()
		        : type == ResType.image ? CacheConfig.getCacheTimeForImg()
		                : CacheConfig.getCacheTimeForRaw();
	}

	/**
	 * Keys a cache row by its parameters: with params a=1 and b=2 the buffer becomes "a=1,b=2,"
	 * before it is hashed with MD5.md5Hex. Pairs are hashed in the order given, so the same pairs
	 * in another order give a different key. Null or empty params give the empty string, which
	 * addCache stores and this class matches against.
	 */
	private static String getPostIdentity(List<NameValuePair> params) {
		if (params == null || params.isEmpty()) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		for (NameValuePair param : params) {
			buffer.append(param.getName()).append("=")
			        .append(param.getValue()).append(",");
		}
		return MD5.md5Hex(buffer.toString());
	}

	/**
	 * Returns the cached file for the request, or null when there is no row, the file is missing
	 * or the row has expired. A row is matched on URL, parameter hash and auth level together, the
	 * same three values addCache writes, so a change to the key in one method must be mirrored in
	 * the other. Stale rows found here are deleted from the table, but their files are not deleted
	 * here.
	 */
	static File getCacheFile(Context context, CacheManager cacheManager,
	        RequestInfo taskInfo) {
		SqlSelection selection = new SqlSelection();
		selection.appendAndClause("URL=?", new String[] { taskInfo.mUri });
		selection.appendAndClause("post_identity=?", new String[] { getPostIdentity(taskInfo.mParams) });
		selection.appendAndClause("auth_level=?", new Integer[] { taskInfo.mAuthLevel });

		String sel = selection.getSelection();
		String[] selectionArgs = selection.getParameters();
		File file = null;
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(CacheConfig.getContentUri(), null, sel,
		        selectionArgs, null);
		try {
			if (cursor != null) {
				// Only the first matching row is examined.
				if (cursor.moveToFirst()) {
					String filePath = cursor.getString(cursor
					        .getColumnIndexOrThrow("file_path"));
					long expires = cursor.getLong(cursor
					        .getColumnIndexOrThrow("expires"));
					long updateTime = cursor.getLong(cursor
					        .getColumnIndexOrThrow("update_time"));
					file = new File(filePath);
					if (file.exists()) {
						if (!isCacheAvailable(context, taskInfo.mType, expires, updateTime)) {
							cr.delete(CacheConfig.getContentUri(), sel, selectionArgs);
							file = null;
						} else {
							ContentValues values = new ContentValues();
							cr.update(CacheConfig.getContentUri(), values, sel, selectionArgs);
						}
					} else {
						// The row points at a file that no longer exists, so the row is removed
						// and null is returned.
						cr.delete(CacheConfig.getContentUri(), sel, selectionArgs);
						file = null;
					}
				}
			}
		} catch (Exception e) {
			// Failures are logged rather than thrown, and file keeps whatever value it had when
			// the failure occurred.
			Log.w(CacheConstants.TAG, e.getMessage(), e);
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}
		return file;
	}

	/**
	 * Every other value is a lifetime in milliseconds added to updateTime. With updateTime 1000
	 * and expires 500 the entry is available up to and including time 1500; at 1501 the difference
	 * is 1 and the entry has expired.
	 */
	private static boolean isCacheAvailable(Context context, ResType type, long expires, long updateTime) {
		// -2: the entry never expires
		if (expires == -2L){
			return true;
		}
		// -4: use the default cache time, but only while the network is available
		if (expires == -4L){
			if(NetworkUtil.isNetworkAvailable(context)){
				return (System.currentTimeMillis() -(updateTime + getDefaultExpires(type))) <= 0;
			}else{				
				return true;
			}
		}		
		return (System.currentTimeMillis() - (updateTime + expires)) <= 0;
	}

	/**
	 * Writes the row for this request. It first updates any row matching URL, parameter hash and
	 * auth level, and inserts only when no row was changed. Repeated downloads of one request
	 * therefore keep a single row that points at the newest file.
	 */
	static void addCache(Context context, RequestInfo taskInfo, File contentFile) {
		String uri = taskInfo.mUri;
		String postIdentity = getPostIdentity(taskInfo.mParams);
		SqlSelection selection = new SqlSelection();
		selection.appendAndClause("URL=?", new String[] { uri });
		selection.appendAndClause("post_identity=?", new String[] { postIdentity });
		selection.appendAndClause("auth_level=?", new Integer[] { taskInfo.mAuthLevel });

		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("URL", uri);
		values.put("file_path", contentFile.getAbsolutePath());
		values.put("expires", taskInfo.mExpires);
		values.put("post_identity", postIdentity);
		values.put("auth_level", taskInfo.mAuthLevel);

		String where = selection.getSelection();
		String[] selectionArgs = selection.getParameters();
		int affectRows = cr.update(CacheConfig.getContentUri(), values, where,
		        selectionArgs);
		if (affectRows == 0) {
			cr.insert(CacheConfig.getContentUri(), values);
		}
	}

	/**
	 * Deletes rows with the caller's clause; the files they point at are left on disk.
	 */
	static void removeCache(Context context, String where, String[] selectionArgs) {
		ContentResolver cr = context.getContentResolver();
		cr.delete(CacheConfig.getContentUri(), where, selectionArgs);
	}

	/**
	 * Holding the Caches class lock serialises this purge with any other code that locks the same
	 * class. All rows are read into memory and the cursor is closed before any delete runs. The
	 * first pass removes rows whose updateTime plus expires is at or before now. The second pass
	 * runs only if more than getMaxCaches rows remain, and it removes the least recently accessed
	 * surplus.
	 */
	static void removeExpiredEntries(Context context) {
		synchronized (Caches.class) {
			ContentResolver cr = context.getContentResolver();
			String where = null;
			Cursor cursor = cr.query(CacheConfig.getContentUri(),
			        new String[] { "_id", "file_path",
			                "update_time", "access_time",
			                "expires" }, where, null, null);
			if (cursor != null) {
				int count = cursor.getCount();
				ArrayList<CacheInfo> infos = new ArrayList<CacheInfo>(
				        count);
				int idColumn = cursor.getColumnIndex("_id");
				int filePathIndex = cursor.getColumnIndex("file_path");
				int updateTimeIndex = cursor.getColumnIndex("update_time");
				int accessTimeIndex = cursor.getColumnIndex("access_time");
				int expiresIndex = cursor.getColumnIndex("expires");
				for (int i = 0; i < count; i++) {
					cursor.moveToPosition(i);
					CacheInfo info = new CacheInfo();
					info.id = cursor.getInt(idColumn);
					info.filePath = cursor.getString(filePathIndex);
					info.updateTime = cursor.getLong(updateTimeIndex);
					info.accessTime = cursor.getLong(accessTimeIndex);
					info.expires = cursor.getLong(expiresIndex);
					infos.add(info);
				}
				cursor.close();
				Collections.sort(infos, new ListSortor.CacheExpiredSortor());
				SqlSelection selection = new SqlSelection();
				long currentTime = System.currentTimeMillis();
				for (Iterator<CacheInfo> iter = infos.iterator(); iter
				        .hasNext();) {
					CacheInfo info = iter.next();
					// -2 and -4 are exempt here. A -4 row needs the resource type and network
					// state, so its expiry is left to isCacheAvailable on lookup.
					if ((info.expires != -2L) && (info.expires != -4L)
					        && info.updateTime + info.expires <= currentTime) {
						if (!TextUtils.isEmpty(info.filePath)) {
							File outputFile = new File(info.filePath);
							outputFile.delete();
						}
						// Expired ids are collected into one OR clause so that a single delete
						// removes them all.
						selection.appendOrClause("_id=?", new Integer[]{info.id});
						// Removing the entry from the list leaves only the survivors for the size
						// check below.
						iter.remove();
					}
				}
				if (!selection.isEmpty()) {
					cr.delete(CacheConfig.getContentUri(),
					        selection.getSelection(),
					        selection.getParameters());
				}

				if (infos.size() > CacheConfig.getMaxCaches()) {
					SqlSelection keptItemSelection = new SqlSelection();
					// Sorting puts the most recently accessed rows first, so the tail holds the
					// rows to drop. With 12 rows and a limit of 10, indices 11 and 10 are removed
					// and the 10 newest accesses stay.
					Collections.sort(infos, new ListSortor.CacheAccessSortor());
					// Walking down from the end means each remove(i) shifts no entry that is still
					// to be visited.
					for (int i = infos.size() - 1; i >= CacheConfig.getMaxCaches(); i--) {
						CacheInfo info = infos.get(i);
						if (!TextUtils.isEmpty(info.filePath)) {
							File outputFile = new File(info.filePath);
							outputFile.delete();
						}
						keptItemSelection.appendOrClause("_id=?", new Integer[]{info.id});
						infos.remove(i);
					}
					if (!keptItemSelection.isEmpty()) {
						cr.delete(CacheConfig.getContentUri(),
						        keptItemSelection.getSelection(),
						        keptItemSelection.getParameters());
					}
				}

			}
		}
	}

	public static String decodeUrl(Context context, CacheManager cacheManager, RequestInfo taskInfo) {
		IUrlTranslator urlTranslator = cacheManager.getUrlTranslator();
		urlTranslator.decodeUrl(context, taskInfo);
		String url = taskInfo.mUri;
		if (taskInfo.mResMethod == ResMethod.get
		        && taskInfo.mRequestParams != null
		        && taskInfo.mRequestParams.size() > 0) {
			Uri.Builder builder = Uri.parse(url).buildUpon();
			for (NameValuePair param : taskInfo.mRequestParams) {
				builder.appendQueryParameter(param.getName(), param.getValue());
			}
			url = builder.toString();
		}
		return url;
	}

	/**
	 * Synchronized on the class so that two callers cannot both see the same name as free before
	 * either creates it. A name is the resource type, a dash, the current time in milliseconds and
	 * a sequence suffix; for example image-12345 becomes image-123451 on the first try.
	 */
	synchronized static File generateSaveFile(Context context, ResType type, String url, int destination) throws IOException,
	        GenerateSaveFileError {
		// Create the file
		File base = locateDestinationDirectory(context, destination);

		// build a file name from the resource type and the current time
		String path = type.name() + "-"
		        + System.currentTimeMillis();
		String fullFilename = chooseUniqueFilename(base.getPath() + File.separator + path);
		File file = new File(fullFilename);
		CcpHelpers.createFile(file);
		return file;
	}

	/**
	 * Destination 1 selects the app cache directory, and every other value selects the external
	 * download directory. Downloader passes 0 when external media is mounted and 1 otherwise.
	 */
	private static File locateDestinationDirectory(Context context, int destination) throws GenerateSaveFileError {
		if (destination == 1) {
			return getCacheDestination(context);
		}
		return getExternalDestination();
	}

	/**
	 * Return the external download directory, creating it if needed
	 * 
	 * @throws GenerateSaveFileError
	 */
	private static File getExternalDestination() throws GenerateSaveFileError {
		// Status 492 marks a failure to create this directory; the same status is used when no
		// free filename is found.
		File base = CacheConfig.getExternalDownloadDir();
		if (!base.exists()) {
			if (!base.mkdirs()) {
				throw new GenerateSaveFileError(492,
				        "unable to create cache downloads directory "
				                + base.getPath());
			}
		}
		return base;
	}

	/**
	 * Return the cache directory for a cache file destination
	 */
	private static File getCacheDestination(Context context) {
		File base = context.getCacheDir();
		return base;
	}

	/**
	 * Generates a filename that does not match any existing file.
	 * 
	 * @throws GenerateSaveFileError
	 */
	private static String chooseUniqueFilename(String fullFilename) throws GenerateSaveFileError {
		// The sequence is appended directly after the base name, with no separator. The outer loop
		// runs for magnitudes 1, 10, up to 100000000, which is nine values, and each magnitude
		// allows nine tries. At most 81 names are tested before the method gives up with status
		// 492, and the step after each taken name is RandomUtil.randomInt(magnitude) + 1.
		int sequence = 1;
		for (int magnitude = 1; magnitude < 1000000000; magnitude *= 10) {
			for (int iteration = 0; iteration < 9; iteration++) {
				String name = fullFilename + sequence;
				File file = new File(name);
				if (!file.exists()) {
					return name;
				}
				MyLog.logV(CacheConstants.TAG, "file with sequence number " + sequence + " exists");
				sequence += RandomUtil.randomInt(magnitude) + 1;
			}
		}
		throw new GenerateSaveFileError(492, "failed to generate an unused filename on internal download storage");
	}

	/**
	 * Missing parent directories are created first and the mkdirs result is ignored. createNewFile
	 * returns false if the file already exists, and throws IOException if the parent still cannot
	 * be used.
	 */
	static boolean createFile(File f) throws IOException {
		File parentFile = f.getParentFile();
		if (parentFile != null) {
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
		}
		return f.createNewFile();
	}

	/**
	 * A null response passes. Otherwise the stripped text must start and end with matching
	 * brackets or braces, or a CacheException with code -1 is thrown. The errInfo check is a plain
	 * substring search, so the marker anywhere in the text, even inside a value, leads to a thrown
	 * error because parseJson never returns null.
	 */
	public static void checkResponse(String response) throws CacheException {
		if (response != null) {
			String s = StringUtil.strip(response);
			if ((s.startsWith("[") && s.endsWith("]"))
					|| (s.startsWith("{") && s.endsWith("}"))) {
				if (s.indexOf("errInfo") >= 0) {
					CacheError cacheError = parseJson(s);
					if (cacheError != null) {
						throw new CacheException(cacheError);
					}
				}
			} else {
				CacheError systemError = new CacheError(-1, "Ilegal http response.", "", s);
				throw new CacheException(systemError);
			}
		}
	}

	/**
	 * Always returns an error object. The code is fixed at 0, and err and errUserMsg are read with
	 * optString, so missing keys do not fail the parse.
	 */
	private static CacheError parseJson(String resString) {
		try {
			// A top-level JSON array containing "errInfo" fails here and is reported as an
			// error with code -1.
			JSONObject json = new JSONObject(resString);
			int code = 0;
			String err = json.optString("err");
			String errUserMsg = json.optString("errUserMsg");
			return new CacheError(code, err, errUserMsg, resString);
		} catch (JSONException e) {
			return new CacheError(-1, "Ilegal http response.", "", resString);
		}
	}
	
	/**
	 * Carries a status code, 492 in both throws in this class, and a message kept in its own field
	 * rather than passed to Exception.
	 */
	public static class GenerateSaveFileError extends Exception {
		private static final long serialVersionUID = 1L;
		String mMessage;
		int mStatus;		
		public GenerateSaveFileError(int status, String message) {
			mStatus = status;
			mMessage = message;
		}		
	}

}
