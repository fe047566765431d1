package com.cyvitro.girlsecret.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvitro.girlsecret.ccp.CCPHelper;
import com.cyvitro.girlsecret.ccp.tools.net.ITask;
import com.cyvitro.girlsecret.ccp.tools.net.ThreadPoolManager;

/**
 * Base of the chat screens: receives the chat broadcasts a screen registers for, runs its
 * background jobs (ITask) on the shared ThreadPoolManager, and tells whether the chat SDK Device
 * is ready.
 */
public abstract class CCPBaseActivity extends BaseActivity implements ThreadPoolManager.OnTaskDoingLinstener {

    /**
     * Per subclass, so logs name the concrete screen.
     */
    protected String TAG = getClass().getSimpleName();

    private BroadcastReceiver mReceiver;

    /**
     * Registers for the given broadcast actions; each one received goes to onReceiveBroadcast
     * until the screen is destroyed. A second call replaces the first.
     */
    public void registerReceiver(String[] actions) {
        // An empty or null list keeps any earlier registration.
        if (actions == null || actions.length == 0) {
            return;
        }
        // Only one receiver is ever registered, so onDestroy can release it.
        unregisterChatReceiver();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReceiveBroadcast(intent);
            }
        };
        // The Context overload; onReceive runs on the main thread.
        registerReceiver(mReceiver, filter);
    }

    private void unregisterChatReceiver() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    protected void onReceiveBroadcast(Intent intent) {
    }

    /**
     * Queues task; it runs later on a worker thread through handleTaskBackGround of the screen
     * in front.
     */
    public void addTask(ITask task) {
        // The pool keeps a single listener; it is set before queueing so this screen handles the
        // task.
        ThreadPoolManager.getInstance().setOnTaskDoingLinstener(this);
        ThreadPoolManager.getInstance().addTask(task);
    }

    @Override
    public void doTaskBackGround(ITask task) {
        handleTaskBackGround(task);
    }

    /**
     * Runs on a worker thread of ThreadPoolManager.
     */
    protected void handleTaskBackGround(ITask task) {
    }

    /**
     * True once CCPHelper holds a Device.
     */
    public boolean checkeDeviceHelper() {
        return CCPHelper.getInstance().getDevice() != null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Takes the listener back whenever this screen comes to the front.
        ThreadPoolManager.getInstance().setOnTaskDoingLinstener(this);
    }

    @Override
    protected void onDestroy() {
        unregisterChatReceiver();
        // Cleared only if still this screen, so destroying a screen in the background keeps the
        // front one's listener.
        if (ThreadPoolManager.getInstance().mLinstner == this) {
            ThreadPoolManager.getInstance().setOnTaskDoingLinstener(null);
        }
        super.onDestroy();
    }
}
