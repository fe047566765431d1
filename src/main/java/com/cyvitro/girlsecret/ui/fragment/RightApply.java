/*
 * Screen for applying for a privilege by voice: the user reads a prompt sentence aloud, records
 * it, can play the recording back, and uploads it together with the sentence's id and type. When
 * the view is created it requests the owner's sound info, and the response fills the sentence
 * list, the owner's profile and the URL of a sample recording. Tapping the content area plays or
 * stops that sample on a private engine started from a worker thread. Recording and preview are
 * driven by RadioRecordView callbacks, a RadioRecorder and the application-wide player engine,
 * with mCurrentRecordFile and mIsListening as shared state.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.Sentence;
import com.cyvitro.girlsecret.model.User;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseRequestCallBack;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.record.Play;
import com.cyvitro.girlsecret.record.PlayerEngine;
import com.cyvitro.girlsecret.record.PlayerEngineListener;
import com.cyvitro.girlsecret.record.RadioPlayerEngineImpl;
import com.cyvitro.girlsecret.record.RadioRecorder;
import com.cyvitro.girlsecret.ui.widget.CircleImageView;
import com.cyvitro.girlsecret.ui.widget.RadioRecordAmplitudeView;
import com.cyvitro.girlsecret.ui.widget.RadioRecordView;
import com.cyvitro.girlsecret.utils.GsonUtil;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.StatisticsUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import java.io.File;
import java.util.List;

public class RightApply extends BaseFragment implements RadioRecordView.OnRecordListener {

    //录音控件
    private RadioRecordView mRecordView;
    //音波
    private RadioRecordAmplitudeView mRecordAmplitudeView;

    // 当前正在录音的文件
    private File mCurrentRecordFile;
    /**
     * True while the user's own recording is being previewed through the application-wide engine;
     * mRadioPlayerEngineListener clears it on stop or error.
     */
    private boolean mIsListening;
    private RadioRecorder mRadioRecorder;

    /**
     * Shows the sentence at currentContentIndex, which always points into sentences once the list
     * has loaded.
     */
    private TextView tvContent;
    private List<Sentence> sentences;
    private int currentContentIndex;
    private TextView tvCommit;
    private TextView tvName;
    private CircleImageView ivHead;
    private TextView tvRank;
    private ImageView mVoiceAnimationView;
    /**
     * Engine for the sample voice only; it is read and written under synchronized(this), replaced
     * on every play and set to null on stop.
     */
    private PlayerEngine mEngine;
    private Play play;
    /**
     * Stays null until a response carries a non-empty recAudioSign; while empty, tapping the
     * content area only shows a toast.
     */
    private String recAudioUrl;

    /**
     * Registered with the application-wide engine in onCreate, so it receives the events of the
     * preview started in onRecordListen; stop and error both reset the preview state.
     */
    private PlayerEngineListener mRadioPlayerEngineListener = new PlayerEngineListener() {
        @Override
        public void onTrackStreamError() {
            mIsListening = false;
            mRecordAmplitudeView.hide();
        }

        @Override
        public void onTrackStop() {
            mIsListening = false;
            mRecordAmplitudeView.hide();
        }

        @Override
        public boolean onTrackStart() {
            return true;
        }

        @Override
        public void onTrackProgress(int seconds, int maxAmplitude) {
            mRecordAmplitudeView.setTimeText(seconds);
        }

        @Override
        public void onTrackPause() {

        }

        @Override
        public void onTrackBuffering(int percent) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The recorder and its listener are created before the view exists because onViewCreated
        // hands this instance to the amplitude view.
        mRadioRecorder = new RadioRecorder();
        mRadioRecorder.setOnRecordCompleteListener(mOnRecordCompleteListener);

        SecretApplication.getInstance().setRadioPlayerEngineListener(mRadioPlayerEngineListener);
        play = new Play();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.right_recorder, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setRightShow(0);
        setTitleName("申请女生特权");

        // This fragment is passed as the callback, so the result arrives in onResponseSucceed or
        // onError below.
        BaseApi.requestApi(ParamBuild.create().add("cmd", "Sound.getInfoByOwner").
                add("ownerUserId", UserManager.getUserId()), this);

        tvContent = (TextView) view.findViewById(R.id.tv_content);
        mRecordAmplitudeView = (RadioRecordAmplitudeView) view.findViewById(R.id.radio_amplitude_view);
        mRecordAmplitudeView.setRadioRecorder(mRadioRecorder);
        mRecordAmplitudeView.hide();

        mRecordView = (RadioRecordView) view.findViewById(R.id.iv_play);
        mRecordView.setOnRecordListener(this);

        View fl_refresh = view.findViewById(R.id.fl_refresh);
        fl_refresh.setOnClickListener(this);


        mVoiceAnimationView = (ImageView) (view
                .findViewById(R.id.iv_voice));
        tvCommit = (TextView) view.findViewById(R.id.tv_commit);
        if (tvCommit != null) {
            tvCommit.setOnClickListener(this);
        }

        tvName = (TextView) view.findViewById(R.id.tv_name);
        ivHead = (CircleImageView) view.findViewById(R.id.iv_head);
        tvRank = (TextView) view.findViewById(R.id.tv_rank);

        View fl_content = view.findViewById(R.id.fl_content);
        fl_content.setOnClickListener(this);

        // The button state depends on the stored user info, so it is set here and set again after
        // a login started by commit.
        initViewByUserData();

    }

    /**
     * "N" disables the button with a pending-review label, "P" or "R" disable it with an approved
     * label, and "F" enables it; any other value, null included, leaves the button as the layout
     * defined it.
     */
    private void initViewByUserData() {
        String rightStatus = UserManager.getUserInfo().getRightStatus();
        if ("N".equals(rightStatus)) {
            tvCommit.setText("语音审核中");
            tvCommit.setFocusable(false);
            tvCommit.setEnabled(false);
            tvCommit.setBackgroundResource(R.drawable.right_apple_btn_disable);
        } else if ("P".equals(rightStatus) || "R".equals(rightStatus)) {
            tvCommit.setText("审核已通过");
            tvCommit.setFocusable(false);
            tvCommit.setEnabled(false);
            tvCommit.setBackgroundResource(R.drawable.right_apple_btn_disable);
        } else if("F".equals(rightStatus)){
            tvCommit.setText("申请女生特权");
            tvCommit.setFocusable(true);
            tvCommit.setEnabled(true);
            tvCommit.setBackgroundResource(R.drawable.apply_bt_bg);
        }
    }

    @Override
    public void onPause() {
        // The sample is stopped on pause so that it does not keep playing once the fragment leaves
        // the foreground.
        if (isPlaying()) {
            stopBeautifulVoice();
        }
        super.onPause();
    }

    @Override
    public void onError(Request<ApiResponse> request, DescribableException error) {
        super.onError(request, error);
    }

    @Override
    protected void onResponseSucceed(
            Request<ApiResponse> request, ApiResponse data) {
        super.onResponseSucceed(request, data);
        JsonObject res = data.res.getAsJsonObject();
        if (res != null) {
            JsonElement sentencesJson = res.get("sentences");
            // The index is reset to 0 and the first sentence shown only when the list is
            // non-empty; an empty list leaves the earlier text and index unchanged.
            sentences = GsonUtil.fromJsonToList(sentencesJson.toString(), new TypeToken<List<Sentence>>() {
            }.getType());
            if (sentences != null && sentences.size() > 0) {
                tvContent.setText(sentences.get(0).getContent());
                currentContentIndex = 0;
            }

            // The owner's name, level and avatar are filled in only when a recording exists, and
            // the user details come from the extra users attached to the response.
            String recAudioSign = res.get("recAudioSign").getAsString();
            if (!TextUtils.isEmpty(recAudioSign)) {
                String ownerUserId = res.get("ownerUserId").getAsString();
                User u = data.getExtUser(ownerUserId);
                if (u != null) {
                    tvName.setText(u.nickName);
                    tvRank.setText(u.getLevel());
                    LogCat.d("headImageSign:" + PosterUtil.getShortCircleImageUrl(u.getHeadImageSign()));
                    ImageLoader.getInstance().displayImage(PosterUtil.getShortCircleImageUrl(u.getHeadImageSign()), ivHead);
                }
                recAudioUrl = PosterUtil.genAudioUrl(recAudioSign);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_content:
                if (!TextUtils.isEmpty(recAudioUrl)) {
                    LogCat.d("recAudioUrl:" + recAudioUrl);
                    if (mEngine != null && mEngine.isPlaying()) {
                        stopBeautifulVoice();
                    } else {
                        playBeautifulVoice();
                    }
                } else {
                    ToastUtil.shortToast(getActivity(), R.string.get_voice_failed);
                }
                break;
            case R.id.fl_refresh:
                if (sentences != null && sentences.size() > 0) {
                    // Advances cyclically; with 3 sentences and index 2, (2 + 1) % 3 = 0, so the
                    // first sentence comes back.
                    currentContentIndex = (currentContentIndex + 1) % sentences.size();
                    tvContent.setText(sentences.get(currentContentIndex).getContent());
                }
                break;
            case R.id.tv_commit:
                commit();
        }
        // Runs after every case, including the commit case that has no break because it is the
        // last one.
        super.onClick(v);
    }

    private boolean isPlaying() {
        return mEngine != null && mEngine.isPlaying();
    }

    /**
     * A fresh engine is created for each play; stopBeautifulVoice discards the current one.
     */
    private void playBeautifulVoice() {
        // A new engine is used for each play so that a stop, or a newer play, can cancel an engine
        // that is still opening.
        final PlayerEngine engine = new RadioPlayerEngineImpl();
        synchronized (this) {
            mEngine = engine;
        }
        // The field play is reused for every sample play; only its stream is replaced.
        play.setStream(Uri.parse(recAudioUrl));
        new Thread(new Runnable() {

            @Override
            public void run() {
                engine.openPlay(play);
                engine.setListener(new MyPlayerEngineListener(true));
                // openPlay runs off the UI thread, and mEngine may change meanwhile; if
                // stopBeautifulVoice cleared it or a newer play replaced it, this engine returns
                // without playing.
                synchronized (RightApply.this) {
                    if (engine != mEngine) {
                        return;
                    }
                    engine.play();
                }
            }
        }).start();
        // The speaker animation starts at once, before the worker thread has opened the stream.
        AnimationDrawable animationDrawable = (AnimationDrawable) mVoiceAnimationView
                .getDrawable();
        if (animationDrawable != null && !animationDrawable.isRunning()) {
            animationDrawable.start();
        }

        StatisticsUtil.onEvent(getActivity(), "beauty_voice_click", "play");
    }

    private void stopBeautifulVoice() {
        // Posting keeps the drawable change on the view's thread whichever thread calls this
        // method, for example the engine's error callback.
        mVoiceAnimationView.post(new Runnable() {

            @Override
            public void run() {
                AnimationDrawable animationDrawable = (AnimationDrawable) mVoiceAnimationView
                        .getDrawable();
                if (animationDrawable != null && animationDrawable.isRunning()) {
                    animationDrawable.stop();
                }
            }
        });
        // Clearing mEngine under the same lock as the worker's check means a worker that has not
        // started playing yet will skip play.
        synchronized (this) {
            if (mEngine != null) {
                if (mEngine.isPlaying()) {
                    mEngine.stop();
                }
                mEngine = null;
            }
        }

        StatisticsUtil.onEvent(getActivity(), "beauty_voice_click", "stop");
    }

    /**
     * Listener attached to each sample engine; the flag chooses between sample handling and
     * preview handling, and this fragment always passes true.
     */
    class MyPlayerEngineListener implements PlayerEngineListener {
        private boolean isBeautifulVoice = false;

        public MyPlayerEngineListener(boolean beautifuVoice) {
            isBeautifulVoice = beautifuVoice;
        }

        @Override
        public void onTrackStreamError() {
            if (isBeautifulVoice) {
                stopBeautifulVoice();
            } else {
                mIsListening = false;
                mRecordAmplitudeView.hide();
            }
        }

        @Override
        public void onTrackStop() {
            // For the sample only the animation is stopped; mEngine is left in place, and
            // isPlaying decides what the next tap does.
            if (isBeautifulVoice) {
                mVoiceAnimationView.post(new Runnable() {

                    @Override
                    public void run() {
                        AnimationDrawable animationDrawable = (AnimationDrawable) mVoiceAnimationView
                                .getDrawable();
                        if (animationDrawable != null
                                && animationDrawable.isRunning()) {
                            animationDrawable.stop();
                        }
                    }
                });
            } else {
                mIsListening = false;
                mRecordAmplitudeView.hide();
            }
        }

        @Override
        public boolean onTrackStart() {
            return true;
        }

        @Override
        public void onTrackProgress(int seconds, int maxAmplitude) {
            if (!isBeautifulVoice) {
                mRecordAmplitudeView.setTimeText(seconds);
            }
        }

        @Override
        public void onTrackPause() {

        }

        @Override
        public void onTrackBuffering(int percent) {

        }
    }

    private void commit() {
        // Requires a loaded sentence list, an index inside it and a recording file on disk;
        // otherwise the user is told to record again.
        if (sentences == null || sentences.size() <= 0
                || currentContentIndex >= sentences.size()
                || mCurrentRecordFile == null || !mCurrentRecordFile.exists()) {
            ToastUtil.shortToast(getContext(), "录音文件不存在，请重新录制");
            return;
        }

        if (!isLogin()) {
            // A user who is not logged in logs in first; on success the button is refreshed and
            // the commit retried only if the status is still "F". A failed login does nothing.
            toLogin(new UserManager.LoginCallback() {
                @Override
                public void onLoginSuccess(UserInfo userInfo) {
                    initViewByUserData();
                    if ("F".equals(UserManager.getUserInfo().getRightStatus())) {
                        commit();
                    }
                }

                @Override
                public void onLoginFailed(int errCode, String errMsg) {

                }
            });
            return;
        }
        if (!mCurrentRecordFile.exists()) {
            ToastUtil.shortToast(getContext(), "录音文件不存在，请重新录制");
            return;
        }
        showLoading();
        // The sentence id becomes a string through concatenation; the result comes back through
        // requestCallBack while the loading indicator is shown.
        BaseApi.upSound(mCurrentRecordFile, sentences.get(
                currentContentIndex).id + "", sentences.get(currentContentIndex).getType(), requestCallBack);
    }

    /**
     * Both failure paths hide the loading indicator and show the same toast; success marks the
     * application as pending and closes the fragment.
     */
    private BaseRequestCallBack requestCallBack = new BaseRequestCallBack() {
        @Override
        public void onFailure(HttpException exception, String message) {
            hideLoading();
            ToastUtil.shortToast(getContext(), "语音申请提交失败，请稍后再试");
        }

        @Override
        protected void onResponseError(ApiResponse data) {
            hideLoading();
            ToastUtil.shortToast(getContext(), "语音申请提交失败，请稍后再试");
            super.onResponseError(data);
        }

        @Override
        protected void onResponseSucceed(ApiResponse data) {
            tvCommit.setText("语音审核中");
            // The pending status is stored locally, so initViewByUserData shows the disabled
            // pending button the next time this screen opens.
            UserManager.setRightStatus("N");
            hideLoading();
            finish();
            ToastUtil.shortToast(getContext(), "语音申请提交成功");
        }
    };


    @Override
    public boolean isLoadingShow() {
        return false;
    }

    // 录音按钮
    @Override
    public void onRecordStart() {
        recordStart();
    }

    @Override
    public void onRecordStop() {
        recordStop();
    }

    @Override
    public void onRecordRestart() {
        // The previous recording file is deleted before a new recording starts.
        mRadioRecorder.deleteRecordFile();
        recordStart();
    }

    // 试听录音
    @Override
    public void onRecordListen() {
        // Does nothing until a recording of sufficient length has been kept in onComplete.
        if (mCurrentRecordFile != null && mCurrentRecordFile.exists()) {
            if (mIsListening) {
                mIsListening = false;
                // Preview uses the application-wide engine, whose events come back to
                // mRadioPlayerEngineListener rather than to MyPlayerEngineListener.
                SecretApplication.getInstance().getRadioPlayerEngineInterface().stop();
                mRecordView.changeToListenStop();
            } else {
                mIsListening = true;
                // 创建播放实体
                Play play = new Play();
                play.setStream(Uri.fromFile(mCurrentRecordFile));

                SecretApplication.getInstance().setPlay(play);
                SecretApplication.getInstance().getRadioPlayerEngineInterface().play();

                mRecordAmplitudeView.show(false);
                mRecordView.changeToListenStart();
            }
        }
    }

    private void recordStart() {
        mRecordView.changeToRecording();
        mRadioRecorder.start();
        mRecordAmplitudeView.show(true);
    }

    private void recordStop() {
        mRadioRecorder.stop();
        mRecordAmplitudeView.hide();
    }

    private RadioRecorder.OnRecordCompleteListener mOnRecordCompleteListener = new RadioRecorder.OnRecordCompleteListener() {
        @Override
        public void onError() {
            ToastUtil.shortToast(getContext(), R.string.ring_record_toast_error);
            mRecordView.changeToReady();
        }

        @Override
        public void onComplete(final File recordFile, final long time) {
            // Work moves to the UI thread before any view is touched, because this callback comes
            // from the recorder.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The recording must reach 3000 units of time as reported by the recorder:
                    // 2500 deletes the file and resets the button, while 3000 keeps the file and
                    // enables playback.
                    if (time < 3000) {
                        mRadioRecorder.deleteRecordFile();
                        ToastUtil.shortToast(getContext(), getString(R.string.record_time2short));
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
                // Reaching the recorder's maximum duration stops the recording like a manual stop;
                // every other info code is ignored.
                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                    ToastUtil.shortToast(getContext(), "录音时间超过30秒");
                    recordStop();
                    break;
            }
        }
    };

}
