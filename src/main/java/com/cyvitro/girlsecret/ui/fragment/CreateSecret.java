/*
 * Lets a user write a post with a title, body text, an optional "#topic#" prefix, vote options,
 * pictures, a city and an anonymity choice, then publishes it. publishSecret validates the fields.
 * It then uploads the pictures one at a time through imgRequestCallBack, and the last upload posts
 * IMG_UPLOADED to the handler. handleContentWithoutImg then gathers the vote options, may ask
 * about picture numbering, and calls sendContentToServer, whose reply arrives in
 * onResponseSucceed, onResponseError or onError. The picked pictures live in the static Bimp
 * lists, which are shared with the picture activities and cleared in onDestroy. isCreating blocks
 * a second publish while one is running, and unpublished text is saved to and restored from the
 * Pref store "subjectTemp".
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.example.testpic.Bimp;
import com.example.testpic.FileUtils;
import com.example.testpic.PhotoActivity;
import com.example.testpic.TestPicActivity;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.lidroid.xutils.exception.HttpException;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.yixia.camera.util.StringUtils;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.adapter.ImgGVAdapterForCreatSubject;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.Image;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.net.request.ApiRequest;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseRequestCallBack;
import com.cyvitro.girlsecret.net.request.DummyListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.activity.MainActivity;
import com.cyvitro.girlsecret.ui.dialog.PromptDialog;
import com.cyvitro.girlsecret.ui.reuse.ReusingActivity;
import com.cyvitro.girlsecret.ui.widget.ObservableScrollView;
import com.cyvitro.girlsecret.ui.widget.ScrollViewListener;
import com.cyvitro.girlsecret.ui.widget.emojicon.EmojiconEditText;
import com.cyvitro.girlsecret.ui.widget.emojicon.EmojiconsFragment;
import com.cyvitro.girlsecret.utils.BaiduMapUtils;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.GsonUtil;
import com.cyvitro.girlsecret.utils.InputUtils;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * create a subject (write secret)
 */
