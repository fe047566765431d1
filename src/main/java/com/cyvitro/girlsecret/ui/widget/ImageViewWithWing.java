package com.cyvitro.girlsecret.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.model.User;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A user's round avatar with the wing drawn across its bottom for users who show one
 * (User.showWing()). Callers add getView() to their layout; it fills its container unless
 * setLayoutParams says otherwise.
 */
public class ImageViewWithWing {

    private final FrameLayout mRoot;
    private final CircleImageView mAvatar;
    private final ImageView mWing;

    public ImageViewWithWing(Context context, User user) {
        mRoot = new FrameLayout(context);
        // The view fills its container unless setLayoutParams replaces this.
        mRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mAvatar = new CircleImageView(context, null);
        mAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mRoot.addView(mAvatar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mWing = new ImageView(context);
        mWing.setImageResource(R.drawable.big_wing);
        mWing.setAdjustViewBounds(true);
        // The wing spans the full width at the bottom. adjustViewBounds makes its height follow
        // that width at the picture's aspect ratio.
        mRoot.addView(mWing, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        init(user);
    }

    public View getView() {
        return mRoot;
    }

    /** Shows the user's avatar (the default head without one) and wing; null shows neither. */
    public void init(User user) {
        // A pending load for an earlier user is cancelled, so its image cannot land on this user's
        // avatar.
        ImageLoader.getInstance().cancelDisplayTask(mAvatar);
        // Resource 0 clears the picture. A user shows the default head until the loaded image
        // replaces it.
        mAvatar.setImageResource(user == null ? 0 : R.drawable.ic_user_head_default);
        if (user != null && !TextUtils.isEmpty(user.getHeadImageSign())) {
            // Without a head image sign, the default head stays.
            ImageLoader.getInstance().displayImage(PosterUtil.getShortCircleImageUrl(user.getHeadImageSign()), mAvatar);
        }
        // GONE hides the wing for a null user or one who shows none.
        mWing.setVisibility(user != null && user.showWing() ? View.VISIBLE : View.GONE);
    }

    /**
     * Same as init, so one instance can be reused for another user.
     */
    public void setUser(User user) {
        init(user);
    }

    /** Shows a picture in place of the avatar. */
    public void setImageResource(int resId) {
        // Any pending avatar load is cancelled so it cannot replace this picture later.
        ImageLoader.getInstance().cancelDisplayTask(mAvatar);
        mAvatar.setImageResource(resId);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mRoot.setOnClickListener(listener);
    }

    public void setLayoutParams(ViewGroup.LayoutParams params) {
        mRoot.setLayoutParams(params);
    }
}
