/*
 * Edits the logged-in user's avatar and nickname, shows the user's feature line, and opens the tag
 * screen. A new avatar comes from the camera or the gallery. The camera photo is cut by the system
 * crop activity. The gallery image is cut by the Crop widget. Either way the bitmap reaches
 * upNewHeadImage, which uploads it and then passes the returned sign to setUserInfo. A new
 * nickname comes back from the Reply fragment and goes through the same setUserInfo request.
 * onResponseSucceed works out which field changed from the request parameters and saves the
 * updated UserInfo. The fragment is on EventBus from onViewCreated to onDestroy so that feature
 * changes redraw the feature line.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.lidroid.xutils.exception.HttpException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yixia.camera.util.DeviceUtils;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.event.FeatureChangeEvent;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.net.request.ApiRequest;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseRequestCallBack;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.widget.crop.Crop;
import com.cyvitro.girlsecret.utils.BitmapUtils;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.StatisticsUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class EditUser extends BaseFragment {

    private View lin;
    private ImageView ivHead;
    private TextView etName;
    /**
     * Kept as a field so onEventMainThread can redraw it; it stays null until onViewCreated runs,
     * which is why the event handler checks it.
     */
    private TextView tvFeatrue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_user, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated can run again for the same fragment instance when its view is rebuilt, so
        // the check keeps the fragment from registering with EventBus a second time.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        view.findViewById(R.id.lin_change_head).setOnClickListener(this);
        view.findViewById(R.id.lin_change_name).setOnClickListener(this);

        lin = view.findViewById(R.id.lin_change_tag);
        lin.setOnClickListener(this);

        Context context = getContext();
        if (context == null) {
            context = SecretApplication.getInstance();
        }
        tvFeatrue = (TextView) view.findViewById(R.id.tv_feature);
        // fillFeatureStr returns HTML-formatted text, so it is rendered through Html.fromHtml;
        // onEventMainThread repeats the same call.
        tvFeatrue.setText(Html.fromHtml(FillLayoutHelper.fillFeatureStr(UserManager.getUserInfo().getFeatureX(), true)));

        ivHead = (ImageView) view.findViewById(R.id.iv_head);

        setTitleName("个人信息修改");

        etName = (TextView) view.findViewById(R.id.et_name);
        etName.setText(UserManager.getUserInfo().getNickName());

        // The avatar URL is built from the head image sign stored in the local user info, the same
        // sign that onResponseSucceed updates after an upload.
        ImageLoader.getInstance().displayImage(PosterUtil.genImageUrl(UserManager.getUserInfo().getHeadImageSign()),
                ivHead);
    }

    @Override
    public void onClick(View v) {
        Bundle bd = new Bundle();
        switch (v.getId()) {
            case R.id.iv_back:
                getActivity().onBackPressed();
                break;
            case R.id.lin_change_head:
                // Only users whose right status is "P" or "R", or who are girls, get the avatar
                // dialog; anyone else gets a toast and nothing else happens.
                String rs = UserManager.getUserInfo().getRightStatus();
                if ("P".equals(rs) || "R".equals(rs) || UserManager.getUserInfo().isGirl()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getMActivity());
                    builder.setTitle("修改头像");
                    builder.setItems(new String[]{"拍张新的", "从相册中上传"},
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int position) {
                                    if (position == 0) {
                                        if (DeviceUtils.isSupportCameraHardware(getActivity())) {
                                            Intent intent = new Intent(
                                                    MediaStore.ACTION_IMAGE_CAPTURE);
                                            // With storage mounted, the camera writes to
                                            // newHead.jpg in the external storage root and
                                            // tempFile remembers it, so the CAMERA_WITH_DATA
                                            // result can hand that file to crop().
                                            if (hasSdcard()) {
                                                tempFile = new File(
                                                        Environment
                                                                .getExternalStorageDirectory(),
                                                        PHOTO_FILE_NAME);
                                                Uri uri = Uri
                                                        .fromFile(tempFile);
                                                intent.putExtra(
                                                        MediaStore.EXTRA_OUTPUT,
                                                        uri);
                                            } else {
                                                ToastUtil
                                                        .shortToast(
                                                                getActivity(),
                                                                "未找到存储卡，无法存储照片！");
                                            }
                                            startActivityForResult(intent,
                                                    CAMERA_WITH_DATA);
                                        } else {
                                            ToastUtil.shortToast(getActivity(), "相机无法使用");
                                        }
                                    }

                                    // Gallery pick: if no app can handle ACTION_GET_CONTENT for
                                    // images, the exception is printed and the dialog simply
                                    // closes.
                                    if (position == 1) {
                                        Intent intent = new Intent(
                                                Intent.ACTION_GET_CONTENT)
                                                .setType("image/*");
                                        try {
                                            startActivityForResult(intent, RESULT_LOAD_IMAGE);
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                    builder.setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                    StatisticsUtil.onEvent(getActivity(), "me_modify_header");
                } else {
                    ToastUtil.shortToast(getContext(), R.string.image_just_for_girl);
                }
                break;
            case R.id.lin_change_name:
                // Reply is started with request code 500 and a title under key "T";
                // onActivityResult reads the new name from its "content" extra.
                bd.putString("T", "修改昵称");
                startFragmentForResult(Reply.class, bd, 500);
                StatisticsUtil.onEvent(getActivity(), "me_modify_name");
                break;
            case R.id.lin_change_tag:
                // AnswerQuestion gets the current user's id as a string and false for
                // "IsFromeToFriend".
                bd.putString("userId", String.valueOf(UserManager.getUserInfo().getUserId()));
                bd.putBoolean("IsFromeToFriend", false);
                startFragment(AnswerQuestion.class, bd);
                break;
        }
    }

    public boolean isLoadingShow() {
        return false;
    }

    /**
     * Request codes for the two-step camera path: 3023 returns the captured photo and 3021 returns
     * the system crop result. Gallery picks use 9162.
     */
    private static final int PHOTO_PICKED_WITH_DATA = 3021;
    private static final int CAMERA_WITH_DATA = 3023;
    // Request code for picking an image from the gallery
    private static final int RESULT_LOAD_IMAGE = 9162;
    protected static final String PHOTO_FILE_NAME = "newHead.jpg";
    /**
     * Set only on the camera path and read back when the camera and crop results arrive.
     */
    private File tempFile;
    /**
     * Holds the requested name so onResponseSucceed can show it in etName.
     */
    private String newNickName = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Camera chain: the result with code 3023 sends tempFile to crop(). The system crop
        // answers with 3021, carrying a 250x250 bitmap under "data", which is uploaded before
        // tempFile is deleted. A non-OK result for the gallery pick or the system crop shows a
        // toast instead.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAMERA_WITH_DATA && hasSdcard()) {
                crop(Uri.fromFile(tempFile));
            } else if (requestCode == CAMERA_WITH_DATA && !hasSdcard()) {
                ToastUtil.shortToast(getActivity(), "未找到存储卡，无法存储照片！");
            }
            if (requestCode == PHOTO_PICKED_WITH_DATA) {
                if (result != null) {
                    Bitmap bitmap = result.getParcelableExtra("data");
                    upNewHeadImage(bitmap);
                }
                try {
                    tempFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A gallery result's URI goes to the Crop widget, a result with code 6709 goes to
            // handleCrop, and code 500 carries the nickname from Reply.
            if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK) {
                beginCrop(result.getData());
            } else if (requestCode == 6709) {
                handleCrop(resultCode, result);
            } else if (requestCode == 500) {
                newNickName = result.getStringExtra("content");
                showLoading();
                // An empty sign together with the new name tells onResponseSucceed that only the
                // nickname changed.
                setUserInfo("", newNickName);
            }
        } else if (requestCode == RESULT_LOAD_IMAGE || requestCode == PHOTO_PICKED_WITH_DATA) {
            ToastUtil.longToast(getActivity(), "上传失败，重启应用再试试哒");
            return;
        }
    }

    /**
     * 检查是否存在SDCard
     */
    private boolean hasSdcard() {
        // True only when the state is exactly MEDIA_MOUNTED; a read-only mount counts as no card.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
        hideLoading();
        JsonObject resObj = data.res.getAsJsonObject();
        if (resObj != null) {
            UserInfo ui = UserManager.getUserInfo();
            ApiRequest apiRequest = (ApiRequest) request;
            if (!TextUtils.isEmpty(apiRequest.getParamBuild().get("nickName"))) {
                etName.setText(newNickName);
                ui.setNickName(resObj.get("nickName").getAsString());
                ToastUtil.shortToast(getActivity(), R.string.change_name_succed);
            }
            if (!TextUtils.isEmpty(apiRequest.getParamBuild().get("headImageSign"))) {
                ui.setHeadImageSign(resObj.get("headImageSign").getAsString());
                ToastUtil.shortToast(getActivity(), R.string.change_head_succed);
            }
            UserManager.saveUserInfo(ui);
            super.onResponseSucceed(request, data);
        }
    }

    @Override
    protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
        super.onResponseError(request, data);
        hideLoading();
    }

    private void beginCrop(Uri source) {
        // The square crop is written to the file "cropped" in the app cache directory, which each
        // new crop replaces.
        Uri outputUri = Uri.fromFile(new File(getContext().getCacheDir(), "cropped"));
        new Crop(source).output(outputUri).asSquare().start(this);
    }

    private void handleCrop(int resultCode, Intent result) {
        // -1 is Activity.RESULT_OK. The loading indicator shown here is hidden by the upload
        // callbacks or, after a successful upload, by the response handlers of setUserInfo.
        if (resultCode == -1) {
            Uri uri = Crop.getOutput(result);
            showLoading();
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            upNewHeadImage(bitmap);
        }
    }

    private void upNewHeadImage(final Bitmap bitmap) {
        // The bitmap is compressed into localTempImgDir/temp.jpg on external storage; mkdir is a
        // no-op if the directory exists, and every upload reuses the same file.
        File fImage = new File(
                Environment.getExternalStorageDirectory()
                        + "/localTempImgDir");
        fImage.mkdir();
        File upFile = new File(fImage.getAbsoluteFile() + "/temp.jpg");
        BitmapUtils.compressBmpToFile(bitmap, upFile);

        // A successful upload returns a "sign" that becomes the new headImageSign through a second
        // request; the avatar view shows the local bitmap at once rather than waiting for that
        // request.
        BaseApi.upImage(upFile.getAbsolutePath(), new BaseRequestCallBack() {
            @Override
            protected void onResponseSucceed(ApiResponse data) {
                String sign = data.getRes().getAsJsonObject().get("sign")
                        .getAsString();
                setUserInfo(sign, "");
                hideLoading();
                ivHead.setImageBitmap(bitmap);
            }

            @Override
            protected void onResponseError(ApiResponse data) {
                hideLoading();
                ToastUtil.shortToast(getContext(),
                        R.string.change_head_failure);
            }

            @Override
            public void onFailure(HttpException e, String s) {
                hideLoading();
                ToastUtil.shortToast(getContext(),
                        R.string.change_head_failure);
            }

        });
    }

    private void setUserInfo(String sign, String name) {
        // The response comes back to this fragment's onResponseSucceed or onResponseError, since
        // the fragment itself is passed as the listener.
        BaseApi.requestApi(
                ParamBuild.create().add("cmd", "UserQQ.modifyByUser")
                        .add("nickName", name).add("headImageSign", sign), this);
    }

    private void crop(Uri uri) {
        // 裁剪图片意图
        Intent intent = new Intent("com.android.camera.action.CROP");
        // Asks the system crop activity for a 1:1 region scaled to 250x250 JPEG, returned inside
        // the result intent ("return-data") rather than as a file.
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // 裁剪框的比例，1：1
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // 裁剪后输出图片的尺寸大小
        intent.putExtra("outputX", 250);
        intent.putExtra("outputY", 250);

        intent.putExtra("outputFormat", "JPEG");// 图片格式
        intent.putExtra("noFaceDetection", true);// 取消人脸识别
        intent.putExtra("return-data", true);
        // 开启一个带有返回值的Activity，请求码为PHOTO_PICKED_WITH_DATA
        startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the registration done in onViewCreated, so events stop once the fragment is
        // destroyed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * EventBus 2 calls methods named onEventMainThread on the main thread, so the TextView can be
     * updated directly from the stored user info.
     */
    public void onEventMainThread(FeatureChangeEvent event) {
        if (tvFeatrue != null) {
            tvFeatrue.setText(Html.fromHtml(FillLayoutHelper.fillFeatureStr(UserManager.getUserInfo().getFeatureX(),
                    true)));
        }
    }


}
