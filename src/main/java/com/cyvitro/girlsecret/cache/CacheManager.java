/*
 * Fetches and caches resources for registered listeners. A single background thread, started on
 * first use, drains a priority queue of register and unregister tasks. A network request either
 * reuses a cached file or joins the shared download for its RequestInfo. The request's notes are
 * grouped in mCacheNotes and its downloader sits in mTasks, and both maps are changed under the
 * manager's monitor. Other schemes are translated at once by the data translator. Results reach
 * listeners through _makeCallBack, either posted to the shared callback handler or run on the
 * current thread. registerSync skips the queue and does everything on the calling thread.
 */
package com.cyvitro.girlsecret.cache;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.cyvitro.girlsecret.cache.exception.CacheException;
import com.cyvitro.girlsecret.cache.translator.IDataTranslator;
import com.cyvitro.girlsecret.cache.translator.IUrlTranslator;
import com.cyvitro.girlsecret.utils.FileUtil;
import com.cyvitro.girlsecret.utils.MyLog;
import com.cyvitro.girlsecret.utils.NetworkUtil;
import com.cyvitro.girlsecret.utils.SafeHandler;
import com.cyvitro.girlsecret.utils.StringUtil;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

public class CacheManager {
    /**
     * Single instance, created lazily in getInstance under the class lock.
     */
    private static CacheManager INSTANCE = null;

    private final Context mContext;
    /**
     * Register and unregister tasks waiting for the MainThread, ordered by sComparator rather than
     * by arrival.
     */
    private final PriorityBlockingQueue<Task> mTaskQueue;
    /**
     * One download task per RequestInfo, shared by every listener asking for that request; an
     * entry is dropped once callbacks are sent, or when the request is cleaned with interruption.
     */
    private final ConcurrentHashMap<RequestInfo, DownloadTask> mTasks;
    /**
     * Listeners waiting on each request; the inner HashSet is not thread-safe, and every read or
     * change of it here happens while holding the manager's monitor.
     */
    private final ConcurrentHashMap<RequestInfo, HashSet<CacheNote>> mCacheNotes;

    private IDataTranslator mDataTranslator;
    private IUrlTranslator mUrlTranslator;

    /**
     * The single worker thread; it is set once in doHandleTask and never cleared, so later calls
     * reuse it.
     */
    private Thread mMainThread;
    /**
     * Static and created on the first register call made from a thread with a Looper; notes from
     * threads without one are answered inline.
     */
    private static CallbackHandler sCallbackHandler = null;
    private static final int MSG_CACHE_FAILED = 1;
    private static final int MSG_CACHE_FETCHED = 2;
    /**
     * Sentinel notify ID that makes the listener-wide unregister match every notify ID.
     */
    private static final int REQUEST_ID_IMPOSSIBLE = -55536;

    /**
     * Schemes that go through the queue and download path; they are matched against the
     * lower-cased scheme, so HTTP and http are treated alike.
     */
    private static final HashSet<String> sNetworkScheme = new HashSet<String>();
    static {
        sNetworkScheme.add("http");
        sNetworkScheme.add("ftp");
        sNetworkScheme.add("https");
    }

    /**
     * Ranks tasks by the sTypeMap value of their request type, and the queue hands out the lowest
     * value first, e.g. a type mapped to 1 before one mapped to 3. Tasks without a request, such
     * as listener-wide unregisters, rank 0. PriorityBlockingQueue gives no order among ties.
     */
    private static final Comparator<Task> sComparator = new Comparator<Task>() {
        @Override
        public int compare(Task lhs, Task rhs) {
            RequestInfo lr = lhs.addDownloadTask ? lhs.note.mInfo : lhs.taskInfo;
            RequestInfo rr = rhs.addDownloadTask ? rhs.note.mInfo : rhs.taskInfo;
            int l = lr == null ? 0 : sTypeMap.get(lr.mType);
            int r = rr == null ? 0 : sTypeMap.get(rr.mType);
            return l - r;
        }
    };

    /**
     * Priority per resource type, taken from ThreadManager's table.
     */
    private static HashMap<ResType, Integer> sTypeMap = ThreadManager.sTypeMap;

