/*
 * Shows one diary entry at a time for the current user and lets them move between entries, pick a
 * day on a calendar dialog, write a new entry or change whether the entry is public. The first
 * load asks the server for the most recent diary, or for a given diary and its neighbours when a
 * diary id is passed in. Every diary load, whether from the first load, the previous and next
 * links or a calendar tap, ends in onResponseSucceed, which either shows the empty layout or fills
 * the page through fillData. The public switch sends its own modify request with a separate
 * listener, so its reply never reaches onResponseSucceed. Fields such as currentDiaryId, isAnth
 * and tvShow are set by fillData and read later by click handlers, so those handlers rely on a
 * diary having been shown first.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ajra.multiactiontextview.InputObject;
import com.ajra.multiactiontextview.MultiActionTextView;
import com.ajra.multiactiontextview.MultiActionTextviewClickListener;
import com.android.volley.Request;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.model.DiaryModel;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.dialog.PromptDialog;
import com.cyvitro.girlsecret.ui.widget.calendar.roomorama.caldroid.CaldroidFragment;
import com.cyvitro.girlsecret.ui.widget.calendar.roomorama.caldroid.CaldroidListener;
import com.cyvitro.girlsecret.ui.widget.calendar.roomorama.caldroid.CalendarHelper;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.GsonUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.StatisticsUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import hirondelle.date4j.DateTime;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DiaryPager extends BaseFragment {

    private View parent;

    private View linEmpty;

    private String diaryId;

    private Bundle state;

    private CaldroidFragment dialogCaldroidFragment;

    /**
     * Makes the calendar dialog open by itself on the first non-empty diary response only; later
     * loads leave it closed.
     */
    private boolean mIsFirst = true; //首次加载到日记时弹出日历

    /**
     * Id of the diary now on screen, set in fillData; the more link and the modify request both
     * use it, so it stays null until a diary has loaded.
     */
    private String currentDiaryId;

    /**
     * True when the diary on screen has auth "O"; set in fillData and flipped only after a modify
     * request succeeds.
     */
    private boolean isAnth;

    private TextView tvShow;

    /**
     * Maps the weather icon string sent with a diary to its drawable; a string not listed here
     * leaves the location label without an icon.
     */
    public static final Map<String, Integer> weatherIconMap = new HashMap<String, Integer>();
    static {
        weatherIconMap.put("cloudy", R.drawable.diary_i_cloudy);
        weatherIconMap.put("sunny", R.drawable.diary_i_sunny);
        weatherIconMap.put("overcast", R.drawable.diary_i_overcast);
        weatherIconMap.put("snow", R.drawable.diary_i_snow);
        weatherIconMap.put("thundershowers", R.drawable.diary_i_thundershowers);
        weatherIconMap.put("heavy-rain", R.drawable.diary_i_heavy_rain);
        weatherIconMap.put("rain", R.drawable.diary_i_rain);
        weatherIconMap.put("wind", R.drawable.diary_i_wind);
        weatherIconMap.put("sleet", R.drawable.diary_i_sleet);
        weatherIconMap.put("dust", R.drawable.diary_i_dust);
        weatherIconMap.put("fog", R.drawable.diary_i_fog);
        weatherIconMap.put("rain-snow", R.drawable.diary_i_rain_snow);
        weatherIconMap.put("heavy-snow", R.drawable.diary_i_heavy_snow);
        weatherIconMap.put("shower", R.drawable.diary_i_shower);
    }

    // datePicker的日历选择
    private String dialogTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here; a missing "diaryId" leaves diaryId null, which
        // makes onViewCreated ask for the recent diary instead.
        diaryId = getArguments().getString("diaryId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = inflater.inflate(R.layout.diary_pager, container, false);
        // Kept so showDialog can restore the calendar dialog's saved state after the fragment is
        // recreated.
        state = savedInstanceState;
        return parent;
    }

    @Override
    public void onStart() {
        // Backgrounds are set here and cleared in onStop, so the large drawables are only held
        // while the fragment is started.
        parent.setBackgroundResource(R.drawable.diary_page_bg);
        // linEmpty is only looked up in onResponseSucceed, so it is still null if the fragment
        // starts before the first reply.
        if (linEmpty != null) {
            linEmpty.setBackgroundResource(R.drawable.diary_no_data_bg);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        parent.setBackgroundResource(0);
        if (linEmpty != null) {
            linEmpty.setBackgroundResource(0);
        }
        System.gc();
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setRightImgRes(R.drawable.diary_add);
        setTitleName("最近日记");

        view.findViewById(R.id.rl_calendar).setOnClickListener(this);
        // Both requests name this fragment as listener, so their replies go to onResponseSucceed
        // or onError below.
        if (diaryId != null) {
            BaseApi.requestApi(
                    ParamBuild.create().add("cmd", "Diary.getPrevAndNext")
                            .add("ownerUserId", UserManager.getUserId())
                            .add("diaryId", diaryId)
                    , this);
        } else {
            BaseApi.requestApi(
                    ParamBuild.create().add("cmd", "Diary.getRecent")
                            .add("ownerUserId", UserManager.getUserId()),
                    this);
        }

        view.findViewById(R.id.tv_more).setOnClickListener(this);
    }

    @Override
    public boolean isLoadingShow() {
        // Returns false to ask the base class not to show its own loading indicator; this class
        // calls showLoading and hideLoading itself.
        return false;
    }

    @Override
    public void onClick(View v) {
        // One bundle is shared by the cases that need it; only the more case fills and sends it.
        Bundle bd = new Bundle();
        switch (v.getId()) {
            case R.id.iv_ext:
            case R.id.iv_create:
                // 今天已写过日记时提示，否则进入写日记
                String time = Pref.get("diary" + UserManager.getUserId()).getString("isTodayWrite", "");
                Date date = new Date();
                String today = CreateSubject.formatter.format(date).replace(".", "");
                // When today already has an entry, confirming the prompt opens the calendar
                // instead of the editor, so the user can pick another day.
                if (!TextUtils.isEmpty(time) && time.equals(today)) {
                    DialogUtils.showPromptDialog(getMActivity(), R.string.diary_had_wrote_tip2,
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    showDialog();
                                }
                            });
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isDiary", true);
                    startFragment(CreateSubject.class, bundle);
                }
                StatisticsUtil.onEvent(getActivity(), "diaryAddDiaryClick");
                break;
            case R.id.tv_more:
                // currentDiaryId is null until fillData has run, so this only opens a real diary
                // once one has loaded.
                bd.putString("subjectId", currentDiaryId);
                startFragment(SubjectDetail.class, bd);
                break;
            case R.id.rl_calendar:
                showDialog();
                break;
            case R.id.tv_show:
                String content;
                // The prompt text depends on the current state, and confirming it goes to
                // makeDiaryPublic, which flips that state.
                if(isAnth){
                    content = getString(R.string.content_unopen);
                }else{
                    content = getString(R.string.confirm_makeit_public);
                }
                PromptDialog dialog = DialogUtils.getPromptDialog(getMActivity(),
                        content, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                makeDiaryPublic();
                            }
                        });
                // getPromptDialog may return null, in which case the click does nothing.
                if (dialog != null) {
                    dialog.setPositiveBtn("是", null);
                    dialog.setNegativeBtn("否", null);
                    dialog.show();
                }
                break;
        }
        // Every click, handled above or not, is also passed to the base class after the switch.
        super.onClick(v);
    }

    @Override
    public void onError(Request<ApiResponse> request, DescribableException error) {
        super.onError(request, error);
    }

    @Override
    protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
        super.onResponseSucceed(request, data);
        // Looked up on every reply because onStart and onStop need it to swap the empty page
        // background.
        linEmpty = parent.findViewById(R.id.lin_empty);

        View LinDiary = parent.findViewById(R.id.lin_diary);
        // A JSON null result means there is no diary to show; the empty layout gets its create and
        // back buttons and any open calendar dialog is closed.
        if (data.res.isJsonNull()) {
            linEmpty.setVisibility(View.VISIBLE);
            linEmpty.setBackgroundResource(R.drawable.diary_no_data_bg);
            LinDiary.setVisibility(View.GONE);
            fillEmptry(linEmpty);
            if (dialogCaldroidFragment != null) {
                dialogCaldroidFragment.dismiss();
            }
        } else {
            if (mIsFirst) {
                showDialog();
                mIsFirst = false;
            }
            linEmpty.setVisibility(View.GONE);
            LinDiary.setVisibility(View.VISIBLE);
            fillData(data);
        }
        hideLoading();
    }

    private void fillEmptry(View linEmpty) {
        // Both buttons route back to onClick; iv_create opens the same today-check as the add
        // icon, and iv_back is left to the base class.
        linEmpty.findViewById(R.id.iv_create).setOnClickListener(this);
        linEmpty.findViewById(R.id.iv_back).setOnClickListener(this);
    }

    private void fillData(ApiResponse data) {
       // Reads "current", "previous" and "next" from the result object; a missing neighbour gives
       // a null previous or next, which hides that link further down.
       final DiaryModel diaryModel = GsonUtil.fromJson(data.res.getAsJsonObject().get("current"), DiaryModel.class);
        currentDiaryId = diaryModel.getDiaryId();
        diaryModel.setPrevious(GsonUtil.fromJson(data.res.getAsJsonObject().get("previous"), DiaryModel.DiaryData.class));
        diaryModel.setNext(GsonUtil.fromJson(data.res.getAsJsonObject().get("next"), DiaryModel.DiaryData.class));
        StringBuffer sb = new StringBuffer(diaryModel.getShowDate());
        // showDate is expected to hold at least eight digits; for example "20160305" becomes
        // "2016.0305" after the first insert and "2016.03.05" after the second.
        sb.insert(4, ".");
        sb.insert(7,".");
        TextView tvLocation = (TextView) parent.findViewById(R.id.tv_location);
        tvShow = (TextView) parent.findViewById(R.id.tv_show);
        tvShow.setOnClickListener(this);
        if (diaryModel.getAuth() != null && "O".equals(diaryModel.getAuth())) {
            // setCompoundDrawables draws nothing without bounds, so each drawable is given its
            // intrinsic minimum size first.
            Drawable img = this.getContext().getResources().getDrawable(R.drawable.diary_bullhorn_fouch);
            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
            tvShow.setCompoundDrawables(img,null, null, null);
            isAnth = true;
            tvShow.setText("公开");
            tvShow.setTextColor(ResUtil.getColor(R.color.tickle_me_pink));
        }else{
            Drawable img = this.getContext().getResources().getDrawable(R.drawable.diary_bullhorn);
            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
            tvShow.setCompoundDrawables(img,null, null, null);
            isAnth = false;
            tvShow.setText("非公开");
            tvShow.setTextColor(ResUtil.getColor(R.color.diary_open));
        }
        TextView tvSupplement = (TextView) parent.findViewById(R.id.tv_subject_supplement);

        // Element 0 of getAllContent is not shown here; the elements after it are listed as
        // supplements.
        if (diaryModel.getAllContent().length > 1) {
            tvSupplement.setText("");
            for (int i = 1; i < diaryModel.getAllContent().length; i++) {
                // With three or more elements each supplement is numbered and appended, for
                // example length 3 gives entries 1 and 2; with exactly two the single supplement
                // is shown unnumbered and replaces the text.
                if (diaryModel.getAllContent().length > 2) {
                    tvSupplement.setText(tvSupplement.getText() + "补充" + i + ": \n" + diaryModel.getAllContent()[i] + "\n");
                    tvSupplement.setVisibility(View.VISIBLE);
                } else {
                    tvSupplement.setText("补充" + ": \n" + diaryModel.getAllContent()[1] + "\n");
                    tvSupplement.setVisibility(View.VISIBLE);
                }
            }
            tvSupplement.setVisibility(View.VISIBLE);
        } else {
            tvSupplement.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(diaryModel.getCityName())) {
            // Only when a city name is present is the weather icon looked up; an empty or unknown
            // icon string leaves no icon on the label.
            tvLocation.setText(diaryModel.getCityName() + " . ");
            // 根据天气 填写天气图标
            if (!TextUtils.isEmpty(diaryModel.getWeatherIcon()) &&
                    null != weatherIconMap.get(diaryModel.getWeatherIcon())) {
                Drawable nav_up=getResources().getDrawable(weatherIconMap.get(
                        diaryModel.getWeatherIcon()));
                nav_up.setBounds(0,0,nav_up.getMinimumWidth(),nav_up.getMinimumHeight());
                tvLocation.setCompoundDrawables(null,null,nav_up,null);
            }
        }else{
            tvLocation.setText("未定位");
        }
        TextView title = (TextView) parent.findViewById(R.id.title);
        TextView content = (TextView) parent.findViewById(R.id.tv_content);
        TextView todayTime = (TextView) parent.findViewById(R.id.tv_time);
        TextView previous = (TextView) parent.findViewById(R.id.tv_previous);
        TextView next = (TextView) parent.findViewById(R.id.tv_next);
        if (diaryModel.getNext() == null) {
            next.setVisibility(View.INVISIBLE);
        } else {
            next.setVisibility(View.VISIBLE);
            // Drops the first four characters and puts a dot after the next two, so "20160306"
            // becomes "0306" and then "03.06".
            String nextText = diaryModel.getNext().showDate.subSequence(4, diaryModel.getNext().showDate.length()).toString();
            StringBuffer sbNext = new StringBuffer(nextText);
            next.setText(sbNext.insert(2, ".").toString());
            // The listener captures this diaryModel, so tapping loads the neighbour of the diary
            // shown when the listener was set; each fillData replaces it.
            next.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    requstDiary(UserManager.getUserInfo().getUserId(), diaryModel.getNext().diaryId);
                    showLoading();
                }
            });
        }

        if (diaryModel.getPrevious() == null) {
            previous.setVisibility(View.INVISIBLE);
        } else {
            previous.setVisibility(View.VISIBLE);
            String previousText = diaryModel.getPrevious().showDate.subSequence(4, diaryModel.getPrevious().showDate.length()).toString();
            StringBuffer sbPre = new StringBuffer(previousText);
            previous.setText(sbPre.insert(2, ".").toString());
            previous.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    requstDiary(UserManager.getUserId(), diaryModel.getPrevious().diaryId);
                }
            });
        }
        todayTime.setText(sb.toString());
        title.setText(diaryModel.getTitle());
        // 文字+话题
        content.setText(diaryModel.getContent());
        // Must come after setText on the content view, because addTopic reads that view's current
        // text and puts the topic before it.
        addTopic(content, diaryModel);

        if (diaryModel.getImages() != null && diaryModel.getImages().length > 0) {
            FillLayoutHelper.fillImageData(this, parent, diaryModel.getImages());
        } else {
            LinearLayout linImg = (LinearLayout) parent.findViewById(R.id.lin_img);
            LinearLayout linImg2 = (LinearLayout) parent.findViewById(R.id.lin_img2);
            LinearLayout linImg3 = (LinearLayout) parent.findViewById(R.id.lin_img3);
            linImg.removeAllViews();
            linImg2.removeAllViews();
            linImg3.removeAllViews();
        }
    }

    /**
     * Loads the diary with the given id together with its previous and next entries; the reply
     * comes back to onResponseSucceed like the first load.
     */
    private void requstDiary(int userId, String diaryId) {
        BaseApi.requestApi(
                ParamBuild.create().add("cmd", "Diary.getPrevAndNext")
                        .add("ownerUserId", userId)
                        .add("diaryId", diaryId)
                , this);
        showLoading();
    }

    private void showDialog() {
        dialogTag = "CALDROID_DIALOG_FRAGMENT";
        // A new calendar fragment is built on every call, and dialogCaldroidFragment always points
        // at the latest one, which onResponseSucceed and onSaveInstanceState use.
        dialogCaldroidFragment = new CaldroidFragment();
        if (state != null) {
            // Reads back the state stored under the key that onSaveInstanceState writes; the diary
            // flag is only added when the restored fragment has no arguments at all.
            dialogCaldroidFragment.restoreDialogStatesFromKey(
                    getChildFragmentManager(), state,
                    "DIALOG_CALDROID_SAVED_STATE", dialogTag);
            Bundle args = dialogCaldroidFragment.getArguments();
            if (args == null) {
                args = new Bundle();
                args.putBoolean("is_from_diary_pager", true);
                dialogCaldroidFragment.setArguments(args);
            }
        } else {
            // Setup arguments
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_from_diary_pager", true);
            dialogCaldroidFragment.setArguments(bundle);
        }
        dialogCaldroidFragment.setCaldroidListener(new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {
                // A day that has a diary carries its id as a view tag; tapping such a day loads
                // that diary instead of opening the editor.
                String diaryId = (String) view.getTag(R.id.diary_calendar_id);
                if (diaryId != null) {
                    requstDiary(UserManager.getUserId(), diaryId);
                } else {
                    DateTime convertDateToDateTime = CalendarHelper.convertDateToDateTime(new Date());
                    Date today = CalendarHelper.convertDateTimeToDate(convertDateToDateTime);
                    // today comes from converting the current time to DateTime and back; a day
                    // before it or equal to it opens the editor for that date, and a later day
                    // only shows a toast.
                    if (date.before(today) || today.equals(date)) {
                        Bundle bd = new Bundle();
                        bd.putSerializable("Date", date);
                        bd.putBoolean("isDiary", true);
                        startFragment(CreateSubject.class, bd);
                    } else {
                        ToastUtil.shortToast(getContext(), R.string.diary_future_ban);
                    }
                }
                // The dialog closes after every tap, whichever branch ran.
                dialogCaldroidFragment.dismiss();
            }

            @Override
            public void onLongClickDate(Date date, View view) {
                super.onLongClickDate(date, view);
            }

        });
        try {
            // Any exception from showing the dialog is printed and dropped, so the page stays as
            // it was without a calendar.
            dialogCaldroidFragment.show(getChildFragmentManager(), dialogTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (dialogCaldroidFragment != null) {
            // Written under the same key that showDialog restores from when the fragment is
            // recreated.
            dialogCaldroidFragment.saveStatesToKey(outState,
                    "DIALOG_CALDROID_SAVED_STATE");
        }
    }

    private void addTopic(TextView textView, final DiaryModel diaryModel) {
        String topicName = diaryModel.getTopicName();
        if (!TextUtils.isEmpty(topicName)) {
            // For topic "abc" the prefix is "#abc#", so the clickable span runs from 0 to 5, just
            // ahead of the diary text.
            final String mTopicName = "#" + topicName + "#";
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            stringBuilder.append(mTopicName + textView.getText().toString());
            int startSpan = 0;
            int endSpan = mTopicName.length();
            InputObject nameClick = new InputObject();
            nameClick.setStartSpan(startSpan);
            nameClick.setEndSpan(endSpan);
            nameClick.setStringBuilder(stringBuilder);
            nameClick.setMultiActionTextviewClickListener(new MultiActionTextviewClickListener() {
                @Override
                public void onTextClick(InputObject arg0) {
                    //处理话题点击事件
                    Bundle bd = new Bundle();

                    // 传话题id和名称
                    bd.putString("topicId", diaryModel.getTopicId());
                    bd.putString("topicName", diaryModel.getTopicName());
                    startFragment(TopicTheme.class, bd);
                }
            });
            // Operation type 1 is passed to the library as given, and the topic click opens
            // TopicTheme with the topic id and name.
            nameClick.setOperationType(1);
            MultiActionTextView.addActionOnTextViewWithoutLink(nameClick);
            MultiActionTextView.setSpannableText(textView, stringBuilder, getContext().getResources().getColor(R.color.orange_topic));
        }
    }

    private void makeDiaryPublic() {
        // The label and icon are switched at once from the current isAnth value, before the server
        // answers; isAnth itself only changes once the request succeeds.
        if(!isAnth){
            Drawable img = this.getContext().getResources().getDrawable(R.drawable.diary_bullhorn_fouch);
            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
            tvShow.setCompoundDrawables(img,null, null, null);
            tvShow.setText("公开");
            tvShow.setTextColor(ResUtil.getColor(R.color.tickle_me_pink));
        }else {
            Drawable img = this.getContext().getResources().getDrawable(R.drawable.diary_bullhorn);
            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
            tvShow.setCompoundDrawables(img,null, null, null);
            tvShow.setTextColor(ResUtil.getColor(R.color.diary_open));
            tvShow.setText("非公开");
        }
        ParamBuild paramBuild = ParamBuild.create().add("cmd", "Diary.modify")
                .add("ownerUserId", UserManager.getUserId())
                .add("diaryId", currentDiaryId);
        // Sends "P" when isAnth is true and "O" otherwise, which is the opposite of the diary's
        // current auth as read in fillData.
        if(isAnth) {
            paramBuild.add("auth", "P");
        }else{
            paramBuild.add("auth", "O");
        }
        BaseApi.requestApi(paramBuild,
                new BaseGirlListener() {
                    @Override
                    protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                            // Flipped only on success, so a failed request leaves isAnth as it was
                            // even though the label has already changed.
                            isAnth = !isAnth;
                    }
                }
        );
    }
}
