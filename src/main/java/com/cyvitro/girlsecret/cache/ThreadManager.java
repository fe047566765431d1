/*
 * Runs CacheFutureTask jobs on one shared static thread pool whose waiting queue is ordered by
 * resource type. exec hands a task to the executor. While fewer than five core threads exist, a
 * task starts on a new thread at once; otherwise it waits in the priority queue. There
 * RunnableComparator looks up each task's ResType rank in sTypeMap, so api work leaves the queue
 * before raw, image and unknow work.
 */
package com.cyvitro.girlsecret.cache;

import com.cyvitro.girlsecret.utils.Maps;

import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadManager {
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXI_POOL_SIZE = 128;
    private static final int KEEP_ALIVE = 10;
    /**
     * A lower rank runs earlier. null maps to 0, so a task without a type sorts like api instead
     * of failing when the Integer is unboxed.
     */
    static final HashMap<ResType, Integer> sTypeMap = Maps.newHashMap();
    private static final Comparator<Runnable> sComparator;
    private static final BlockingQueue<Runnable> sWorkQueue;
    private static final ThreadFactory sThreadFactory;
    private static final ThreadPoolExecutor sExecutor;
    static {
        sTypeMap.put(ResType.api, 0);
        sTypeMap.put(ResType.raw, 1);
        sTypeMap.put(ResType.image, 2);
        sTypeMap.put(ResType.unknow, 3);
        sTypeMap.put(null, 0);
        sComparator = new RunnableComparator();
        // 10 is only the initial capacity; the priority queue grows as needed.
        sWorkQueue = new PriorityBlockingQueue<Runnable>(10, sComparator);
        sThreadFactory = new DefaultThreadFactory();
        sExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXI_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS,
                sWorkQueue, sThreadFactory);
    }

    static void exec(CacheFutureTask cacheTask) {
        sExecutor.execute(cacheTask);
    }

    static class DefaultThreadFactory implements ThreadFactory {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable runnable) {
            // Threads are named CacheTask #1, #2 and so on; the atomic counter keeps the numbers
            // unique across concurrent calls.
            return new Thread(runnable, "CacheTask #" + mCount.getAndIncrement());
        }
    }

    static class RunnableComparator implements Comparator<Runnable> {

        public int compare(Runnable r1, Runnable r2) {
            int result = 0;
            if (r1 instanceof CacheFutureTask && r2 instanceof CacheFutureTask) {
                DownloadTask d1 = ((CacheFutureTask) r1).getTask();
                DownloadTask d2 = ((CacheFutureTask) r2).getTask();
                int i1 = sTypeMap.get(d1.mTaskInfo.mType);
                int i2 = sTypeMap.get(d2.mTaskInfo.mType);
                // Example: api (0) against image (2) gives -2, so the api task is dequeued first.
                // Runnables that are not CacheFutureTask compare as equal.
                result = i1 - i2;
            }
            return result;
        }
    };

}
