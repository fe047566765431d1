/*
 * Records a voice clip and uploads it with a friend request to the user whose id arrives in the
 * fragment arguments. The record widget calls back into the listener methods, which drive a
 * RadioRecorder. The recorder's completion listener then moves the widget to its ready or listen
 * state, depending on the clip length. Playback goes through the application-wide player, and the
 * commit button uploads the kept file. onViewCreated must run before any widget callback, because
 * it creates the recorder and wires the widget and recorder together.
 */
package com.cyvitro.girlsecret.ui.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lidroid.xutils.exception.HttpException;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseRequestCallBack;
import com.cyvitro.girlsecret.record.Play;
import com.cyvitro.girlsecret.record.RadioRecorder;
import com.cyvitro.girlsecret.ui.fragment.Friend;
import com.cyvitro.girlsecret.ui.widget.ApplyFirendRadioRecordView;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ToastUtil;

import java.io.File;

public class VoiceApplyDialog extends DialogFragment implements ApplyFirendRadioRecordView.OnRecordListener, View.OnClickListener {
    /**
     * Key read in onCreate; the dialog must be created with an arguments bundle, or getArguments()
     * returns null and onCreate throws.
     */
    public static final String OTHER_USER_ID = "OTHER_USER_ID";
    private ApplyFirendRadioRecordView mRecordView;
    private RadioRecorder mRadioRecorder;

    /**
     * Set only when a take lasts at least 3000 ms; listening and committing both need it non-null
     * and still on disk.
     */
    private File mCurrentRecordFile;

    private RadioRecorder.OnRecordCompleteListener mOnRecordCompleteListener = new RadioRecorder.OnRecordCompleteListener() {
        @Override
        public void onError() {
            ToastUtil.shortToast(getActivity(), R.string.ring_record_toast_error);
        }

        @Override
        public void onComplete(final File recordFile, final long time) {
            // View changes are posted with runOnUiThread, so this callback can arrive on any
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For example, a 2500 ms take is deleted and the widget returns to ready,
                    // while a take of 3000 ms or more is kept for listening and upload.
                    if (time < 3000) {
                        mRadioRecorder.deleteRecordFile();
                        ToastUtil.shortToast(getActivity(), getString(R.string.record_time2short));
                        mRecordView.changeToReady();
                    } else {
                        mCurrentRecordFile = recordFile;
                        mRecordView.changeToListen();
                    }
                }
            });
        }

        @Override
        public void onInfo(int what, int extra) {
            switch (what) {
                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED: //限制录音时间到时
                    ToastUtil.shortToast(getActivity(), "录音时间超过30秒");
                    // The duration limit stops the recorder through the same method as a user
                    // stop.
                    recordStop();
                    break;
            }
        }
    };
    private String mOtherUserId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOtherUserId = getArguments().getString(OTHER_USER_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//设置Dialog的背景为透明，而不是一般的白色
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        return inflater.inflate(R.layout.voice_apply_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecordView = (ApplyFirendRadioRecordView) view.findViewById(R.id.record_view);
        view.findViewById(R.id.tv_commit).setOnClickListener(this);

        mRecordView.setOnRecordListener(this);

        mRadioRecorder = new RadioRecorder();
        mRadioRecorder.setOnRecordCompleteListener(mOnRecordCompleteListener);
        mRecordView.setRadioRecorder(mRadioRecorder);
    }

    private void recordStop() {
        mRadioRecorder.stop();
    }

    @Override
    public void onRecordStart() {
        mRecordView.changeToRecording();
        // Stops the shared player as recording begins, so a running playback does not overlap the
        // take.
        mRadioRecorder.start();
        SecretApplication.getInstance().getRadioPlayerEngineInterface().stop();
    }

    @Override
    public void onRecordStop() {
        recordStop();
    }

    @Override
    public void onRecordRestart() {
        // Restarting discards the current file before stopping and starting again, so only the new
        // take remains.
        mRadioRecorder.deleteRecordFile();
        mRadioRecorder.stop();
        mRadioRecorder.start();
        mRecordView.changeToRecording();
    }

    @Override
    public void dismiss() {
        SecretApplication.getInstance().getRadioPlayerEngineInterface().stop();
        mRadioRecorder.stop();
        ToastUtil.shortToast(getActivity(), "添加成功");
        super.dismiss();
        Friend.startmShakeListener();
    }

    @Override
    public void onRecordListen() {
        if (mCurrentRecordFile != null && mCurrentRecordFile.exists()) {
            // If the shared player is already playing, play() is called again without replacing
            // its Play. Otherwise a new Play pointing at the kept file is installed first.
            if (SecretApplication.getInstance().getRadioPlayerEngineInterface().isPlaying()) {
                SecretApplication.getInstance().getRadioPlayerEngineInterface().play();
            } else {
                Play play = new Play();
                play.setStream(Uri.fromFile(mCurrentRecordFile));
                SecretApplication.getInstance().setPlay(play);
                SecretApplication.getInstance().getRadioPlayerEngineInterface().play();
            }
        }
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_commit:
                addFriend();
                break;
        }
    }

    private void addFriend() {
        // Uploads only a kept take; without one, a toast asks the user to record again.
        if (mCurrentRecordFile != null && mCurrentRecordFile.exists()) {
            BaseApi.upFriendSound(mCurrentRecordFile, mOtherUserId, new BaseRequestCallBack() {

                @Override
                protected void onResponseSucceed(ApiResponse data) {
                    // On success the local file is removed, and the current time is stored under
                    // "addFriend" plus the other user's id (for example "addFriend42") before the
                    // dialog closes.
                    mRadioRecorder.deleteRecordFile();

                    Pref.getUserFriend().put("addFriend" + mOtherUserId, System.currentTimeMillis());
                    dismiss();
                }

                @Override
                protected void onResponseError(ApiResponse data) {
                    // Both error paths call the base handler and then show the same toast, leaving
                    // the dialog open so the user can retry.
                    super.onResponseError(data);
                    ToastUtil.shortToast(getActivity(), "好友申请失败，请重新申请");
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    super.onFailure(e, s);
                    ToastUtil.shortToast(getActivity(), "好友申请失败，请重新申请");
                }
            });
        } else {
            ToastUtil.shortToast(getActivity(), "录音出错，请重写录制");
        }
    }
}
