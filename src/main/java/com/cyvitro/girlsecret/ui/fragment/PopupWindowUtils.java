/*
 * Shows a drop-down popup under the given anchor view with two choices, each of which opens
 * CreateSubject inside the ReusingActivityHelper host, passing the topic name and an isDiary flag.
 * The second choice first reads a per-user preference and compares it with today's date. If the
 * two are equal, it shows a prompt dialog whose button opens DiaryPager instead. Both handlers
 * cast the context to FragmentActivity, so callers must pass one, and each handler dismisses the
 * popup after acting.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.ui.reuse.ReusingActivityHelper;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.Pref;

import java.util.Date;

public class PopupWindowUtils {

    public static  void showCreatePopupWindow(final Context context, final String topicName, View v) {
        View popView = View.inflate(context, R.layout.create_subject_popup, null);
        final PopupWindow popupWindow = new PopupWindow(context);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        popupWindow.setContentView(popView);
        // Focusable plus outside-touchable makes the popup take key events and close when the user
        // taps elsewhere.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        popupWindow.update();
        // A non-null background is what lets outside taps and the back key dismiss a PopupWindow
        // on older platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        
        popView.findViewById(R.id.tv_one).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Bundle bundle= new Bundle();
                // The false flag tells CreateSubject to compose an ordinary topic post rather than
                // a diary entry.
                bundle.putBoolean("isDiary", false);
                bundle.putString("topicName", topicName);
                context.startActivity(ReusingActivityHelper.builder(context).setFragment(CreateSubject.class, bundle).build());
                ((FragmentActivity)context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);  
                popupWindow.dismiss();
            }
        }); 
        
        popView.findViewById(R.id.tv_two).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The preference file name includes the user id, so the once-a-day check is
                // tracked separately for each account.
                SharedPreferences spfs = Pref.get("diary" + UserManager.getUserId());
                String time = spfs.getString("isTodayWrite", "");
                Date curDate = new Date(System.currentTimeMillis());//获取当前日期
                // Dots are stripped from the shared formatter's output so that the text can be
                // compared, as an exact string, with the stored value.
                String strDate=CreateSubject.formatter.format(curDate).replace(".", "");
                // An empty stored value means nothing is recorded yet, so the else branch opens
                // the diary editor.
                if(!TextUtils.isEmpty(time) && time.equals(strDate)){
                  //已写过一篇
                    DialogUtils.showPromptDialog((FragmentActivity)context, R.string.diary_had_wrote_tip , new OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            // From the already-written prompt, the user goes to the diary list
                            // instead.
                            context.startActivity(ReusingActivityHelper.builder(context).setFragment(DiaryPager.class, new Bundle()).build());
                        }
                    });
                }else {
                    Bundle bundle= new Bundle();
                    bundle.putBoolean("isDiary", true);
                    bundle.putString("topicName", topicName);
                    context.startActivity(ReusingActivityHelper.builder(context).setFragment(CreateSubject.class, bundle).build());
                    ((FragmentActivity)context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
                
                // The popup is dismissed in both branches, including when the prompt dialog is
                // shown.
                popupWindow.dismiss();
            }
        });
        
        popupWindow.showAsDropDown(v);
    }
}