    private CacheManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null,to get the CacheManager,Context is necessary");
        }
        mContext = context;
        // 10 is only the initial capacity; the queue grows as needed.
        mTaskQueue = new PriorityBlockingQueue<Task>(10, sComparator);
        mTasks = new ConcurrentHashMap<RequestInfo, DownloadTask>();
        mCacheNotes = new ConcurrentHashMap<RequestInfo, HashSet<CacheNote>>();
    }

    /**
     * 有新任务时添加新的mTaskQueue中
     *
     * @param ci 内容注册者
     */
    private void addRegisterTask(CacheNote ci) {
        // true marks a register task, so the comparator and MainThread read the note rather than
        // taskInfo.
        Task task = new Task(true);
        task.note = ci;
        mTaskQueue.add(task);
        doHandleTask();
    }

    /**
     * Starts the worker on first use; the monitor keeps two concurrent callers from starting two
     * threads.
     */
    private void doHandleTask() {
        synchronized (CacheManager.this) {
            if (mMainThread == null) {
                mMainThread = new MainThread();
                mMainThread.start();
            }
        }
    }

    /**
     * 添加注册Cahce数据在缓存系统的内容的请求
     *
     * @param requestInfo      请求注册的内容信息
     * @param onCacheListener 内容回调接口，UI线程中回调
     */
    public void register(int notifyID, RequestInfo requestInfo, OnCacheListener onCacheListener) {

        if (TextUtils.isEmpty(CacheConfig.getAuthority())) {
            throw new IllegalArgumentException("The CacheConfig.AUTHORITY is empty.");
        }
        if (TextUtils.isEmpty(requestInfo.mUri)) {
            throw new IllegalArgumentException("The download url is empty.");
        }

        final Uri uri = Uri.parse(requestInfo.mUri);
        final String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme)) {
            throw new IllegalArgumentException("The download url scheme is empty.");
        }

        // Any thread with a Looper counts as a UI thread here, so its callbacks are posted through
        // the handler instead of run inline.
        boolean inUIThread = (Looper.myLooper() != null);
        synchronized (CacheManager.class) {
            if (sCallbackHandler == null && inUIThread) {
                sCallbackHandler = new CallbackHandler();
            }
        }

        CacheNote ci = new CacheNote(requestInfo, notifyID, onCacheListener, inUIThread);
        // Non-network URIs, such as file or content URIs, skip the queue and are translated and
        // answered on the calling thread.
        if (sNetworkScheme.contains(scheme.toLowerCase())) {
            addRegisterTask(ci);
        } else {
            makeCallBack(ci, uri);
        }
    }

    /**
     * Blocking variant: looks up the cache, downloads if needed and calls back on the calling
     * thread before returning. It is refused on the main thread because it may do network I/O.
     */
    public void registerSync(int notifyID, RequestInfo requestInfo, OnCacheListener onCacheListener) {
        if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Can not be invoked registerSync in the Main Thread.");
        }
        if (TextUtils.isEmpty(requestInfo.mUri)) {
            throw new IllegalArgumentException("The download url is empty.");
        }

        final Uri uri = Uri.parse(requestInfo.mUri);

        final String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme)) {
            throw new IllegalArgumentException("The download url scheme is empty.");
        }

        // false forces inline delivery, so the listener runs on this thread.
        CacheNote ci = new CacheNote(requestInfo, notifyID, onCacheListener, false);
        if (!sNetworkScheme.contains(scheme.toLowerCase())) {
            makeCallBack(ci, uri);
        } else {
            MyLog.logD(CacheConstants.TAG, "http sync request. url: " + requestInfo.mUri + ", params: [" + StringUtil.join(requestInfo.mParams, ",") + "]");
            // The cache file is looked up here whatever mUseCache says.
            File file = CcpHelpers.getCacheFile(mContext, this, requestInfo);

            if (file != null && file.exists()) {
                MyLog.logD(CacheConstants.TAG, "find the cache file. url: " + requestInfo.mUri + ", params: [" + StringUtil.join(requestInfo.mParams, ",") + "]");
                makeCallBacks(requestInfo, file, ci);
            } else {
                if (NetworkUtil.isNetworkAvailable(mContext)) {
                    String url = CcpHelpers.decodeUrl(mContext, this, requestInfo);
                    Downloader downloader = new Downloader(mContext);
                    file = downloader.downloadFile(requestInfo, url);
                    // A missing or zero-length download counts as failure; makeCallBacks with a
                    // null file reports code -2.
                    if (file != null && file.exists() && file.length() > 0) {
                        makeCallBacks(requestInfo, file, ci);
                    } else {
                        makeCallBacks(requestInfo, null, ci);
                    }
                } else {
                    // Code -3 means no network. Only the sync caller's note is told.
                    CacheException ce = new CacheException(-3,
                            "network is not available", null);
                    _makeCallBacks(requestInfo, ci, ce);
                }
            }
        }
    }

    /**
     * Translates a local URI and answers one note; with no translator set, the result is null and
     * the listener gets the -2 failure.
     */
    private void makeCallBack(CacheNote ci, Uri uri) {
        Object result = (mDataTranslator != null && uri != null)
                ? mDataTranslator.translator(mContext, ci.mInfo, uri)
                : null;
        _makeCallBack(ci, result);
    }

    /**
     * Turns a file into a result and records it in the CCP cache. An api request must also pass
     * checkResponse; if it fails, the exception replaces the result, so listeners see a failure
     * and the file is not cached. A null ci comes from the download path and answers every note on
     * the request.
     */
    private void makeCallBacks(RequestInfo requestInfo, File file, CacheNote ci) {
        if (requestInfo == null) {
            return;
        }

        Object result = null;
        if (file != null) {
            // A null file leaves result null, which later becomes the -2 failure.
            result = mDataTranslator.translator(mContext, requestInfo, Uri.fromFile(file));
        }

        if (result != null) {
            if (requestInfo.mType == ResType.api) {
                // check the api response
                try {
                    CcpHelpers.checkResponse((String) result);
                    // 当API请求成功时，将文件添加到CCP缓存中
                    CcpHelpers.addCache(mContext, requestInfo, file);
                } catch (CacheException e) {
                    MyLog.logW(CacheConstants.TAG, e.toString(), e);
                    result = e;
                }
            } else {
                // 当API以外的类型请求成功时，将文件添加到CCP缓存中
                CcpHelpers.addCache(mContext, requestInfo, file);
            }
        }
        _makeCallBacks(requestInfo, ci, result);
    }

    /**
     * With a note, only that note is answered. Without one, the request's notes and task are
     * unlinked first, without cancelling the download, and then each former note is answered from
     * the detached set.
     */
    private void _makeCallBacks(RequestInfo requestInfo, CacheNote ci, Object result) {
        synchronized (CacheManager.this) {
            if (ci != null) {
                _makeCallBack(ci, result);
            } else {
                HashSet<CacheNote> cns = mCacheNotes.get(requestInfo);
                if (cns != null) {
                    _unregister(requestInfo, false);
                    mTasks.remove(requestInfo);
                    for (CacheNote note : cns) {
                        _makeCallBack(note, result);
                    }
                } else {
                    _unregister(requestInfo, false);
                    mTasks.remove(requestInfo);
                }
            }
        }
    }


    /**
     * Maps the result to a message: null becomes a CacheException with code -2, a CacheException
     * is a failure, and anything else is a success. The result is stored on the note, which
     * travels as msg.obj. A note without a listener is skipped.
     */
    private void _makeCallBack(CacheNote cn, Object result) {
        if (cn.mCacheListener != null) {

            int msgWhat;
            if (result == null) {
                cn.mResult = new CacheException(-2,
                        "unable parse response", null);
                msgWhat = MSG_CACHE_FAILED;
            } else {
                if (result instanceof CacheException) {
                    //有异常反馈，
                    cn.mResult = result;
                    msgWhat = MSG_CACHE_FAILED;
                } else {
                    cn.mResult = result;
                    msgWhat = MSG_CACHE_FETCHED;
                }
            }

            // Message.obtain accepts a null target. With no handler, or for a note not registered
            // on a UI thread, the message is run right here and recycled, so the callback happens
            // on the current thread.
            Message msg = Message.obtain(sCallbackHandler, msgWhat, cn);
            if (sCallbackHandler != null && cn.mInUIThread) {
                msg.sendToTarget();
            } else {
                handleCallBackMsg(msg);
                msg.recycle();
            }
        }
    }

    /**
     * FAILED casts mResult to CacheException, which _makeCallBack ensures for every failure it
     * sends.
     */
    private void handleCallBackMsg(Message msg) {
        final CacheNote cn = (CacheNote) msg.obj;
        final int what = msg.what;
        switch (what) {

            case MSG_CACHE_FETCHED:
                cn.mCacheListener.onCacheSuccess(cn.mNotifyID,cn.mInfo, cn.mResult);
                break;

            case MSG_CACHE_FAILED:
                CacheException error = (CacheException) cn.mResult;
                cn.mCacheListener.onCacheFailed(cn.mNotifyID,cn.mInfo, error);
                break;
        }
    }

    /**
     * Always forgets the request's notes. The download task is cancelled and removed only when
     * interruption is asked for; otherwise it keeps running and stays in mTasks.
     */
    private void _cleanTask(RequestInfo requestInfo, boolean interruptDownloadTask) {
        DownloadTask dt = mTasks.get(requestInfo);
        if (dt != null) {
            if (interruptDownloadTask) {
                dt.cancel();
                mTasks.remove(requestInfo);
            }
        }

        mCacheNotes.remove(requestInfo);
    }

    /**
     * 消除指定的Task
     *
     * @param requestInfo       请求信息
     * @param onCacheListener   内容回调接口
     * @param interruptDownload 是否需要中断正在进行的下载
     */
    public void unregister(int notifyID,RequestInfo requestInfo, OnCacheListener onCacheListener, boolean interruptDownload) {
        // Queued rather than run here, so it takes effect on the worker after any tasks that rank
        // before it.
        Task task = new Task(false);
        task.notifyID = notifyID;
        task.taskInfo = requestInfo;
        task.cacheHandler = onCacheListener;
        task.interupt = interruptDownload;
        mTaskQueue.add(task);
        doHandleTask();
    }

    /**
     * 消除指定Handler的所有Task
     *
     * @param onCacheListener 内容回调接口
     */
    public void unregister(OnCacheListener onCacheListener) {
        // Removes this listener from every request under any notify ID, without interrupting
        // downloads.
        unregister(REQUEST_ID_IMPOSSIBLE, onCacheListener, false);
    }

    /**
     * @param onCacheListener   内容回调接口
     * @param interruptDownload 是否需要中断正在进行的下载
     */
    public void unregister(int notify, OnCacheListener onCacheListener,boolean interruptDownload) {
        // No taskInfo, so the worker applies it across all requests; passing REQUEST_ID_IMPOSSIBLE
        // matches every notify ID.
        Task task = new Task(false);
        task.notifyID = notify;
        task.cacheHandler = onCacheListener;
        task.interupt = interruptDownload;
        mTaskQueue.add(task);
        doHandleTask();
    }

    /**
     * Removes notes that match both the notify ID and the listener (by equals). When no note is
     * left, or none existed, the request is cleaned, and with interruption its download is also
     * cancelled.
     */
    private void _unregister(int notifyID,RequestInfo requestInfo, OnCacheListener onCacheListener,
                             boolean interruptDownloadTask) {
        if (requestInfo == null || onCacheListener == null) {
            throw new IllegalArgumentException();
        }
        synchronized (CacheManager.this) {
            HashSet<CacheNote> cacheNotes = mCacheNotes.get(requestInfo);
            if (cacheNotes != null && cacheNotes.size() > 0) {
                Iterator<CacheNote> i = cacheNotes.iterator();
                while (i.hasNext()) {
                    CacheNote cacheNote = i.next();
                    if(cacheNote.mNotifyID == notifyID){
                        if (cacheNote.mCacheListener.equals(onCacheListener)) {
                            i.remove();
                        }
                    }

                }
            }
            // The request is cleaned only once no listener is left waiting on it.
            if (cacheNotes == null || cacheNotes.isEmpty()) {
                _cleanTask(requestInfo, interruptDownloadTask);
            }
        }
    }

    /**
     * Walks every request. Each match removes the note, and a request left with no listener is
     * cleaned.
     */
    private void _unregister(int notify,OnCacheListener onCacheListener, boolean interruptDownloadTask) {
        if (onCacheListener == null) {
            throw new IllegalArgumentException();
        }
        synchronized (CacheManager.this) {

            Set<Map.Entry<RequestInfo, HashSet<CacheNote>>> entries = mCacheNotes
                    .entrySet();
            // ConcurrentHashMap iterators are weakly consistent, so _cleanTask removing entries
            // during this walk does not throw.
            Iterator<Map.Entry<RequestInfo, HashSet<CacheNote>>> i = entries.iterator();
            while (i.hasNext()) {
                Map.Entry<RequestInfo, HashSet<CacheNote>> me = i.next();
                RequestInfo requestInfo = (RequestInfo) me.getKey();

               HashSet<CacheNote> cacheNotes = mCacheNotes.get(requestInfo);

                if (cacheNotes != null && cacheNotes.size() > 0) {
                    Iterator<CacheNote> j = cacheNotes.iterator();
                    while (j.hasNext()) {
                        CacheNote cacheNote = j.next();
                        // REQUEST_ID_IMPOSSIBLE matches any notify ID, e.g. unregister(listener)
                        // drops that listener's notes under IDs 1 and 2 alike.
                        if (cacheNote != null && cacheNote.mCacheListener != null && (notify == REQUEST_ID_IMPOSSIBLE || cacheNote.mNotifyID == notify)) {
                            if (cacheNote.mCacheListener.equals(onCacheListener)) {
                                j.remove();
                            }
                        }
                    }
                    if (cacheNotes.isEmpty()) {
                        _cleanTask(requestInfo, interruptDownloadTask);
                    }
                }
            }
        }
    }

    /**
     * Cancels only when asked; the callback path passes false and clears mTasks itself.
     */
    private void _unregister(RequestInfo requestInfo, boolean interruptDownloadTask) {
        if (interruptDownloadTask) {
            DownloadTask dt = mTasks.get(requestInfo);
            if (dt != null) {

                dt.cancel();
                mTasks.remove(requestInfo);
            }
        }
        mCacheNotes.remove(requestInfo);
    }

    /**
     * Adds the note to its request's set. HashSet removes duplicates by CacheNote.equals, so an
     * identical registration yields one callback. One DownloadTask per request is reused, and
     * start() is called on each join.
     */
    void makeDownloadTask(CacheNote cn) {

        final RequestInfo requestInfo = cn.mInfo;
        // Locks on the manager, the same lock the callback and unregister paths hold.
        synchronized (CacheManager.this) {
            HashSet<CacheNote> cacheNotes = mCacheNotes.get(requestInfo);
            if (cacheNotes == null) {
                cacheNotes = new HashSet<CacheNote>();
                mCacheNotes.put(requestInfo, cacheNotes);
            }
            cacheNotes.add(cn);
            DownloadTask dt = mTasks.get(requestInfo);
            if (dt == null) {
                dt = new DownloadTask(mContext, this, requestInfo);
                mTasks.put(requestInfo, dt);
            }
            dt.start();
        }
    }

    /**
     * 当CacheManager未创建时创建它
     *
     * @return the instance of the CacheManager
     */
    public static CacheManager getInstance(Context context) {
        synchronized (CacheManager.class) {
            // Keeps the application context, so the singleton does not hold on to the caller's
            // context.
            if (INSTANCE == null) {
                INSTANCE = new CacheManager(context.getApplicationContext());
            }
        }
        return INSTANCE;
    }

    /**
     * 我们仅有一个主要的Thread负责控制所以的TASK的执行
     */
    class MainThread extends Thread {

        public void run() {
            // Background priority keeps the worker below UI work.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            while (true) {
                // get a task
                synchronized (CacheManager.this) {
                    // Guards the single-worker invariant that the poll below depends on.
                    if (mMainThread != this) {
                        throw new IllegalStateException("multiple MainThreads in CacheManager");
                    }
                }

                // Polls every 100 ms instead of blocking on take(); an interrupt is ignored and
                // the loop goes on.
                if (mTaskQueue.isEmpty()) {
                    try {
                        sleep(100); // sleep for 100 ms
                    } catch (InterruptedException e) {
                    }
                    continue;
                }

                // Only this thread takes from the queue, so the poll after a non-empty check
                // returns a task.
                Task task = mTaskQueue.poll();
                if (task.addDownloadTask) {
                    RequestInfo info = task.note.mInfo;
                    // With mUseCache, an existing cache file answers this note at once and no
                    // download starts.
                    if (info.mUseCache) {
                        File file = CcpHelpers.getCacheFile(mContext, CacheManager.this, info);
                        if (file != null && file.exists()) {
                            MyLog.logD(CacheConstants.TAG, "find the cache file. url: " + info.mUri + ", params: [" + StringUtil.join(info.mParams, ",") + "]");
                            //找到缓存文件后
                            makeCallBack(task.note, Uri.fromFile(file));
                        } else {
                            //没有找到缓存文件时，准备开始下载
                            makeDownloadTask(task.note);
                        }
                    } else {
                        makeDownloadTask(task.note);
                    }
                } else {
                    // A null taskInfo marks a listener-wide unregister.
                    if (task.taskInfo == null) {
                        _unregister(task.notifyID,task.cacheHandler, task.interupt);
                    } else {

                        _unregister(task.notifyID,task.taskInfo, task.cacheHandler, task.interupt);
                    }
                }
            }
        }
    }

    /**
     * Queue entry: a register task carries a note; an unregister task carries taskInfo (or none),
     * a notify ID, a listener and the interrupt flag.
     */
    class Task {
        CacheNote note;
        RequestInfo taskInfo;//停止指定的TASK
        int notifyID;
        OnCacheListener cacheHandler;//通知结束TASK
        boolean interupt;
        final boolean addDownloadTask;

        private Task(boolean isAdd) {
            addDownloadTask = isAdd;
        }

        /**
         * Compares notify ID and taskInfo only; it expects the other object to be a Task and this
         * taskInfo to be non-null.
         */
        @Override
        public boolean equals(Object other) {
            return (other != null && notifyID == ((Task) other).notifyID && taskInfo
                    .equals(((Task) other).taskInfo));
        }
    }

    /**
     * Failure without an exception: makeCallBacks gets no file, so every note on the request
     * receives code -2.
     */
    void onDownloadFailed(RequestInfo requestInfo) {
        makeCallBacks(requestInfo, null, null);
    }

    /**
     * Hands the given exception to every note on the request.
     */
    void onDownloadFailed(RequestInfo requestInfo, CacheException exception) {
        _makeCallBacks(requestInfo, null, exception);
    }

    /**
     * Success from a file: it is validated, cached and answered to every note through
     * makeCallBacks.
     */
    void onDownloadSuccess(RequestInfo requestInfo, File file) {
        makeCallBacks(requestInfo, file, null);
    }

    /**
     * Success from text: api responses are checked the same way, but nothing is added to the CCP
     * cache because there is no file. Null text reaches listeners as code -2.
     */
    void onDownloadSuccess(RequestInfo requestInfo, String responseText) {
        Object result = responseText;
        if (requestInfo == null) {
            return;
        }
        if (result != null && requestInfo.mType == ResType.api) {
            // check the api response
            try {
                CcpHelpers.checkResponse((String) result);
            } catch (CacheException e) {
                MyLog.logW(CacheConstants.TAG, e.toString(), e);
                result = e;
            }
        }
        _makeCallBacks(requestInfo, null, result);
    }

    /**
     * Delivers posted callback messages through the same switch used for inline delivery.
     */
    private class CallbackHandler extends SafeHandler {
        @Override
        public void handleMessage(Message msg) {
            handleCallBackMsg(msg);
        }
    }

    /**
     * Removes the matching CCP entries, then deletes the whole internal cache directory and the
     * external download directory, whatever the where clause selects.
     */
    public void cleanCache(String where, String[] whereArgs) {

        //清空对应缓存配置
        CcpHelpers.removeCache(mContext, where, whereArgs);


        //清空当前内部存储缓存目录
        FileUtil.deleteFile(mContext.getCacheDir());

        //清空外存SD卡缓存目录
        FileUtil.deleteFile(CacheConfig.getExternalDownloadDir());
    }

    /**
     * Delegates expiry to CcpHelpers.
     */
    void cleanExpiredCache() {
        CcpHelpers.removeExpiredEntries(mContext);
    }

    /**
     * Turns a file or URI into the result that listeners receive.
     */
    public void setDataTranslator(IDataTranslator dataTranslator) {
        mDataTranslator = dataTranslator;
    }

    public void setUrlTranslator(IUrlTranslator urlTranslator) {
        mUrlTranslator = urlTranslator;
    }

    IUrlTranslator getUrlTranslator() {
        return mUrlTranslator;
    }
}
