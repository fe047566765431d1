/*
 * Handles two kinds of broadcast. The start-activity action launches the Intent carried in
 * extra_data, or MainActivity if there is none, and records the start as coming from a
 * notification. Any other broadcast launches CcpDaemonService, but only while the account is
 * logged in.
 */
package com.cyvitro.girlsecret.ccp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvitro.girlsecret.Account;
import com.cyvitro.girlsecret.ui.activity.MainActivity;
import com.cyvitro.girlsecret.utils.StatisticsUtil;

public class CcpDaemonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null) {
            if (intent != null && "cxwx.action.start_activity".equals(intent.getAction())) {
                Intent newIntent = (Intent) intent.getParcelableExtra("extra_data");
                if (newIntent == null) {
                    newIntent = new Intent(context, MainActivity.class);
                    newIntent.putExtra("fromSplashActivity", false);
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                // NEW_TASK is needed to start an activity from a receiver context; addFlags keeps
                // the fallback intent's CLEAR_TOP.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(newIntent);
                StatisticsUtil.appStartType(context, "notify_msg");
            } else {
                if (Account.getInstance(context).isLogin()) {
                    CcpDaemonService.launch(context);
                }
            }
        }
    }
}
