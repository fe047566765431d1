/*
 * Shows the diary cover screen: a background image, a bouncing open button, a cover head image,
 * the user's nickname and an editable description. When the view is created, the description
 * cached in the "diary" preferences is shown, and Diary.getCoverInfo is requested; the reply in
 * onResponseSucceed refreshes the label and head image. Clicks pass through checkLoginOnClick,
 * which sends logged-out users to login first and otherwise opens the diary pager, an image picker
 * or the description editor. A picked image is cropped, shown, compressed and uploaded, and the
 * returned sign is saved with Diary.setCoverInfo; an edited description is saved the same way.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.net.request.ApiRequest;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.BaseRequestCallBack;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.widget.crop.Crop;
import com.cyvitro.girlsecret.utils.BitmapUtils;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.StatisticsUtil;
import com.cyvitro.girlsecret.utils.StringUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 日记封面.
 */
public class Diary extends BaseFragment {

    /**
     * Key in the "diary" preferences that caches the last known cover description between visits.
     */
    private final String COVER_DESCRIPTION = "diaryCoverDesc";
    private ImageView iv;
    private View      ivOpen;
    private ImageView ivHead;
    private TextView  tvDescription;
    /**
     * Built on the first onResume and reused on later resumes.
     */
    private Animation anim4Open;