@SuppressLint({"HandlerLeak", "SimpleDateFormat"})
public class CreateSecret extends BaseFragment implements BDLocationListener,
        ScrollViewListener {

    // Container of the emoji panel; it is hidden when either text field is tapped or gains focus,
    // and toggled by the emoji button.
    private View emojiLayout;

    // Letters that label vote options by their index; addVote refuses new options once
    // currentOption reaches 12, so only the first twelve letters are handed out there.
    public static char[] markNums = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
            'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T'};

    // Request code for the camera intent started in photo(); its result appends path to Bimp.drr.
    private static final int TAKE_PICTURE = 0x6e;

    // Request code for the topic picker, started from onCreateView and from the add_label button;
    // its result goes to addTopicSug.
    private static final int SELECT_TOPIC = 3;

    // Created lazily in mapLocation; its locationClient is stopped after a city is received and
    // again in onDestroy.
    private BaiduMapUtils baiduMapUtils;

    // Shared formatter with a four-digit year, two-digit month and two-digit day separated by
    // dots.
    public static SimpleDateFormat formatter = new SimpleDateFormat(
            "yyyy.MM.dd");

    // Body field; while a topic is set, its text begins with the colored "#topic#" prefix, which
    // sendContentToServer cuts off before sending.
    private EmojiconEditText etContent;

    // subject topics
    private String mTopic;

    // is ues has added a topic
    private boolean isHasTopic = false;

    // is content creating now
    private boolean isCreating = false;

    // whether the vote images are numbered
    private boolean isHasNumber = false;

    // is user be anonymous
    private boolean isAnonymous = false;

    // True once every picture in uploadedDrr has a sign in mImages; publishSecret clears it when
    // the picked pictures change, so they are uploaded again.
    private boolean isUploadedImg = false;

    // Shows the city, or the text "未开启" that locationHandle compares against to decide whether to
    // locate again or offer hiding.
    private TextView tvLocation;

    // Icon swapped between the selected and unselected location drawables as a city is found or
    // hidden.
    private ImageView ivLocation;

    // File path of the camera photo, set in photo() before the camera starts and read when
    // TAKE_PICTURE returns.
    private String path;

    // Holds one row per vote option; each row carries an et_cast_content field and an iv_delete
    // view tagged with the row's index.
    private LinearLayout linOptions;

    // Vote texts in row order, rebuilt on every publish by handleContentWithoutImg and sent as the
    // answers JSON; stays null until an option with text is found.
    private List<String> voteStrList;

    // Main-thread message handler that dispatches on msg.arg1 rather than msg.what: IMG_UPLOADED
    // comes from the upload callback, and HIDE_KEYBOARD comes one second after setNotHideKeyboard.
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.arg1) {

                case IMG_UPLOADED:
                    // Every picture now has a sign, so publishing continues with the vote-option
                    // stage.
                    handleContentWithoutImg();
                    break;
                case HIDE_KEYBOARD:
                    // The one-second window has ended, so the next scroll may start a new one.
                    isHideKeyboard = true;
                    break;
                default:
                    break;
            }
        }
    };

    // Reports scrolling to onScrollChanged through ScrollViewListener.
    private ObservableScrollView scrollView;

    private View ivAnonymous;

    private EmojiconEditText etTitle;

    // The message codes are 10 and 11, distinct so the switch can tell them apart; the char
    // constant widens to int in its case label.
    private final int IMG_UPLOADED = 0x0a;

    private final char HIDE_KEYBOARD = 11;

    // JPEG paths built in publishSecret from the names in Bimp.drr under FileUtils.SDPATH,
    // uploaded in order at index currentImgNum.
    private List<String> imageFilePaths;
    private List<String> uploadedDrr; // Bimp.drr as it was when mImages was uploaded

    // One watcher instance is kept so addTopicSug can remove it before changing the text and add
    // it back afterwards, without registering it twice.
    private MyTextWatcher mTextWatcher;

    // One Image per uploaded file, holding the server's sign and the upload index in iindex; set
    // to null on an upload error or when the picked pictures change.
    private ArrayList<Image> mImages;

    // Read only by onScrollChanged: while it is true a scroll calls setNotHideKeyboard, which sets
    // it false for one second, so scrolling starts at most one delayed message per second.
    private boolean isHideKeyboard = true;
    // Zero means no position: onReceiveLocation skips the server update on zero, and hiding the
    // location sets both back to zero.
    private double latitude = 0;
    private double longitude = 0;

    // Sent as cityName; it is empty until a city is received and again after the user hides the
    // location.
    private String city = "";
    private View linLocation;

    // Index for the next option row, raised by addOptionItem, lowered after a single row is
    // deleted and set to 0 when all rows are removed; it picks both the tag and the letter.
    private int currentOption = 0;
    // Index of the file now uploading, also stored as each Image's iindex; it goes back to 0 after
    // the last upload or on an error.
    private int currentImgNum = 0;
    // Shows the picked pictures; tapping one opens PhotoActivity with request code 220.
    private GridView iamgeGridview;

    // Built with the numbering flag as it is at creation; later flag changes are shown through
    // update().
    private ImgGVAdapterForCreatSubject imageGVAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // getBoolean gives false when the key is absent; getArguments() is used without a null
        // check, so the fragment must be given arguments.
        Boolean isCreateTopic = false;
        isCreateTopic = getArguments().getBoolean("isCreateTopic");
        if (isCreateTopic) {
            // When the caller asks for a topic post, the topic picker opens at once and its result
            // arrives in onActivityResult.
            startFragmentForResult(SelectTopic.class, SELECT_TOPIC);
        }

        View view = inflater.inflate(R.layout.create_secret, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The order matters: views are found first, then initViewData uses them and builds the
        // grid adapter, and only then are the listeners attached.
        super.onViewCreated(view, savedInstanceState);
        findView(view);
        initViewData();
        setListener(view);
    }

    @Override
    public void onResume() {
        // The gallery picker is started as a plain activity with no result, so refreshing here is
        // how its pictures appear on return; the adapter already exists because onViewCreated runs
        // before onResume.
        imageGVAdapter.update();
        super.onResume();
    }

    private void findView(View view) {
        etContent = (EmojiconEditText) view.findViewById(R.id.et_content);
        etTitle = (EmojiconEditText) view.findViewById(R.id.et_title);
        linOptions = (LinearLayout) view.findViewById(R.id.lin_options);
        scrollView = (ObservableScrollView) view.findViewById(R.id.scrollView);
        ivAnonymous = view.findViewById(R.id.iv_anonymous);
        linLocation = view.findViewById(R.id.lin_location);
        // The label is looked up inside the location row, not in the whole view.
        tvLocation = (TextView) linLocation.findViewById(R.id.tv_location);
        ivLocation = (ImageView) view.findViewById(R.id.iv_location);
        emojiLayout = view.findViewById(R.id.emojicons);
        iamgeGridview = (GridView) view.findViewById(R.id.noScrollgridview);
    }

    private void initViewData() {
        // Asks for a location fix at once; the result arrives in onReceiveLocation.
        mapLocation();
        setTitleName("写心事");
        setTitleRightName(ResUtil.getString(R.string.publish));
        setEmojiconFragment(false);

        //restore the previous saved content
        restoreSavedContent();

        // Topic preset by the caller; it is applied after restoreSavedContent, so the colored
        // prefix that addTopicSug places goes in front of the restored content.
        String topicName = getArguments().getString("topicName");
        if (!StringUtils.isEmpty(topicName)) {
            addTopicSug(topicName);
        }

        // A selector of color 0 is fully transparent, so tapped grid cells show no highlight.
        iamgeGridview.setSelector(new ColorDrawable(0));
        // isHasNumber is still false here, so the grid starts without numbers.
        imageGVAdapter = new ImgGVAdapterForCreatSubject(getContext(), isHasNumber);
        iamgeGridview.setAdapter(imageGVAdapter);
    }

    private void setListener(View view) {
        // Most taps go to this fragment's onClick, which picks the action by view id.
        view.findViewById(R.id.iv_keyboard).setOnClickListener(this);
        view.findViewById(R.id.iv_camera).setOnClickListener(this);
        view.findViewById(R.id.iv_select_img).setOnClickListener(this);
        view.findViewById(R.id.add_label).setOnClickListener(this);
        view.findViewById(R.id.tv_add_option).setOnClickListener(this);
        view.findViewById(R.id.iv_emoji).setOnClickListener(this);
        scrollView.setScrollViewListener(this);
        ivAnonymous.setOnClickListener(this);
        linLocation.setOnClickListener(this);
        // These focus listeners close the emoji panel and point the host activity's emoji input at
        // the focused field.
        etContent.setOnFocusChangeListener(new EmojiFocusChangeListener(etContent));
        etTitle.setOnFocusChangeListener(new EmojiFocusChangeListener(etTitle));
        etContent.setOnClickListener(this);
        etTitle.setOnClickListener(this);
        etContent.setOnSelectionListener(new EmojiconEditText.onSelectionChangeListener() {
            @Override
            public void onSelectionChange(int pos) {
                // Positions inside the "#topic#" prefix are moved to just past it; with
                // topic "abc" the text begins "#abc#", and a tap at 2 jumps to 5.
                if (isHasTopic && pos < mTopic.length() + 2) {
                    // Math.min keeps the cursor in range when the text is shorter than the prefix
                    // would be.
                    etContent.setSelection(Math.min(mTopic.length() + 2, etContent.length()));
                }
            }
        });

        iamgeGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    final int arg2, long arg3) {
                // Opens the picture preview at the tapped position with the current numbering
                // flag; its result comes back under request code 220.
                Intent intent = new Intent(getContext(), PhotoActivity.class);
                intent.putExtra("ID", arg2);
                intent.putExtra("isNum", isHasNumber);
                startActivityForResult(intent, 220);
            }
        });
    }

    /**
     * setting customized input box (emoji)
     */
    private void setEmojiconFragment(boolean useSystemDefault) {
        // Replaces whatever sits in the emojicons container, using the activity's fragment manager
        // rather than a child manager.
        getActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.emojicons,
                        EmojiconsFragment.newInstance(useSystemDefault))
                .commit();
    }

    /**
     * restore from saved data if exists（if exit without publishing）
     */
    private void restoreSavedContent() {
        // The "subjectTemp" store holds the unpublished text; an empty default means nothing was
        // saved.
        String title = Pref.get("subjectTemp").getString("title", "");
        String content = Pref.get("subjectTemp").getString("content", "");
        // Only non-empty values are written, so an empty draft leaves the fields as laid out.
        if (!TextUtils.isEmpty(title)) {
            etTitle.setText(title);
        }
        if (!TextUtils.isEmpty(content)) {
            etContent.setText(content);
        }
    }

    @Override
    public boolean isLoadingShow() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, while super is called for every result.
        if (resultCode == getActivity().RESULT_OK)
            switch (requestCode) {
                case TAKE_PICTURE:
                    // A camera photo is added only while fewer than 13 paths are stored;
                    // getImgFromCamera already required fewer than 12 bitmaps before the camera
                    // opened.
                    if (Bimp.drr.size() < 13) {
                        Bimp.drr.add(path);
                    }
                    break;
                case 220:
                    // The preview reports isCancel; numbering is switched on unless it was
                    // cancelled, so isCancel false gives isHasNumber true. The result must carry
                    // an Intent, since data is read without a check.
                    boolean isCancel = data.getBooleanExtra("isCancel", false);
                    isHasNumber = !isCancel;
                    imageGVAdapter.update();
                    break;
                case SELECT_TOPIC:// 选择话题
                    // The chosen topic name comes under TOPIC_KEY; addTopicSug ignores an empty
                    // one.
                    String stringExtra = data.getStringExtra("TOPIC_KEY");
                    addTopicSug(stringExtra);
                    break;
            }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.et_content:
            case R.id.et_title:
                // Tapping a text field closes the emoji panel so the soft keyboard can take its
                // place.
                emojiLayout.setVisibility(View.GONE);
                break;

            case R.id.iv_ext:
            case R.id.tv_ext:
                // isCreating stays true from the start of a publish until it succeeds or fails, so
                // a second tap on the publish button does nothing meanwhile.
                if (!isCreating) {
                    //发布
                    publishSecret();
                }
                break;

            case R.id.iv_back:
                onExit();
                break;

            case R.id.iv_delete:
                // Asks before deleting; the tapped delete view v carries the option's index as its
                // tag.
                DialogUtils.showPromptDialog(getActivity(), R.string.remind_vote_del, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteVoteItem(v);
                    }
                });
                break;

            case R.id.add_label:// 添加话题
                InputUtils.TimerHideKeyboard(etContent);
                startFragmentForResult(SelectTopic.class, SELECT_TOPIC);
                break;

            case R.id.tv_add_option:
                addVote();
                break;

            case R.id.iv_select_img:
                getImgFromLocal();
                break;

            case R.id.iv_camera:
                getImgFromCamera();
                break;

            case R.id.iv_emoji:
                // Shows or hides the emoji panel; when it is shown, the soft keyboard is hidden so
                // the two do not overlap.
                if (emojiLayout.isShown()) {
                    emojiLayout.setVisibility(View.GONE);
                } else {
                    emojiLayout.setVisibility(View.VISIBLE);
                    InputUtils.HideKeyboard(etContent);
                }
                break;

            case R.id.iv_keyboard:
                setNotHideKeyboard();
                InputUtils.TimerHideKeyboard(etContent);
                break;

            case R.id.iv_anonymous:
                handleAnonymous(v);
                break;

            case R.id.lin_location:
                locationHandle(v);
                break;

            default:
                break;
        }

    }

    @Override
    public void onReceiveLocation(BDLocation location) {

        //View Location
        if (location != null) {
            // Without a city the client is stopped and the label keeps its text.
            if (location.getCity() == null) {
                baiduMapUtils.locationClient.stop();
            } else {
                // A fix with a city updates the label and icon, stores the coordinates and then
                // stops the client, so each request brings one update.
                city = location.getCity();
                tvLocation.setText(city);
                if (ivLocation != null) {
                    ivLocation
                            .setImageResource(R.drawable.create_subject_location_select);
                }
                //update my position
                longitude = location.getLongitude();
                latitude = location.getLatitude();
                // Zero or Double.MIN_VALUE coordinates, or a user id of 0 or less, skip the server
                // update; the position is stored locally either way.
                if (longitude != 0 && latitude != 0 &&
                        longitude != Double.MIN_VALUE && latitude != Double.MIN_VALUE &&
                        UserManager.getUserId() > 0) {
                    // The position update goes to a DummyListener instead of this fragment's
                    // callbacks, so its reply does not touch the publish state.
                    BaseApi.requestApi(ParamBuild.create()
                            .add("cmd", "UserQQ.updatePosition")
                            .add("ownerUserId", UserManager.getUserId())
                            .add("longtitude", longitude)
                            .add("latitude", latitude), new DummyListener());
                }
                if (baiduMapUtils.locationClient != null)
                    baiduMapUtils.locationClient.stop();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The Bimp lists and count are static and shared with the picture activities, so they are
        // emptied here to let the next compose start blank; baiduMapUtils exists here because
        // initViewData created it.
        baiduMapUtils.locationClient.stop();
        Bimp.bmp.clear();
        Bimp.drr.clear();
        Bimp.max = 0;
        FileUtils.deleteDir();
        super.onDestroy();
    }

    @Override
    public boolean interceptOnBackPressed() {
        // Returns true when onExit showed the save prompt, and false when there was nothing to
        // save.
        return onExit();
    }

    /**
     * if exit then save the data for publish next time
     *
     * @return true if a save prompt is shown, else false.
     */
    private boolean onExit() {

        // The prompt appears when either field has text, except when the title is empty and the
        // body ends with the topic marker. With topic "abc", an empty title and the body "#abc#",
        // it returns false and shows nothing. When mTopic is null the marker is "#null#".
        boolean result = false;
        if ((!TextUtils.isEmpty(etContent.getText()) || !TextUtils.isEmpty(etTitle
                .getText()))
                && !(TextUtils.isEmpty(etTitle.getText()) && etContent.getText()
                .toString().endsWith("#" + mTopic + "#"))) {
            // The first listener saves both fields to the draft store and finishes; the second
            // calls the activity's back handling, blanks the draft and finishes.
            DialogUtils.showPromptDialog(getMActivity(), ResUtil.getString(R.string.content_secret_save), "保存", "退出", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Pref.get("subjectTemp").put("title",
                            etTitle.getText().toString());
                    Pref.get("subjectTemp").put("content",
                            etContent.getText().toString());
                    finish();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();

                    Pref.get("subjectTemp").put("title", "");
                    Pref.get("subjectTemp").put("content", "");
                    finish();
                }
            });
            result = true;
        }
        return result;
    }


    /**
     * publish a content after validate
     */
    private void publishSecret() {
        // A user who is not logged in is sent to log in, and a successful login calls
        // publishSecret again; a failed login does nothing.
        if (!isLogin()) {
            toLogin(new UserManager.LoginCallback() {
                @Override
                public void onLoginSuccess(UserInfo userInfo) {
                    publishSecret();
                }

                @Override
                public void onLoginFailed(int errCode, String errMsg) {

                }
            });
        } else {
            // Set before validation and cleared in every failing branch, so it stays true only
            // while an upload or request is running.
            isCreating = true;
            String titleStr = etTitle.getText().toString();
            String contentStr = etContent.getText().toString();
            // The length limits count the "#topic#" prefix too: with topic "abc", the five
            // characters "#abc#" plus eleven more make 16, which passes the body check.
            if (TextUtils.isEmpty(contentStr) || TextUtils.isEmpty(titleStr)) {
                ToastUtil.shortToast(getContext(), "标题和内容不能为空");
                isCreating = false;
            } else if (titleStr.trim().length() < 2) {
                ToastUtil.shortToast(getContext(), R.string.title_need_more);
                isCreating = false;
            } else if (contentStr.trim().length() < 16) {
                ToastUtil.shortToast(getContext(), R.string.content_need_more);
                isCreating = false;
            } else {
                showLoading();
                // Compares the current pictures with the snapshot from the last upload; any
                // difference, and the first publish when the snapshot is still null, throws away
                // old signs and takes a new snapshot.
                if (!Bimp.drr.equals(uploadedDrr)) {
                    isUploadedImg = false;
                    mImages = null;
                    uploadedDrr = new ArrayList<String>(Bimp.drr);
                }
                // Uploads only when bitmaps exist and no upload for this snapshot has finished;
                // otherwise it goes straight to the option stage, reusing mImages from an earlier
                // upload.
                if (Bimp.bmp.size() != 0 && !isUploadedImg) {
                    imageFilePaths = new ArrayList<String>();
                    String fileName = "";
                    for (int i = 0; i < Bimp.drr.size(); i++) {
                        // Keeps the text between the last "/" and the last ".":
                        // "/x/myimage/123.jpg" becomes "123" and then SDPATH + "123.JPEG". Each
                        // path needs a "." after its last "/", or substring throws.
                        fileName = Bimp.drr.get(i).substring(Bimp.drr.get(i).lastIndexOf("/") + 1, Bimp.drr.get(i).lastIndexOf("."));
                        imageFilePaths.add(FileUtils.SDPATH + fileName + ".JPEG");
                    }

                    // Starts the upload chain with the first file; imgRequestCallBack uploads each
                    // following file after the previous one succeeds.
                    BaseApi.upImage(imageFilePaths.get(0), imgRequestCallBack);
                } else {
                    handleContentWithoutImg();
                }
            }
        }
    }

    private void handleContentWithoutImg() {
        // Runs straight from publishSecret and, after uploads, from the handler; with no option
        // rows it sends the post as it is.
        if (linOptions.getChildCount() > 0) {
            if (voteStrList != null) {
                voteStrList.clear();
            }

            // Reads every row in order; the first empty option stops the whole publish.
            for (int i = 0; i < linOptions.getChildCount(); i++) {
                EditText etCastContent = (EditText) linOptions.getChildAt(i)
                        .findViewById(R.id.et_cast_content);
                if (!TextUtils.isEmpty(etCastContent.getText())) {
                    if (voteStrList == null) {
                        voteStrList = new ArrayList<String>();
                    }
                    voteStrList.add(etCastContent.getText().toString());
                } else {
                    // An empty option stops publishing and names it by its letter; isCreating
                    // is reset and the loading view hidden so publishing can be retried.
                    int pos = (Integer) linOptions.getChildAt(i)
                            .findViewById(R.id.iv_delete).getTag();
                    ToastUtil.shortToast(getContext(), "您的投票选项:"
                            + markNums[pos] + "没有内容");
                    isCreating = false;
                    hideLoading();
                    return;
                }
            }

            // For example, 3 pictures and 3 options with numbering on send at once, while 3
            // pictures and 2 options with numbering on open the prompt.
            boolean isImgNumEqualsVotesNum = (Bimp.bmp.size() == linOptions
                    .getChildCount());
            // Sends right away when numbering is on and counts match, or numbering is off and
            // counts differ; the other two cases ask the user.
            if ((isHasNumber && isImgNumEqualsVotesNum)
                    || (!isHasNumber && !isImgNumEqualsVotesNum)
                    ) {
                // This direct send passes an empty tagName, whereas the dialog path and the
                // no-option path pass "最新".
                sendContentToServer(etContent.getText().toString(),
                        etTitle.getText().toString(),
                        "", "");
            } else {
                String remindStr = "";
                if (isHasNumber) {
                    remindStr = "亲爱的,您添加的投票图片数量和选项数量不一致，是否添加上";
                } else {
                    remindStr = "亲爱的,您添加的投票图片是否需要加上编号?";
                }
                // The button labels follow the flag: with numbering on, the second button cancels
                // numbering, and with it off, it adds numbering.
                String confirmStr = isHasNumber ? "取消编号" : "加上编号";
                String negativeStr = "继续发布";
                DialogUtils.showPromptDialog(getMActivity(), remindStr, negativeStr,
                        confirmStr, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // This button sends with the current numbering choice.
                                sendContentToServer(
                                        etContent.getText().toString(),
                                        etTitle.getText().toString(),
                                        "最新", "");
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // This button switches numbering as its label says and refreshes
                                // the grid; she publishes again.
                                isHasNumber = !isHasNumber;
                                imageGVAdapter.update();
                                isCreating = false;
                                hideLoading();
                            }
                        });
            }
        } else {
            // No vote options, so there is no count check and no prompt.
            sendContentToServer(etContent.getText().toString(),
                    etTitle.getText().toString(),
                    "最新", "");
        }
    }

    // Uploads the files one after another: each success reads "sign" from the reply, records it
    // with the current index, and either starts the next upload or tells the handler that all are
    // done.
    private BaseRequestCallBack imgRequestCallBack = new BaseRequestCallBack() {
        @Override
        public void onResponseSucceed(ApiResponse data) {
            JsonElement jsonSign = data.getRes().getAsJsonObject().get("sign");
            Image image = new Image();
            image.sign = jsonSign.getAsString();
            image.iindex = currentImgNum;

            if (mImages == null) {
                mImages = new ArrayList<Image>();
            }
            // With 3 files the list grows 1, 2, 3; the first two successes raise currentImgNum and
            // upload indexes 1 and 2, and the third matches the size and ends the chain.
            mImages.add(image);

            if (imageFilePaths.size() == mImages.size()) {
                // The loading view is hidden here even though the final post request still
                // follows.
                hideLoading();

                // Goes through the handler's queue instead of calling the option stage directly;
                // the message is matched by arg1.
                Message msg = Message.obtain();
                msg.arg1 = IMG_UPLOADED;
                handler.sendMessage(msg);

                isUploadedImg = true;

                currentImgNum = 0;
            } else {
                currentImgNum++;
                BaseApi.upImage(imageFilePaths.get(currentImgNum), imgRequestCallBack);
            }
        }

        @Override
        protected void onResponseError(ApiResponse res) {
            // A refused or failed upload ends this publish; the next one uploads every picture
            // again.
            mImages = null;
            currentImgNum = 0;
            isCreating = false;
            hideLoading();
            ToastUtil.shortToast(getContext(), R.string.publish_failed);
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            // A network failure goes through the same cleanup as a refused upload; the null reply
            // is not read there.
            onResponseError(null);
        }
    };

    /**
     * push content to server
     */
    public void sendContentToServer(String content, String title,
                                    String tagName, String cityNum) {

        char anthor;
        // Anonymity is sent as 'Y' or 'N'.
        anthor = isAnonymous ? 'Y' : 'N';
        String answersJson = "";
        String imageJson = "";

        if (voteStrList != null) {
            answersJson = GsonUtil.toJson(voteStrList);
        }


        // Without numbering, Gson skips every field whose name starts with "i", which includes
        // iindex, so only the unnumbered data is sent; with numbering, GsonUtil serializes the
        // list.
        if (mImages != null && mImages.size() > 0) {
            if (!isHasNumber) {
                ExclusionStrategy myExclusionStrategy = new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes fa) {
                        return fa.getName().startsWith("i");
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                };

                Gson gson = new GsonBuilder().setExclusionStrategies(myExclusionStrategy).create();
                imageJson = gson.toJson(mImages);
            } else {
                imageJson = GsonUtil.toJson(mImages);
            }
        }

        char auth = 'P';
        ParamBuild paramBuild = ParamBuild.create();
        // The title is read from etTitle directly.
        paramBuild.add("ownerUserId", UserManager.getUserId())
                .add("title", etTitle.getText().toString())
                .add("images", imageJson)
                .add("auth", auth)
                .add("longtitude", longitude)
                .add("latitude", latitude)
                .add("cityName", city)
                .add("anonymous", anthor);
        // With a topic, the first mTopic.length()+2 characters are cut off and the topic goes
        // separately: "#abc#hello" becomes "hello" with topicName "abc".
        if (isHasTopic) {
            paramBuild.add("content",
                    content.subSequence(mTopic.length() + 2, content.length())
                            .toString()).add("topicName", mTopic);
        } else {
            paramBuild.add("content", etContent.getText().toString());
        }
        paramBuild.add("cmd", "Secret.addSecret")
                .add("tagName", tagName)
                .add("bottle", 'A')
                .add("answers", answersJson);
        // This fragment is the listener, so the reply lands in onResponseSucceed, onResponseError
        // or onError below.
        BaseApi.requestApi(paramBuild, this);
    }

    @Override
    public void onError(Request<ApiResponse> request, DescribableException error) {
        // A failed post clears the publish guard and hides loading so the user can try again.
        isCreating = false;
        hideLoading();
        ToastUtil.shortToast(getContext(), R.string.publish_failed);
        super.onError(request, error);
    }

    @Override
    protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
        isCreating = false;
        hideLoading();
        ToastUtil.shortToast(getContext(), R.string.publish_failed);

        super.onResponseError(request, data);
    }

    @Override
    protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
        ApiRequest apiRequest = (ApiRequest) request;
        // Success blanks the saved draft so the next compose starts empty.
        Pref.get("subjectTemp").put("title", "");
        Pref.get("subjectTemp").put("content", "");

        if (isHasTopic) {
            ToastUtil.shortToast(getContext(), R.string.topic_master);
        }
        hideLoading();

        isCreating = false;
        // The returned flag decides the success toast: it is shown only when no reward dialog
        // appeared.
        final boolean showDialog = DialogUtils.showGainRainOrGoldDialog(getMActivity(), data.getExtReward());
        // Ticks every 500 ms do nothing; only onFinish matters, moving on to the main page 2000 ms
        // after success.
        CountDownTimer timer = new CountDownTimer(2000, 500) {
            @Override
            public void onTick(long arg0) {

            }

            @Override
            public void onFinish() {
                sendPublishSucceedBroadcast(!showDialog);
            }
        };
        timer.start();
        super.onResponseSucceed(request, data);
    }

    /**
     * go back to the main page and notify that publishing succeeded
     */
    private void sendPublishSucceedBroadcast(boolean showToast) {

        // The timer can fire after the fragment has left its activity, so nothing is done without
        // one.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            // Opens the main page on tab 0 and then broadcasts "switchTag" with position 1 to
            // whoever listens for that action.
            intent.putExtra("TAB_TYPE", 0);

            startActivity(intent);
            Intent mIntent = new Intent("switchTag");
            mIntent.putExtra("pos", 1);
            getActivity().sendBroadcast(mIntent);

            if (showToast)
                ToastUtil.shortToast(getActivity(), R.string.publish_success);
        }

    }

    private void locationHandle(View v) {
        // "未开启" on the label means no location is shown, so a tap locates again; otherwise the
        // user is asked whether to hide it.
        if (tvLocation.getText().toString().equals("未开启")) {
            ToastUtil.shortToast(getContext(), "重新开始定位您的位置");
            mapLocation();
        } else {
            DialogUtils.showPromptDialog(getMActivity(), "是否隐藏您的位置", R.string.yes, R.string.no, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hiding clears the city, latitude and longitude, so none of them is sent.
                    tvLocation.setText("未开启");
                    // Hiding clears the city and sets the coordinates back to 0, which
                    // sendContentToServer then sends.
                    city = "";
                    latitude = 0;
                    longitude = 0;
                    ivLocation
                            .setImageResource(R.drawable.create_subject_location_unselect);
                }

            }, null);
        }
    }

    private void mapLocation() {
        // Created once with the application context and this fragment as listener; each call asks
        // for a new fix.
        if (baiduMapUtils == null) {
            baiduMapUtils = new BaiduMapUtils(SecretApplication.getInstance(), this);
        }
        baiduMapUtils.request();
    }

    private void addVote() {

        // No more than 12 options can be added; below that, each tap adds a row.
        if (currentOption >= 12) { // 只能添加12个投票
            ToastUtil.shortToast(getActivity(), "只能添加12个投票");
        } else {
            // When pictures are already picked, adding options switches numbering on and says so
            // with a toast.
            if (Bimp.bmp.size() != 0) {
                isHasNumber = true;
                ToastUtil.shortToast(getActivity(), R.string.add_number);
            }

            imageGVAdapter.update();
            // The first tap adds two rows, A and B, since a vote needs at least two choices.
            if (linOptions.getChildCount() == 0) {
                addOptionItem();
            }
            addOptionItem();
            // Posted so the scroll runs after this click handling ends, when the new rows are in
            // the layout.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                    setNotHideKeyboard();
                }
            });
        }
    }

    private void setNotHideKeyboard() {
        // The flag is false now and comes back true when the HIDE_KEYBOARD message arrives 1000 ms
        // later.
        isHideKeyboard = false;
        Message msg = Message.obtain();
        msg.arg1 = HIDE_KEYBOARD;
        handler.sendMessageDelayed(msg, 1000);
    }

    private void addOptionItem() {
        // Each row gets its letter from currentOption and the same number as its delete view's
        // tag, which deleteVoteItem and handleContentWithoutImg read back.
        View item = View.inflate(getContext(), R.layout.cast_item, null);
        TextView tv = (TextView) item.findViewById(R.id.tv_option);
        EmojiconEditText etCastContent = (EmojiconEditText) item.findViewById(R.id.et_cast_content);
        View ivDelete = item.findViewById(R.id.iv_delete);
        // The focus listener enlarges the letter and fades the delete view while the option is
        // edited.
        etCastContent.setOnFocusChangeListener(new OptionFocusChangeListener(tv, ivDelete, etCastContent));
        ivDelete.setOnClickListener(this);
        ivDelete.setTag(currentOption);
        tv.setText(markNums[currentOption] + "");
        linOptions.addView(item);
        currentOption++;
    }

    private void deleteVoteItem(View v) {
        // The delete view's grandparent is taken as the whole option row.
        final View lin = (View) v.getParent().getParent();
        // Slides the row left by its own width over 200 ms; fillAfter keeps it off screen until it
        // is removed.
        TranslateAnimation ta = new TranslateAnimation(0, -lin.getWidth(), 0, 0);
        ta.setDuration(200);
        ta.setFillAfter(true);
        lin.startAnimation(ta);
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                final int index = (Integer) v.getTag();

                // Deleting one of two options would leave a single choice, so both rows go, and
                // numbering and the index go back to their start.
                if (linOptions.getChildCount() == 2) {
                    linOptions.removeAllViews();
                    currentOption = 0;
                    isHasNumber = false;
                } else {
                    if (linOptions.getChildAt(index) != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Later rows move up one place and get new tags and letters:
                                // deleting B from A, B, C turns the old C into index 1 labeled B,
                                // and currentOption drops from 3 to 2.
                                linOptions.removeViewAt(index);
                                LogCat.i("current removed pos is : " + index);
                                for (int i = index; i < linOptions.getChildCount(); i++) {
                                    View childAt = linOptions.getChildAt(i);
                                    if (childAt != null) {
                                        childAt.findViewById(R.id.iv_delete)
                                                .setTag(i);

                                        TextView tvOption = (TextView) childAt.findViewById(R.id.tv_option);
                                        tvOption.setText(markNums[i] + "");
                                    } else {
                                        break;
                                    }
                                }
                                currentOption--;
                            }
                        });
                    }
                }

            }
        });


    }

    private void getImgFromCamera() {
        // When Constants.GIRL_CREATE_RIGHT is on, only users whose info reports isGirl may add
        // pictures.
        if (Constants.GIRL_CREATE_RIGHT && !UserManager.getUserInfo().isGirl()) {
            ToastUtil.shortToast(getContext(), R.string.image_just_for_girl);
        } else {
            // The camera opens only while fewer than 12 bitmaps are picked.
            if (Bimp.bmp.size() < 12) {
                photo();
            } else {
                ToastUtil.shortToast(getContext(), "亲爱的，只可以上传12张哦");
            }
        }
    }

    private void getImgFromLocal() {
        if (Constants.GIRL_CREATE_RIGHT && !UserManager.getUserInfo().isGirl()) {
            ToastUtil.shortToast(getContext(), R.string.image_just_for_girl);

        } else {
            // The limit here counts the signs in mImages, which is null before any upload.
            if (mImages != null && mImages.size() >= 12) {
                ToastUtil.shortToast(getContext(), "亲爱的，只可以上传12张哦");
            } else {
                // Started without a result; onResume refreshes the grid when the user comes back.
                Intent intent = new Intent(getContext(), TestPicActivity.class);
                getContext().startActivity(intent);

            }
        }
    }

    public void photo() {
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (android.os.Environment.getExternalStorageDirectory() == null) {
            ToastUtil.longToast(getActivity(), "未找到sd卡");
        } else {
            // The photo is named by the current time in milliseconds under the myimage folder;
            // path remembers it for the TAKE_PICTURE result.
            File file = new File(
                    Environment.getExternalStorageDirectory() + "/myimage/",
                    String.valueOf(System.currentTimeMillis()) + ".jpg");
            path = file.getPath();
            Uri imageUri = Uri.fromFile(file);
            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(openCameraIntent, TAKE_PICTURE);
        }

    }

    private void handleAnonymous(View v) {
        // The flag flips at once; turning it on asks for confirmation, where yes changes the icon
        // and no sets the flag back to false.
        isAnonymous = !isAnonymous;
        final ImageView iv = (ImageView) v;
        if (isAnonymous) {// 匿名
            PromptDialog dialog = DialogUtils.getPromptDialog(getMActivity(), R.string.secret_hide_nickname);
            if (dialog != null) {
                dialog.setPositiveBtn(R.string.yes, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        iv.setImageResource(R.drawable.create_subject_anonymous_focus);
                    }
                });

                dialog.setNegativeBtn(R.string.no, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        isAnonymous = false;
                    }
                });

                dialog.show();
            }
        } else {
            // Turning it off only restores the plain icon.
            iv.setImageResource(R.drawable.create_subject_anonymous);
        }
    }

    private void addTopicSug(String stringExtra) {
        // An empty name is ignored, so the current topic stays.
        if (!StringUtils.isEmpty(stringExtra)) {
            if (mTextWatcher == null) {
                mTextWatcher = new MyTextWatcher();
            }
            // The watcher is removed so the setText calls below do not trigger its prefix check.
            etContent.removeTextChangedListener(mTextWatcher);

            // String.replace removes every copy of the old "#topic#" marker before the new one is
            // added.
            if (!StringUtils.isEmpty(mTopic)) {
                etContent
                        .setText(etContent.getText().toString()
                                .replace("#" + mTopic + "#", ""));
            }
            isHasTopic = true;
            mTopic = stringExtra;
            // With body "hi" and topic "abc" this gives "#abc#hi"; characters 0 to 5 are colored
            // orange and the cursor goes to 7.
            String tmp = "#" + mTopic + "#" + etContent.getText();
            SpannableString ss = new SpannableString(tmp);

            // color the leading "#topic#" part
            ss.setSpan(
                    new ForegroundColorSpan(getContext().getResources().getColor(
                            R.color.orange_topic)), 0,
                    stringExtra.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            etContent.setText(ss);
            etContent.addTextChangedListener(mTextWatcher);
            etContent.setSelection(etContent.getText().length());
        }
    }

    // On focus, it starts the one-second keyboard window, closes the emoji panel and tells a
    // ReusingActivity host which field gets emoji input.
    class EmojiFocusChangeListener implements View.OnFocusChangeListener {

        private EmojiconEditText emojiconEditText;


        public EmojiFocusChangeListener(EmojiconEditText emojiconEditText) {
            this.emojiconEditText = emojiconEditText;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                setNotHideKeyboard();
                emojiLayout.setVisibility(View.GONE);
                if (getContext() instanceof ReusingActivity && emojiconEditText != null) {
                    ReusingActivity activity = (ReusingActivity) getContext();
                    activity.setEditEmoji(emojiconEditText);
                }
            }
        }
    }

    // Zooms the option letter to 1.3 times and fades its delete view out over 300 ms while the
    // option has focus, and reverses both when focus leaves.
    class OptionFocusChangeListener implements View.OnFocusChangeListener {

        private View mZoomView;
        private View mDeleteView;
        private EmojiconEditText emojiconEditText;

        public OptionFocusChangeListener(View view, View deleteView, EmojiconEditText emojiconEditText) {
            this.mZoomView = view;
            this.mDeleteView = deleteView;
            this.emojiconEditText = emojiconEditText;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            // Without a letter view the listener does nothing, so the emoji routing below also
            // depends on it.
            if (mZoomView != null) {
                if (hasFocus) {
                    setNotHideKeyboard();
                    // 放大
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(mZoomView, "scaleX", 1.0f, 1.3f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(mZoomView, "scaleY", 1.0f, 1.3f);
                    ObjectAnimator alpha = ObjectAnimator.ofFloat(mDeleteView, "alpha", 1.0f, 0.0f);

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(scaleX, scaleY, alpha);
                    animatorSet.setDuration(300);
                    animatorSet.start();

                    emojiLayout.setVisibility(View.GONE);
                    if (getContext() instanceof ReusingActivity && emojiconEditText != null) {
                        ReusingActivity activity = (ReusingActivity) getContext();
                        activity.setEditEmoji(emojiconEditText);
                    }
                } else {
                    // Losing focus shrinks the letter back and fades the delete view in again.
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(mZoomView, "scaleX", 1.3f, 1.0f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(mZoomView, "scaleY", 1.3f, 1.0f);
                    ObjectAnimator alpha = ObjectAnimator.ofFloat(mDeleteView, "alpha", 0.0f, 1.0f);

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(scaleX, scaleY, alpha);
                    animatorSet.setDuration(300);
                    animatorSet.start();
                }
            }
        }
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
                                int oldx, int oldy) {
        // Only a scroll while the flag is true starts a new one-second window.
        if (isHideKeyboard) {
            setNotHideKeyboard();
        }
    }

    // Watches the body while a topic is set and drops the topic as soon as an edit reaches into
    // its prefix.
    private class MyTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // With topic "abc" the prefix "#abc#" covers positions 0 to 4, so a cursor at 4 or
            // below means the edit touched it; the watcher then removes itself until addTopicSug
            // adds it back.
            if (etContent.getSelectionStart() <= mTopic.length() + 1) { // 防止用户点到第一行的话题部分
                etContent.removeTextChangedListener(this);
                setMyText();
            }
        }

        private void setMyText() {
            // The topic is dropped, but mTopic keeps its name, which onExit and addTopicSug still
            // use.
            isHasTopic = false;
            try {
                String etContentStr = etContent.getText().toString();
                // If only the marker is left, the body is emptied.
                if (etContentStr.equals(("#" + mTopic + "#"))) { // 删除补全的字
                    etContent.setText("");
                } else {
                    // Drops the first mTopic.length()+1 characters: deleting the closing "#" of
                    // "#abc#hi" leaves "#abchi", and this gives "hi".
                    etContent.setText(etContentStr.subSequence(mTopic.length() + 1,
                            etContentStr.toString().length()));
                }
            } catch (Exception e) {
                // A body shorter than the removed part makes subSequence throw; the error is
                // logged and the text stays as it is.
                LogCat.e("CreateSubject$setMyText", e.toString());
            }

        }
    }
}
