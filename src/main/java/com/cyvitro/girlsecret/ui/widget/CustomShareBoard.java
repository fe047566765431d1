/*
 * Builds the share text once in the constructor from title, content and a chosen link. A tap on
 * one of the three platform buttons puts that text on a single static Umeng service and posts it
 * to WeChat, WeChat moments or Sina Weibo. The board then closes at once. When the post reports
 * success, a toast is shown and the listener is told which platform it went to.
 */
package com.cyvitro.girlsecret.ui.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.net.NetCode;
import com.cyvitro.girlsecret.utils.ToastUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * Share board (layout custom_board): a tap on WeChat, WeChat moments or Weibo posts the share
 * through the Umeng share service and closes the board. The shared text is the title, the content
 * and the link: shareUrl, else sobj when the share type st is "url", else the app's share page.
 */
public class CustomShareBoard extends PopupWindow implements View.OnClickListener {

    /** Told when a share has been posted. */
    public interface OnShareListener {
        void onShareSuccess(SHARE_MEDIA platform);
    }

    /**
     * One service is shared by every board and exposed through getUmSocialService, so content set
     * by one board stays set on it until the next post replaces it.
     */
    private static final UMSocialService sService = UMServiceFactory.getUMSocialService("com.umeng.share");

    private final Activity mActivity;
    private final OnShareListener mListener;
    private final String mShareText;

    public CustomShareBoard(Activity activity, OnShareListener listener, String shareUrl, String content,
            String imageUrl, String title, String sobj, String st) {
        super(View.inflate(activity, R.layout.custom_board, null), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mActivity = activity;
        mListener = listener;
        // Example: with shareUrl null, st "url" and sobj set, sobj becomes the link. With any
        // other st the app's share page is used. An empty but non-null shareUrl is still chosen,
        // and the loop below then drops it, leaving no link.
        String link = shareUrl != null ? shareUrl
                : "url".equals(st) ? sobj : NetCode.cdnHost() + "/html/mmshare.html";
        StringBuilder text = new StringBuilder();
        for (String part : new String[] {title, content, link}) {
            if (!TextUtils.isEmpty(part)) {
                // Joins the non-empty parts with single spaces, so title "A", content null and
                // link "L" give "A L".
                text.append(text.length() > 0 ? " " : "").append(part);
            }
        }
        mShareText = text.toString();
        // A transparent background, together with setOutsideTouchable, lets a touch outside the
        // board close it.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        View root = getContentView();
        root.findViewById(R.id.wechat).setOnClickListener(this);
        root.findViewById(R.id.wechat_circle).setOnClickListener(this);
        root.findViewById(R.id.weibo).setOnClickListener(this);
    }

    public static UMSocialService getUmSocialService() {
        return sService;
    }

    @Override
    public void onClick(View v) {
        // Any id other than the two WeChat buttons maps to Sina. Only the three buttons wired in
        // the constructor call this.
        SHARE_MEDIA platform = v.getId() == R.id.wechat ? SHARE_MEDIA.WEIXIN
                : v.getId() == R.id.wechat_circle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.SINA;
        sService.setShareContent(mShareText);
        sService.postShare(mActivity, platform, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int eCode) {
                // Only STATUS_OK counts as success. Any other code shows nothing and leaves the
                // listener untold.
                if (eCode == UMSocialService.STATUS_OK) {
                    ToastUtil.shortToast(mActivity, R.string.share_succeed);
                    if (mListener != null) {
                        mListener.onShareSuccess(platform);
                    }
                }
            }
        });
        // Closes without waiting for the result. The callback uses mActivity rather than the
        // board, so it still runs after the dismissal.
        dismiss();
    }
}
