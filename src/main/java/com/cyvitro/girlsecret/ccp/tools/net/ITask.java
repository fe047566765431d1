package com.cyvitro.girlsecret.ccp.tools.net;

/**
 * A job for ThreadPoolManager. The key tells the screen that queued it which job to run in
 * handleTaskBackGround; optional parameters travel with it.
 */
public class ITask {
    private final int key;
    private final Object[] params;

    public ITask(int key, Object... params) {
        this.key = key;
        // A null array, as in new ITask(k, (Object[]) null), becomes empty, so getParamsCount
        // returns 0.
        this.params = params != null ? params : new Object[0];
    }

    public int getKey() {
        return key;
    }

    public int getParamsCount() {
        return params.length;
    }
}
