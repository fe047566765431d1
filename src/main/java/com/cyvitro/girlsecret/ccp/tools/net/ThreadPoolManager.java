/*
 * Runs queued ITask objects on background threads and hands each one to a registered listener. One
 * shared instance, created on the first getInstance call, starts five WorkThreads. addTask and
 * BatchAddTask append to a synchronized list and wake the workers. Each worker takes the head of
 * the queue under the list's lock, pauses 200 ms, then calls the listener outside the lock.
 * destory detaches the instance, tells the workers to stop and drops pending tasks.
 */
package com.cyvitro.girlsecret.ccp.tools.net;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ThreadPoolManager {
    /**
     * FIFO queue whose own monitor guards wait, notifyAll and the workers' check-then-remove.
     */
    private List<ITask> taskQueue = Collections.synchronizedList(new LinkedList<ITask>());
    /**
     * The constructor overwrites this count, and destory's loop reads it.
     */
    private static int worker_num = 5;
    private WorkThread[] workQueue;
    private static ThreadPoolManager instance = null;

    public OnTaskDoingLinstener mLinstner;

    /**
     * Each WorkThread starts inside its own constructor, so the pool is already running when
     * getInstance returns.
     */
    private ThreadPoolManager(int num) {
        worker_num = num;
        workQueue = new WorkThread[worker_num];
        for (int i = 0; i < worker_num; i++) {
            workQueue[i] = new WorkThread(i);
        }
    }

    private ThreadPoolManager() {
        this(5);
    }

    public static synchronized ThreadPoolManager getInstance() {
        if (instance == null) {
            instance = new ThreadPoolManager();
        }

        return instance;
    }

    /**
     * Null tasks are ignored. notifyAll wakes idle workers without waiting for their 20 ms poll to
     * run out.
     */
    public void addTask(ITask mTask) {
        synchronized (taskQueue) {
            if (mTask != null) {
                taskQueue.add(mTask);
                taskQueue.notifyAll();
            }
        }
    }

    /**
     * The array itself must be non-null; null entries inside it are skipped.
     */
    public void BatchAddTask(ITask[] mTasks) {
        synchronized (taskQueue) {
            for (ITask itask : mTasks) {
                if (itask != null) {
                    taskQueue.add(itask);
                    taskQueue.notifyAll();
                }
            }
        }
    }

    /**
     * The singleton is cleared only if it is this object, so the next getInstance builds a new
     * pool. Workers exit after their current loop pass, and a task already taken still runs.
     */
    public void destory() {
        synchronized (ThreadPoolManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
        for (int i = 0; i < worker_num; i++) {
            if (workQueue[i] != null) {
                workQueue[i].stopThread();
            }
            workQueue[i] = null;
        }
        synchronized (taskQueue) {
            taskQueue.clear();
        }
    }

    private class WorkThread extends Thread {
        private boolean isRuning;

        public WorkThread(int taskId) {
            super();
            isRuning = true;
            this.start();
        }

        public void stopThread() {
            isRuning = false;
        }

        @Override
        public void run() {

            while(isRuning){  
                ITask itask = null;  
      
                synchronized(taskQueue){  
                    // The 20 ms timeout lets a stop request be seen even when no notify arrives.
                    while(isRuning && taskQueue.isEmpty()) {  
                        try  
                        {  
                            //taskQueue为空则等待  
                            //当有新任务进入queue时会唤醒线程  
                            taskQueue.wait(20);  
                        }catch (InterruptedException e) {   
                            e.printStackTrace();  
                        }  
                    }  

                    // Checked again after waiting, so a stopped worker removes nothing from the
                    // queue.
                    if(isRuning) {
                        itask = taskQueue.remove(0);  
                    }
                }  
      
                if(itask != null){  
                    itask.getParamsCount();
                    try  
                    {  
                        Thread.sleep(200);  
                    }  
                    catch(InterruptedException e)  
                    {  
                        e.printStackTrace();  
                    }
                     

                    // Without a listener, a task is taken off the queue and discarded.
                    if(mLinstner != null)
                    {
                        mLinstner.doTaskBackGround(itask);
                    }
                }  
            }  
        
        }
    }

    /**
     * All workers share this listener and read it afresh for each task.
     */
    public void setOnTaskDoingLinstener(OnTaskDoingLinstener onTaskDoingLinstener) {
        this.mLinstner = onTaskDoingLinstener;
    }

    public interface OnTaskDoingLinstener {
        void doTaskBackGround(ITask itask);
    };

}