    /**
     * Set in onStart; onStop reports the milliseconds elapsed since then as the stay duration.
     */
    private long mStayedTime;
    /**
     * Handles Diary.setCoverInfo replies by reading the description from the request's own
     * parameters, not from the response, and caching it, with null stored as "". A head-image save
     * sends an empty description, so it also caches "", and the next onViewCreated then shows the
     * default text.
     */
    private BaseGirlListener setInfoListener = new BaseGirlListener() {
        @Override
        protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
            if (request != null) {
                ParamBuild paramBuild = ((ApiRequest) request).getParamBuild();
                if (paramBuild != null) {
                    String desc = ((ApiRequest) request).getParamBuild().get("description");
                    desc = desc == null ? "" : desc;
                    Pref.get("diary").put(COVER_DESCRIPTION, desc);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only iv is bound here because onStart and onStop use it; the other views are bound in
        // onViewCreated.
        View v = View.inflate(getContext(), R.layout.diary, null);
        iv = (ImageView) v.findViewById(R.id.iv);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ivOpen = view.findViewById(R.id.iv_open);
        ivOpen.setOnClickListener(this);
        ivHead = (ImageView) view.findViewById(R.id.iv_head);
        TextView tvName = (TextView) view.findViewById(R.id.tv_name);
        tvName.setText(StringUtil.ellipStr(UserManager.getUserInfo().getNickName(), 7));
        ivHead.setOnClickListener(this);
        tvDescription = (TextView) view.findViewById(R.id.tv_description);
        // An empty or missing cached value falls back to the diary_aotu string.
        String desc = Pref.get("diary").getString(COVER_DESCRIPTION, "");
        if (TextUtils.isEmpty(desc)) {
            desc = getResources().getString(R.string.diary_aotu);
        }
        tvDescription.setText(desc);
        tvDescription.setOnClickListener(this);
        // The fragment itself is the listener, so the reply arrives in its onResponseSucceed
        // below.
        BaseApi.requestApi(ParamBuild.create().add("cmd", "Diary.getCoverInfo").add("ownerUserId", UserManager.getUserId()), this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        mStayedTime = System.currentTimeMillis();
        // The background is set on every start and cleared in onStop, so its bitmap is held only
        // while the fragment is visible.
        iv.setImageResource(R.drawable.diary_bg);
        if (!isLogin()) {
            ivHead.setImageResource(R.drawable.diary_login);
        }
    }

    @Override
    public void onResume() {
        if (anim4Open == null) {
            // Scales from 1.0 to 1.2 around the view's centre. A repeat count of 2 gives three
            // runs of 500 ms each, so about 1.5 s of bouncing after each resume.
            anim4Open = new ScaleAnimation(1.0F, 1.2F, 1.0F, 1.2F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            anim4Open.setInterpolator(new BounceInterpolator());
            anim4Open.setRepeatCount(2);
            anim4Open.setDuration(500);
        }
        ivOpen.startAnimation(anim4Open);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        checkLoginOnClick(v.getId());
    }

    /**
     * The id is final so the login callback can replay the same click.
     */
    private void checkLoginOnClick(final int id) {
        if (id == R.id.iv_open) {
            StatisticsUtil.onEvent(getActivity(), "diaryOverOpenClick");
        } else if (id == R.id.iv_head) {
            StatisticsUtil.onEvent(getActivity(), "diaryChangeHeaderClick");
        }
        // Only these three views require login; any other id goes straight to the switch and does
        // nothing.
        if (!isLogin() && (id == R.id.iv_open || id == R.id.iv_head || id == R.id.tv_description)) {
            toLogin(new UserManager.LoginCallback() {
                @Override
                public void onLoginSuccess(UserInfo userInfo) {
                    // Reloads cover info for the user who has just logged in.
                    BaseApi.requestApi(ParamBuild.create().add("cmd", "Diary.getCoverInfo").add("ownerUserId", UserManager.getUserId()),
                                       Diary.this);
                    // After login, the open and description clicks are replayed, but the head
                    // click is not, so the picker does not open automatically.
                    if (id != R.id.iv_head) {
                        checkLoginOnClick(id);
                    }
                }

                @Override
                public void onLoginFailed(int errCode, String errMsg) {
                }
            });
        } else {
            Bundle bundle = new Bundle();
            switch (id) {
                case R.id.iv_open:
                    bundle.putBoolean("isDiary", true);
                    startFragment(DiaryPager.class, bundle);
                    break;
                case R.id.iv_head:
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                    try {
                        // Request code 9162 is matched in onActivityResult to start cropping; if
                        // no app can pick images, the click does nothing.
                        startActivityForResult(intent, 9162);
                    } catch (ActivityNotFoundException e) {
                        // no app available to pick an image
                    }
                    break;
                case R.id.tv_description:
                    bundle.putString("T", "日记描述");
                    // Request code 400 is matched in onActivityResult, which reads the "content"
                    // extra.
                    startFragmentForResult(Reply.class, bundle, 400);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
        // Expects res to be an object with string fields description and coverImageSign. The
        // description is cached even when empty, but the label changes only when it is non-empty,
        // so the default or cached text stays.
        String description = data.res.getAsJsonObject().get("description").getAsString();
        String coverImageSign = data.res.getAsJsonObject().get("coverImageSign").getAsString();
        Pref.get("diary").put(COVER_DESCRIPTION, description);
        if (!TextUtils.isEmpty(description)) {
            tvDescription.setText(description);
        }
        if (!TextUtils.isEmpty(coverImageSign)) {
            ivHead.setScaleType(ImageView.ScaleType.FIT_XY);
            // The sign is turned into a URL by PosterUtil.genImageUrl, and ImageLoader loads it
            // into the head view.
            ImageLoader.getInstance().displayImage(PosterUtil.genImageUrl(coverImageSign), ivHead);
        }
        super.onResponseSucceed(request, data);
    }

    @Override
    public boolean isLoadingShow() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a cancelled picker, is ignored for every
        // request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The crop result comes back here, while the picker result (9162) starts the crop.
                case 6709:
                    handleCrop(resultCode, data);
                    break;
                case 9162:
                    beginCrop(data.getData());
                    break;

                // Decodes the full picked image from its content URI with no crop, then shows and
                // uploads it like a cropped one.
                case 1:
                    Uri uri = data.getData();
                    ContentResolver cr = getContext().getContentResolver();
                    try {
                        Bitmap bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
                        addImageView(bitmap, uri);
                    } catch (FileNotFoundException e) {
                        LogCat.e("Exception", e.getMessage(), e);
                    }
                    break;

                case 400:
                    String content = data.getStringExtra("content");
                    // The new text is shown at once, then saved with an empty sign.
                    tvDescription.setText(content);
                    setUserInfo("", content);
                    break;
                default:
                    break;
            }
        }

    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            // Crop.getOutput yields the cropped image's URI, and the bitmap is read through
            // MediaStore; on failure the stack trace is only printed and the head stays unchanged.
            Uri uri = Crop.getOutput(result);
            try {

                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
                addImageView(bitmap, uri);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    private void beginCrop(Uri source) {
        // The crop output has a fixed name in the cache directory, so each crop overwrites the
        // previous one.
        Uri destination = Uri.fromFile(new File(getContext().getCacheDir(), "cropped"));
        // Requests a square crop whose result returns to this fragment's onActivityResult.
        new Crop(source).output(destination).asSquare().start(this);
    }

    private void addImageView(Bitmap bitmap, Uri uri) {

        // The head shows the local image at once, before the upload finishes.
        ivHead.setScaleType(ImageView.ScaleType.FIT_XY);
        ivHead.setImageURI(uri);
        // Uses a fixed folder on external storage; mkdir is a no-op if the folder already exists,
        // and temp.jpg is overwritten on every upload.
        File f = new File(Environment.getExternalStorageDirectory() + "/" + "localTempImgDir");
        f.mkdir();
        File upFile = new File(f.getAbsoluteFile() + "/temp.jpg");
        BitmapUtils.compressBmpToFile(bitmap, upFile);
        // The upload reply goes to requestCallBack below.
        BaseApi.upImage(upFile.getAbsolutePath(), requestCallBack);

    }

    /**
     * Takes sign from the upload response, saves it as the cover image with an empty description,
     * then hides loading and shows a toast.
     */
    private BaseRequestCallBack requestCallBack = new BaseRequestCallBack() {

        @Override
        protected void onResponseSucceed(ApiResponse data) {
            JsonElement jsonSign = data.getRes().getAsJsonObject().get("sign");
            String sign = jsonSign.getAsString();
            setUserInfo(sign, "");
            hideLoading();
            ToastUtil.shortToast(getContext(), R.string.diary_cover_head_changed);
        }
    };

    private void setUserInfo(String sign, String description) {
        // Both fields are always sent; each caller passes "" for the one it is not changing.
        BaseApi.requestApi(
                ParamBuild.create()
                          .add("cmd", "Diary.setCoverInfo")
                          .add("ownerUserId", UserManager.getUserId())
                          .add("coverImageSign", sign)
                          .add("description", description),
                setInfoListener);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the background bitmap; the stay duration is cast to int milliseconds for the
        // statistics event.
        iv.setImageResource(0);
        System.gc();
        StatisticsUtil.onEventDuration(getActivity(), "diary_cover_time", null, (int) (System.currentTimeMillis() - mStayedTime));
    }
}
