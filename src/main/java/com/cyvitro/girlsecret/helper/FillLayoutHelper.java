/*
 * Builds and binds the Android list-row views for a feed of subjects and topics. It also fills
 * profile header pieces: feature labels and an image strip. fillSubjectLayout reuses the
 * ViewHolder kept in a recycled row's tag, then runs the init steps and setClickListener in a
 * fixed order. Clicks open other screens through fragment.startFragment with a Bundle. Like,
 * dislike and follow actions send BaseApi requests and change the model and views. State shared
 * across rows is static: two image option sets, two animations created on first use, and a head
 * image size in pixels computed once. fillFeatureStr turns feature tags into an HTML-styled
 * sentence.
 */
package com.cyvitro.girlsecret.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ajra.multiactiontextview.InputObject;
import com.ajra.multiactiontextview.MultiActionTextView;
import com.ajra.multiactiontextview.MultiActionTextviewClickListener;
import com.android.volley.Request;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.UserManager.LoginCallback;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.Feature;
import com.cyvitro.girlsecret.model.Image;
import com.cyvitro.girlsecret.model.Subject;
import com.cyvitro.girlsecret.model.Subject.Vote;
import com.cyvitro.girlsecret.model.SubjectTopicModel;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.activity.SubjectImageAdatper;
import com.cyvitro.girlsecret.ui.fragment.BaseFragment;
import com.cyvitro.girlsecret.ui.fragment.CreateSubject;
import com.cyvitro.girlsecret.ui.fragment.OtherHome;
import com.cyvitro.girlsecret.ui.fragment.SignImageLook;
import com.cyvitro.girlsecret.ui.fragment.SubjectDetail;
import com.cyvitro.girlsecret.ui.fragment.SubjectPager;
import com.cyvitro.girlsecret.ui.fragment.Temperature;
import com.cyvitro.girlsecret.ui.fragment.TopicImageList;
import com.cyvitro.girlsecret.ui.fragment.TopicTheme;
import com.cyvitro.girlsecret.ui.widget.MainGridView;
import com.cyvitro.girlsecret.ui.widget.MainGridView.OnTouchInvalidPositionListener;
import com.cyvitro.girlsecret.ui.widget.SelectableRoundedImageView;
import com.cyvitro.girlsecret.ui.widget.scale.ScaleCalculator;
import com.cyvitro.girlsecret.utils.DensityUtil;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.ShareUtils;
import com.cyvitro.girlsecret.utils.StatisticsUtil;
import com.cyvitro.girlsecret.utils.StringUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * All the row-filling work is in static methods that take the hosting fragment, so callers never
 * need an instance of this class.
 */
public class FillLayoutHelper implements OnClickListener{

    /**
     * Used for head images and topic thumbnails. resetViewBeforeLoading puts the placeholder back
     * on a recycled ImageView before the new load, so a row does not briefly show the previous
     * row's picture. RGB_565 stores 2 bytes per pixel instead of the 4 that ARGB_8888 needs, which
     * halves bitmap memory.
     */
    public static DisplayImageOptions thumbnailOptions = new DisplayImageOptions.Builder()
    .showImageForEmptyUri(R.drawable.image_loding)    
    .showImageOnLoading(R.drawable.image_loding)       
    .resetViewBeforeLoading(true)       
    .cacheOnDisk(true)                  
    .imageScaleType(ImageScaleType.EXACTLY)//EXACTLY:图像将完全按比例缩小的目标大小
    .bitmapConfig(Bitmap.Config.RGB_565)
    .considerExifParams(true)
    .displayer(new FadeInBitmapDisplayer(800))  // 图片加载好后渐入的动画时间
    .delayBeforeLoading(100)
    .build();

    /**
     * Same caching and scaling as thumbnailOptions, but with the banner placeholder. It has no
     * fade-in displayer and no loading delay, so a banner appears as soon as it is decoded.
     */
    public static DisplayImageOptions bannerOptions = new DisplayImageOptions.Builder()
    .showImageForEmptyUri(R.drawable.banner_loading)    
    .showImageOnLoading(R.drawable.banner_loading)       
    .resetViewBeforeLoading(true)       
    .cacheOnDisk(true)                  
    .imageScaleType(ImageScaleType.EXACTLY)//EXACTLY:图像将完全按比例缩小的目标大小
    .bitmapConfig(Bitmap.Config.RGB_565)
    .considerExifParams(true)
    .build();

    /**
     * Caches the child views of one subject_item row. fillSubjectLayout stores it as the row's
     * tag, so a recycled row skips every findViewById call.
     */
    static class ViewHolder {
        TextView favoNum;
        TextView content;
        ImageView head;
        TextView name;
        TextView title;
        TextView likeNum;
        ImageView ivTab;
        ImageView ivHot;
        View top;
        View down;
        ImageView ivShare;
        TextView visit;
        LinearLayout linCaseOption;
        TextView commentNum;
        TextView tvLcation;
        MainGridView imgGridView;
        RelativeLayout rlCase;
    }

    /**
     * Both animations are built by initAnim on first use and then shared by every row's buttons
     * and count labels.
     */
    private static Animation anim4TopOrDown;
    private static Animation anim4TVLikeNum;

    /**
     * Converted once when the class loads and used as both sides of the requested head image size.
     * For example, a value of 120 produces the size string "120*120".
     */
    private static int headSize = DensityUtil.dip2px(SecretApplication.getInstance(), 40);

    /**
     * Binds one subject into a row. On first use it inflates subject_item and caches the children
     * in a ViewHolder tag; otherwise it reads the holder back. The binding order matters:
     * initTabAndHotView writes the like count text that the like and dislike handlers later parse.
     * setClickListener runs last and replaces every listener, so each handler captures the subject
     * being shown now, not the one the recycled row held before.
     */
    public static View fillSubjectLayout(final BaseFragment fragment,
            View convertView, final Subject subject) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(fragment.getContext(),
                    R.layout.subject_item, null);
            holder.content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);

            holder.visit = (TextView) convertView.findViewById(R.id.tv_visit);

            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.likeNum = (TextView) convertView.findViewById(R.id.tv_like_num);
            holder.commentNum = (TextView) convertView.findViewById(R.id.tv_comment);
            holder.head = (ImageView) convertView.findViewById(R.id.iv_head);
            holder.tvLcation = (TextView) convertView.findViewById(R.id.tv_location);
            holder.ivTab = (ImageView) convertView.findViewById(R.id.iv_tab);
            holder.ivHot = (ImageView) convertView.findViewById(R.id.iv_hot);

            holder.top = convertView.findViewById(R.id.iv_top);
            holder.down = convertView.findViewById(R.id.iv_down);
            holder.ivShare = (ImageView) convertView.findViewById(R.id.iv_share);
            holder.linCaseOption = (LinearLayout) convertView.findViewById(R.id.lin_case_option);
            holder.imgGridView = (MainGridView) convertView.findViewById(R.id.gv_imgs);
            holder.rlCase = (RelativeLayout) convertView.findViewById(R.id.rl_case);
            // The holder tag is what the else branch casts back. fillSubjectLayout2 tags its
            // placeholders with a String instead, which is why it never passes them in here.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null subject returns the row as it is, still showing the last data bound to it.
        if (fragment == null || subject == null || holder == null) {
            return convertView;
        }

        initTabAndHotView(fragment, subject, holder);

        initTitleView(subject, holder);

        // The content step must run in this method before the topic prefix is added, because that
        // prefix is prepended to the text already placed in the view.
        initContentView(fragment, subject, holder);

        initImgAndVoteView(fragment, convertView, subject, holder);

        initBottomView(fragment, subject, holder);


        // Listeners are re-assigned on every bind, even for recycled rows, because each anonymous
        // listener closes over this call's subject and holder.
        setClickListener(fragment, convertView, subject, holder);

        return convertView;
    }

    /**
     * A subject with an empty id gets a blank View tagged "empty" instead of a subject row. Every
     * other subject goes through fillSubjectLayout.
     */
    public static View fillSubjectLayout2(BaseFragment fragment,
            View convertView, Subject subject) {
        View view = null;
        if ("".equals(subject.id)) {
            view = new View(fragment.getContext());
            view.setTag("empty");
        } else {
            // A recycled placeholder carries the "empty" String tag, not a ViewHolder. Passing it
            // on would make the cast in fillSubjectLayout throw, so clearing it forces a fresh
            // inflate.
            if (convertView != null && "empty".equals(convertView.getTag())) {
                convertView = null;
            }
            view = FillLayoutHelper.fillSubjectLayout(fragment, convertView, subject);
        }
        return view;
    }

    /**
     * Lays feature labels into two rows: indexes 0-3 go in the first row and the rest in the
     * second. The second row is padded with invisible cells until the total reaches 8, so visible
     * labels keep the same width and position. Example with 6 features: row one gets 4, row two
     * gets 2 visible and 2 invisible. With 3 features, row two gets 5 invisible cells and is then
     * hidden. With 10 features there is no padding.
     */
    public static void fillFeatures(Context context, View header, List<Feature> featureX) {
        LinearLayout mLlOne = (LinearLayout) header.findViewById(R.id.ll_show_one);
        LinearLayout mLlTwo = (LinearLayout) header.findViewById(R.id.ll_show_two);
        // A null or empty list hides both rows. The else branch at the end still adds one
        // invisible cell to each row.
        if (featureX == null || featureX.size() < 1) {
            mLlOne.setVisibility(View.GONE);
            mLlTwo.setVisibility(View.GONE);
        }
        // Clearing first keeps repeated calls on the same header from adding more cells each time.
        mLlOne.removeAllViews();
        mLlTwo.removeAllViews();
        int i = 0;
        TextView mTextView;
        if (featureX != null && featureX.size() > 0) {
            for (i = 0; i < featureX.size(); i++) {
                if (i < 4) {
                    mLlOne.addView(createFreatrueTextView(i, featureX, context));
                } else {
                    mLlTwo.addView(createFreatrueTextView(i, featureX, context));
                }
            }
            // Invisible views still take up layout space, which is what keeps the grid aligned.
            // Index 0 is passed only for styling; the text is set but never shown.
            for (i = featureX.size(); i < 8; i++) {
                mTextView = createFreatrueTextView(0, featureX, context);
                mTextView.setVisibility(View.INVISIBLE);
                mLlTwo.addView(mTextView);
            }
            // With 1 to 4 features, everything fits in the first row, so the padded second row is
            // hidden.
            if (featureX.size() < 5) {
                mLlTwo.setVisibility(View.GONE);
            }
        } else {
            // For a null list, createFreatrueTextView leaves the text unset, because its bounds
            // check fails.
            mTextView = createFreatrueTextView(0, featureX, context);
            mTextView.setVisibility(View.INVISIBLE);
            mLlOne.addView(mTextView);
            mTextView = createFreatrueTextView(0, featureX, context);
            mTextView.setVisibility(View.INVISIBLE);
            mLlTwo.addView(mTextView);
        }
    }

    /**
     * Makes one white, centred label on the feature background. The text is set only when index is
     * inside the list and that element is non-null, so callers can pass index 0 for padding cells.
     * The 2 dp right margin separates neighbouring cells in a row.
     */
    public static TextView createFreatrueTextView(int index, List<Feature> featureX, Context context) {
        TextView mTextView = new TextView(context);
        if (featureX != null && featureX.size() > index && featureX.get(index) != null) {
            mTextView.setText(featureX.get(index).feature);
        }

        mTextView.setBackgroundResource(R.drawable.homepage_feature_bg);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextSize(ScaleCalculator.getInstance().scaleTextSize(11));
        mTextView.setTextColor(ResUtil.getColor(R.color.white));

        LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                (int) PosterUtil.widthPercentageCeil(context, 100), (int) PosterUtil.heightPercentageCeil(context,46));
        mTextView.setTextSize(ScaleCalculator.getInstance().scaleTextSize(11));
        mLayoutParams.rightMargin = DensityUtil.dip2px(context, 2);
        mTextView.setLayoutParams(mLayoutParams);
        return mTextView;
    }

    /**
     * Uses the non-isOther styling for the plain-text parts.
     */
    public static String fillFeatureStr(List<Feature> featureX) {
        return fillFeatureStr(featureX, false);
    }

    /**
     * Builds an HTML fragment using font and b tags, not plain text. Each feature is matched by
     * exact string against eight category word lists. Only the first match per category is used;
     * later features of a category that is already used, and features that match no list, are
     * dropped. Output order follows the input list order. Example ["90后","双鱼座","看书","唱歌"]: "我是"
     * once, then coloured 90后 and 双鱼座, then " 爱好" and coloured 看书. 唱歌 is skipped because the hobby
     * category is already used.
     */
    public static String fillFeatureStr(List<Feature> featureX, boolean isOther) {
        String[] ageArr = new String[] { "00后", "95后", "90后", "80后", "70后",
                "70前" };
        String[] constellationArr = new String[] { "摩羯座", "水瓶座", "双鱼座",
                "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座" };
        String[] myStyleArr = new String[] { "萌妹子", "学霸", "小清新", "中性姐",
                "女汉子", "软妹子", "文艺妹", "宅女", "御姐" };
        String[] loveStateArr = new String[] { "单身ing", "恋人未满", "暗恋ing",
                "失恋ing", "热恋ing", "已结婚", "已离婚" };
        String[] likeBoyStyleArr = new String[] { "帅气男", "才气男", "坏坏男", "幽默男",
                "可爱男", "腼腆男", "帅大叔", "财富男", "拉拉" };

        String[] hobbyArr = new String[] { "看书", "唱歌", "跳舞", "弹琴", "学习", "吃货",
                "旅游", "运动", "看片", "工作", "玩手机", "购物" };
        String[] arrentionTopicArr = new String[] { "减肥", "美容", "感情", "星座", "灵异",
                "两性", "找闺蜜", "找蓝颜", "同性恋" };
        String[] dreamArr = new String[] { "职业女性", "贤妻良母", "作家", "画家", "运动员",
                "设计师", "教师", "老板", "糕点师", "医生", "歌唱家", "演员", "军人", "会计师", "厨师",
                "工程师" };

        // Each category has its own colour, inserted as a font colour attribute by
        // makeColorfulText.
        String ageColor = "#99d64b";
        String constellationColor = "#ffa4a4";
        String myStyleColor = "#ffd93a";
        String loveStateColor = "#bff0ef";
        String likeBoyStyleColor = "#d65c8f";
        String hobbyColor = "#68ffe8";
        String arrentionTopicColor = "#f8b551";
        String dreamColor = "#bee02a";

        // A null or empty list returns an empty string, with no markup.
        if (featureX == null || featureX.size() ==0) {
            return "";
        } else {
            StringBuilder featureSB = new StringBuilder();
            boolean isAgeArrUsed = false, isConstellationArrUsed = false,
                    isMyStyleArrUsed = false, isLoveStateArrUsed = false,
                    isLikeBoyStyleArrUsed = false, isHobbyArrUsed = false,
                    isArrentionTopicArrUsed = false, isDreamArrUsed = false;
            // Only the age, constellation and style categories share the "我是" lead-in, and this
            // flag makes it appear once, before whichever of them comes first.
            boolean hasIamSetted = false;
            for (Feature feature : featureX) {
                // A null feature string matches nothing, because isArrHasStr returns false for a
                // null tag, so that entry is skipped.
                String featureStr = feature.feature;

                if (!isAgeArrUsed
                        && isArrHasStr(ageArr, featureStr)) {
                    //如果是年龄段，且之前没有用过
                    if (!hasIamSetted) {
                        featureSB.append(makeNormalText("我是", isOther));
                        hasIamSetted = true;
                    }
                    featureSB.append(makeColorfulText(featureStr, ageColor));
                    isAgeArrUsed = true;
                } else if (!isConstellationArrUsed
                        && isArrHasStr(constellationArr, featureStr)) {
                    //如果是星座，且之前没有用过
                    if (!hasIamSetted) {
                        featureSB.append(makeNormalText("我是", isOther));
                        hasIamSetted = true;
                    }
                    featureSB.append(makeColorfulText(featureStr, constellationColor));
                    isConstellationArrUsed = true;
                } else if (!isMyStyleArrUsed
                        && isArrHasStr(myStyleArr, featureStr)) {
                    //如果是自己的风格，且之前没有用过
                    if (!hasIamSetted) {
                        featureSB.append(makeNormalText("我是", isOther));
                        hasIamSetted = true;
                    }
                    featureSB.append(makeColorfulText(featureStr, myStyleColor));
                    isMyStyleArrUsed = true;
                } else if (!isLoveStateArrUsed
                        && isArrHasStr(loveStateArr, featureStr)) {
                    //如果是情感状态，且之前没有用过
                    featureSB.append(" ");
                    featureSB.append(makeColorfulText(featureStr, loveStateColor));
                    isLoveStateArrUsed = true;
                } else if (!isLikeBoyStyleArrUsed
                        && isArrHasStr(likeBoyStyleArr, featureStr)) {
                    //如果是喜欢的风格，且之前没有用过
                    featureSB.append(makeNormalText(" 喜欢", isOther));
                    featureSB.append(makeColorfulText(featureStr, likeBoyStyleColor));
                    isLikeBoyStyleArrUsed = true;
                } else if (!isHobbyArrUsed
                        && isArrHasStr(hobbyArr, featureStr)) {
                    //如果是喜欢的事情，且之前没有用过
                    featureSB.append(makeNormalText(" 爱好", isOther));
                    featureSB.append(makeColorfulText(featureStr, hobbyColor));
                    isHobbyArrUsed = true;
                } else if (!isArrentionTopicArrUsed
                        && isArrHasStr(arrentionTopicArr, featureStr)) {
                    //如果是关注的事情，且之前没有用过
                    featureSB.append(makeNormalText(" 关注", isOther));
                    // This category adds "话题" to the matched word before colouring it. For
                    // example, 减肥 is shown as 减肥话题.
                    featureSB.append(makeColorfulText(featureStr + "话题", arrentionTopicColor));
                    isArrentionTopicArrUsed = true;
                } else if (!isDreamArrUsed
                        && isArrHasStr(dreamArr, featureStr)) {
                    //如果是梦想的职业，且之前没有用过
                    featureSB.append(makeNormalText(" 梦想成为", isOther));
                    featureSB.append(makeColorfulText(featureStr, dreamColor));
                    isDreamArrUsed = true;
                }
            }
            return featureSB.toString();
        }
    }

    /**
     * Linear search using String.equals, so matching is exact and case-sensitive. A null tag or
     * array returns false.
     */
    private static boolean isArrHasStr(String[] array, final String tagStr) {
        if (tagStr == null || array == null) {
            return false;
        }
        int arrLength = array.length;
        if (arrLength > 0) {
            for (int i = 0; i < arrLength; i++) {
                if (tagStr.equals(array[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When isOther is true, the text uses the fixed grey #999999. Otherwise it uses the quoted
     * colour attribute value shown.
     */
    private static String makeNormalText(final String text, boolean isOther) {
        return isOther ? "<font color= #999999>" + text + "</font>" : ("<font color='@17170443'>" + text + "</font>");
    }

    /**
     * Wraps the text in bold inside a coloured font tag, with surrounding spaces to separate it
     * from its neighbours. The text is inserted as it is.
     */
    private static String makeColorfulText(final String text, final String color) {
        return "<font color=" + color + ">  <b> " + text + " </b>  </font> ";
    }

    /**
     * Shows up to 12 thumbnails in three rows of up to four each. The cell width depends on how
     * many images there are: 1 to 3 images use a third of the screen, 4 or more use a quarter,
     * minus 16 dp in both cases. Example: a 1080 px screen where 16 dp is 48 px gives 360-48 = 312
     * px cells for 2 images and 270-48 = 222 px cells for 6 images. An empty array still makes all
     * three rows visible, with nothing in them.
     */
    public static void fillImageData(final BaseFragment fragment, final View header, Image[] images){
        LinearLayout linImg = (LinearLayout) header.findViewById(R.id.lin_img);
        LinearLayout linImg2 = (LinearLayout) header.findViewById(R.id.lin_img2);
        LinearLayout linImg3 = (LinearLayout) header.findViewById(R.id.lin_img3);

        linImg.removeAllViews();
        linImg2.removeAllViews();
        linImg3.removeAllViews();

        int imgWidth;
        int screenW = DeviceUtil.getScreenWidth(fragment.getContext());
        switch (images.length) {
        case 1:
        case 2:
        case 3:
            imgWidth = screenW / 3 - DensityUtil.dip2px(fragment.getContext(), 16);
            break;
        default:
            imgWidth = screenW / 4 - DensityUtil.dip2px(fragment.getContext(), 16);
            break;
        }
        // The sign list covers every image, including any past the twelfth, so the viewer opened
        // by a click can page through all of them.
        final ArrayList<String> signs = new ArrayList<String>();
        for (Image img : images) {
            signs.add(img.sign);
        }

        for(int i = 0 ,n = Math.min(images.length,12);i<n;i++){
            View subjectImgView = View.inflate(fragment.getContext(), R.layout.subject_img_layout, null);
            final ImageView img = (ImageView) subjectImgView.findViewById(R.id.iv_img);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imgWidth, imgWidth);
            // This margin is 8 raw pixels, not converted from dp.
            params.leftMargin = 8;
            img.setLayoutParams(params);

            TextView tvCaseNum =  (TextView) subjectImgView.findViewById(R.id.tv_case_num);
            // An iindex of -1 hides the label. Otherwise the label is CreateSubject.options picked
            // by the loop position i, not by the value of iindex.
            if(images[i].iindex!=-1){
                tvCaseNum.setText(CreateSubject.options[i]+"");
            }else{
                tvCaseNum.setVisibility(View.INVISIBLE);
            }
            // No options are passed here, so ImageLoader's default display options apply. The
            // requested size for a 222 px cell is "222*222".
            ImageLoader.getInstance().displayImage(PosterUtil.genImageUrl(images[i].sign,"simple",imgWidth+"*"+imgWidth), img);
            final int pos = i;
            final Bundle bd = new Bundle();
            // Indexes 0-3 go in the first row, 4-7 in the second, and 8-11 in the third.
            if(i>7){
                linImg3.addView(subjectImgView);
            }else if(i>3){
                linImg2.addView(subjectImgView);
            }else{
                linImg.addView(subjectImgView);
            }
            img.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    bd.putSerializable("sign", signs);
                    bd.putInt("pos", pos);
                    fragment.startFragment(SignImageLook.class, bd);
                }
            });
        }
        linImg.setVisibility(View.VISIBLE);
        linImg2.setVisibility(View.VISIBLE);
        linImg3.setVisibility(View.VISIBLE);
    }

    /** 加赞、减赞 **/
    public static void addLike(final BaseFragment fragment, final Subject subject){
        // Sends Secret.addLike for the current user and this subject. The count on screen was
        // already raised by the like handler in setClickListener; this call only updates the
        // model's hotValue string when the request succeeds, and then shows a reward dialog with
        // the response's extra reward.
        BaseApi.requestApi(ParamBuild
                 .create()
                 .add("cmd", "Secret.addLike")
                 .add("ownerUserId",  UserManager.getUserId())
                 .add("subjectId", subject.subjectId),
            new BaseGirlListener() {
                @Override
                protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                    try{
                        // For example, "12" becomes "13". A null or non-numeric value throws, the
                        // exception is swallowed, and hotValue stays as it was. The new value
                        // reaches the screen on the next bind, through initTabAndHotView.
                        subject.hotValue = (Integer.parseInt(subject.hotValue)+1)+"";
                    }catch(Exception e){}

                    DialogUtils.showGainRainOrGoldDialog(fragment.getMActivity(), data.getExtReward());
                }

                // An error response changes nothing: mIsLike stays true and the view keeps its
                // raised count.
                @Override
                protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
                }

                // This override has an empty body and does not call super.onError.
                @Override
                public void onError(Request<ApiResponse> request, DescribableException error) {
                }
            });
    }

    /**
     * Mirrors addLike but sends Secret.addDisLike and lowers hotValue. Unlike addLike, it does not
     * override onError, so BaseGirlListener's own onError runs.
     */
    public static void disLike(final BaseFragment fragment, final Subject subject){
        BaseApi.requestApi(ParamBuild
                .create()
                .add("cmd", "Secret.addDisLike")
                .add("ownerUserId", UserManager.getUserId())
                .add("subjectId", subject.subjectId),
           new BaseGirlListener() {
               @Override
               protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                   try{
                       // For example, "12" becomes "11". A value that cannot be parsed is left
                       // unchanged.
                       subject.hotValue = (Integer.parseInt(subject.hotValue)-1)+"";
                   }catch(Exception e){}

                   DialogUtils.showGainRainOrGoldDialog(fragment.getMActivity(), data.getExtReward());
               }

               @Override
               protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
               }
           });
    }

    /**
     * Picks the badge drawables. For a SubjectPager whose tag is the first entry of
     * Constants.tags, or is "精选", it shows the long diary or secret badge, chosen by whether
     * otherTarget equals "Diary". For any other tag, and for fragments that are not a
     * SubjectPager, it shows the short badge and hides the hot icon. A subject that is today's
     * topic gets the today-topic badge and a hidden hot icon instead. The like count text is set
     * last, for every case.
     */
    private static void initTabAndHotView(BaseFragment fragment, Subject subject, ViewHolder holder) {
        if(fragment instanceof SubjectPager){
            SubjectPager subjectPager = (SubjectPager) fragment;
            if(subjectPager.tag.equals(Constants.tags[0])){
                 if(subject.otherTarget.equals("Diary")){
                  holder.ivTab.setImageResource(R.drawable.subject_diary_tag);
                 } else {
                    holder.ivTab.setImageResource(R.drawable.subject_secret_tag);
                 }

                 // This check runs after the diary or secret badge is set, so today's topic badge
                 // replaces it.
                 if (subject.isTodayTopic) {
                     holder.ivTab.setImageResource(R.drawable.subject_today_topic);
                     holder.ivHot.setVisibility(View.INVISIBLE);
                 } else {
                     if (holder != null && holder.ivHot != null){
                         // This branch only makes the hot icon visible; it keeps whatever drawable
                         // the view already holds. A recycled row may still hold the drawable set
                         // by the "精选" branch.
                         holder.ivHot.setVisibility(View.VISIBLE);
                     }
                 }
             }else if ("精选".equals(subjectPager.tag)) {//精选
                 if(subject.otherTarget.equals("Diary")){
                    holder.ivTab.setImageResource(R.drawable.subject_diary_tag);
                 }else{
                    holder.ivTab.setImageResource(R.drawable.subject_secret_tag);
                 }

                 if (subject.isTodayTopic) {
                     holder.ivTab.setImageResource(R.drawable.subject_today_topic);
                     holder.ivHot.setVisibility(View.INVISIBLE);
                 } else {
                     if (holder != null && holder.ivHot != null){
                         // Only the "精选" tab sets the fine-tag drawable on the hot icon.
                         holder.ivHot.setImageResource(R.drawable.subject_fine_tag);
                         holder.ivHot.setVisibility(View.VISIBLE);
                     }
                 }
             }else{
                 if (holder != null && holder.ivHot != null) {
                     holder.ivHot.setVisibility(View.INVISIBLE);
                 }

                 if(subject.otherTarget.equals("Diary")){
                     holder.ivTab.setImageResource(R.drawable.subject_diary_short_tag);
                 }else{
                     holder.ivTab.setImageResource(R.drawable.subject_secret_short_tag);
                 }
             }
        }else{
            // This covers fragments that are not a SubjectPager. Here a null otherTarget leaves
            // the previous badge in place instead of choosing one.
            if (holder != null && holder.ivHot != null)
                holder.ivHot.setVisibility(View.INVISIBLE);
            if(subject != null && subject.otherTarget != null){
                if(subject.otherTarget.equals("Diary")){
                    holder.ivTab.setImageResource(R.drawable.subject_diary_short_tag);
                }else{
                    holder.ivTab.setImageResource(R.drawable.subject_secret_short_tag);
                }
            }
        }

        // The like and dislike handlers parse this text back to change the count.
        holder.likeNum.setText(subject.hotValue);
    }

    /** 填充标题 **/
    private static void initTitleView(final Subject subject, ViewHolder holder) {
        // A null title leaves the TextView's existing text in place.
        if (subject.title != null) {
            holder.title.setText(subject.title);
        }
    }

    /**
     * Shows at most 80 characters of the content; longer text is cut and followed by "...", so 100
     * characters become the first 80 plus "...". When the subject has a topic, "#name#" is
     * prepended as a clickable orange span that opens TopicTheme. That click also sets the content
     * view's tag to true, so the content's own click listener in setClickListener knows to skip
     * opening the detail page.
     */
    private static void initContentView(final BaseFragment fragment, final Subject subject, final ViewHolder holder) {
        String strContent = subject.getContent();
        // A null content leaves the previous text in the view, and the topic prefix below is then
        // built on that text.
        if (strContent != null) {
            if (strContent.length() > 80) {
                holder.content.setText(strContent.subSequence(0, 80) + "...");
            } else {
                holder.content.setText(strContent);
            }
        }

        if (subject.topicName != null) {
            String topicName = "#" + subject.topicName + "#";

            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            // The text is read back from the view so that the prefix goes in front of the already
            // shortened text.
            stringBuilder.append(topicName + holder.content.getText().toString());
            int startSpan = 0;
            // The span covers exactly the prefix. For the topic "abc", the prefix is "#abc#" and
            // the span runs from 0 to 5.
            int endSpan = topicName.length();

            InputObject nameClick = new InputObject();
            nameClick.setStartSpan(startSpan);
            nameClick.setEndSpan(endSpan);
            nameClick.setStringBuilder(stringBuilder);
            nameClick.setMultiActionTextviewClickListener(new MultiActionTextviewClickListener() {
                @Override
                public void onTextClick(InputObject arg0) {

                    Bundle bd = new Bundle();
                    bd.putString("topicId", subject.topicId);
                    bd.putString("topicName", subject.topicName);
                    fragment.startFragment(TopicTheme.class, bd);
                    // The content click listener reads this flag, skips navigation, and sets it
                    // back to false.
                    holder.content.setTag(true);
                }

            });
            nameClick.setOperationType(1);
            MultiActionTextView.addActionOnTextViewWithoutLink(nameClick);

            MultiActionTextView.setSpannableText(holder.content, stringBuilder, fragment.getContext().getResources()
                    .getColor(R.color.orange_topic));
        }
    }

    /**
     * Computes the space beside the vote button: screen width minus 20 dp minus the measured width
     * of the down button. Image cells get a quarter of that space and the vote row gets that space
     * minus 30 px. Example: 1080 px screen, 20 dp = 60 px, down button 90 px: 930 px in total, 232
     * px grid cells, and a 900 px vote row.
     */
    private static void initImgAndVoteView(final BaseFragment fragment, final View convertView, final Subject subject, ViewHolder holder) {

        final int imgWidth = getImgWidth(fragment.getContext(), holder.down);

        if (subject.images != null && subject.images.length > 0) {
            imgCreate(fragment, convertView, imgWidth / 4, holder.imgGridView, subject);
            holder.imgGridView.setVisibility(View.VISIBLE);
        } else {
            holder.imgGridView.setVisibility(View.GONE);
        }
        // The vote block is shown only when there is at least one answer. Its label shows the
        // total vote count followed by "票".
        if (subject.vote != null && subject.vote.answer.length > 0) {
            caseCreate(fragment.getContext(), holder.linCaseOption, imgWidth - 30, subject.vote);
            TextView tvCaseNum = (TextView) holder.rlCase.findViewById(R.id.tv_case_num);
            tvCaseNum.setText(subject.vote.totalCount+"票");
            holder.rlCase.setVisibility(View.VISIBLE);
        } else {
            holder.rlCase.setVisibility(View.GONE);
        }
    }

    private static void initBottomView(final BaseFragment fragment, final Subject subject, ViewHolder holder) {
        // The "Y" flag selects the anonymous name and the anonymous head image sign.
        if ("Y".equals(subject.anonymous)) {
            holder.name.setText("匿名");
            String headUrl = PosterUtil.genImageUrl(subject.getUser().getAnonymousHeadImageSign(),"simple",headSize+"*"+headSize);
            // The URL last loaded is kept in the head view's tag, so rebinding the same user skips
            // a reload. This matters because thumbnailOptions resets the view to the placeholder
            // before every load, which would make the head flicker.
            if (!headUrl.equals(holder.head.getTag())) {
                ImageLoader.getInstance().displayImage(headUrl, holder.head,thumbnailOptions);
                holder.head.setTag(headUrl);
            }
        } else {
            // The nickname is shortened by StringUtil.ellipStr with a limit of 8.
            holder.name.setText(StringUtil.ellipStr(subject.getUser().getNickName(), 8));

            String imgUrl = PosterUtil.genImageUrl(subject.getUser().getHeadImageSign(),"simple",headSize+"*"+headSize);
            if (!imgUrl.equals(holder.head.getTag())) {
                ImageLoader.getInstance().displayImage(imgUrl, holder.head,thumbnailOptions);
                holder.head.setTag(imgUrl);
            }
        }

        String cityName = subject.getCityName();
        View parent = (View) holder.tvLcation.getParent();
        // The whole parent container of the location text is hidden when there is no city, not
        // only the text.
        if (TextUtils.isEmpty(cityName)) {
            parent.setVisibility(View.GONE);
        } else {
            holder.tvLcation.setText(cityName);
            parent.setVisibility(View.VISIBLE);
        }

        holder.visit.setText(subject.mCount.visit);
        holder.commentNum.setText(subject.mCount.subjectCommented);
    }

    /**
     * Wires every click on a subject row. It is called on each bind, so the closures always refer
     * to the current subject and holder. initAnim runs first so the shared animations exist before
     * any handler can start them.
     */
    private static void setClickListener(final BaseFragment fragment, final View convertView, final Subject subject,
            ViewHolder holder) {
        initAnim();
        final TextView tvLikeNum = holder.likeNum;
        // The like button requires a login through ClickListenerWithCheckLoginState. If the
        // subject is neither liked nor disliked, it animates the button, raises the shown count,
        // marks the subject liked and calls addLike. If either flag is already set, it shows a
        // toast and opens Temperature for this subject.
        holder.top.setOnClickListener(new ClickListenerWithCheckLoginState(fragment.getContext()) {
            @Override
            public void actionOnViewClick() {
                StatisticsUtil.onEvent(fragment.getContext(), "mainLikeClick");
                if (!subject.mIsDisLike && !subject.mIsLike) {
                    viewClicked.startAnimation(anim4TopOrDown);
                    // The count is read back from the text view, which initTabAndHotView filled
                    // from hotValue. The view is updated right away, before the server answers;
                    // as in addLike, non-numeric text is left unchanged.
                    try {
                        // For example, a shown count of "12" becomes "13".
                        int parseInt = Integer.parseInt(tvLikeNum.getText().toString());
                        ++parseInt;
                        tvLikeNum.startAnimation(anim4TVLikeNum);
                        tvLikeNum.setText(parseInt + "");
                    } catch (NumberFormatException e) {}
                    // The flag is set before the request, so further taps go to the else branch at
                    // once, even while the request is still pending.
                    subject.mIsLike = true;
                    FillLayoutHelper.addLike(fragment, subject);
                } else {
                    ToastUtil.shortToast(fragment.getContext(), R.string.liked_info);
                    Bundle bd = new Bundle();
                    bd.putString("subjectId", subject.subjectId);
                    fragment.startFragment(Temperature.class, bd);
                }
            }
        });

        // Mirrors the like button with a decrement and mIsDisLike. Because both buttons check both
        // flags, a subject accepts one vote in total: after a like, the down button only shows the
        // toast and opens Temperature.
        holder.down.setOnClickListener(new ClickListenerWithCheckLoginState(fragment.getContext()) {
            @Override
            public void actionOnViewClick() {
                StatisticsUtil.onEvent(fragment.getContext(), "mainDisLikeClick");
                if (!subject.mIsDisLike && !subject.mIsLike) {
                    viewClicked.startAnimation(anim4TopOrDown);
                    try {
                        // For example, a shown count of "12" becomes "11".
                        int parseInt = Integer.parseInt(tvLikeNum.getText().toString());
                        --parseInt;
                        tvLikeNum.startAnimation(anim4TVLikeNum);
                        tvLikeNum.setText(parseInt + "");
                    } catch (NumberFormatException e) {}
                    subject.mIsDisLike = true;
                    FillLayoutHelper.disLike(fragment, subject);
                } else {
                    ToastUtil.shortToast(fragment.getContext(), R.string.unliked_info);
                    Bundle bd = new Bundle();
                    bd.putString("subjectId", subject.subjectId);
                    fragment.startFragment(Temperature.class, bd);
                }
            }
        });

        // Tapping anywhere else on the row opens the subject detail. Today's topic is also logged
        // as a statistics event.
        convertView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (subject.isTodayTopic) {
                    StatisticsUtil.onEvent(fragment.getContext(), "enterTodayTopic");
                }
                Bundle bundle = new Bundle();
                bundle.putString("subjectId", subject.subjectId);
                fragment.startFragment(SubjectDetail.class, bundle);
            }
        });

        // One tap on the topic prefix fires both the span's action and this listener. The span's
        // action sets the tag to true first, so this listener opens the detail page only when the
        // tag is unset or false. In both cases it resets the tag to false, so the next plain tap
        // on the content opens the detail page.
        holder.content.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //解决Content、MultiGrid里面也有点击Click
                boolean isTopic;
                Object tag = v.getTag();
                if (tag == null) {
                    isTopic = false;
                } else {
                    isTopic = (Boolean) v.getTag();
                }

                if (!isTopic) {
                    if (subject.isTodayTopic) {
                        StatisticsUtil.onEvent(fragment.getContext(), "enterTodayTopic");
                    }
                    Bundle bd = new Bundle();
                    bd.putString("subjectId", subject.subjectId);
                    fragment.startFragment(SubjectDetail.class, bd);
                    v.setTag(false);
                } else {
                    v.setTag(false);
                }
            }
        });

        // Sharing requires a login. Any exception thrown while building or opening the share is
        // only printed, never shown to the user.
        holder.ivShare.setOnClickListener(new ClickListenerWithCheckLoginState(fragment.getContext()) {

            @Override
            public void actionOnViewClick() {
                try {
                    StatisticsUtil.onEvent(fragment.getContext(), "listShareClick");
                    String imgUrl = "";
                    // A subject without images is shared without a picture.
                    if (subject.images != null && subject.images.length > 0) {
                        imgUrl = PosterUtil.genImageUrl(subject.images[0].sign);
                    }
                    ToastUtil.shortToast(fragment.getContext(), R.string.share_remind);
                    // The subject id is turned into a String by concatenation, and the content and
                    // title are passed as they are.
                    ShareUtils.doOpenShare(fragment.getActivity(), subject.subjectId + "", "subject",
                            subject.getContent(), imgUrl, subject.title);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Opens the image viewer with the signs of every image and the tapped position, using the
        // same Bundle keys as fillImageData.
        holder.imgGridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                Bundle bd = new Bundle();
                ArrayList<String> signs = new ArrayList<String>();
                for (Image img : subject.images) {
                    signs.add(img.sign);
                }
                bd.putSerializable("sign", signs);
                bd.putInt("pos", position);
                fragment.startFragment(SignImageLook.class, bd);
            }
        });

        // Only non-anonymous subjects make the head open the author's home page. An anonymous
        // subject clears the listener, so a recycled row does not keep the previous author's click
        // handler.
        if (!subject.isAnonymous()) {
            holder.head.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    StatisticsUtil.onEvent(fragment.getContext(), "listHeadClick");
                    Bundle bd = new Bundle();
                    bd.putString(Constants.OtherHomeUserIdKey, subject.mUser.userId);
                    fragment.startFragment(OtherHome.class, bd);
                }
            });
        } else {
            holder.head.setOnClickListener(null);
        }
    }

    /**
     * Builds each animation once: a bounce-eased scale about the view's centre that lasts 500 ms.
     * The buttons grow to 1.5 times their size and the count text to 1.3 times. Neither animation
     * sets fillAfter, so views return to their normal size when it ends.
     */
    private static void initAnim() {

        if (anim4TopOrDown == null) {
            anim4TopOrDown = new ScaleAnimation(1, 1.5f, 1, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            anim4TopOrDown.setDuration(500);

            BounceInterpolator bounce = new BounceInterpolator();
            anim4TopOrDown.setInterpolator(bounce);
        }

        if (anim4TVLikeNum == null) {
            anim4TVLikeNum = new ScaleAnimation(1, 1.3f, 1, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            anim4TVLikeNum.setDuration(500);

            BounceInterpolator bounce = new BounceInterpolator();
            anim4TVLikeNum.setInterpolator(bounce);
        }
    }

    /**
     * 投票
     *
     * @param linCaseOption
     *            线性布局
     * @param linWidth
     *            线性布局的宽度，LayoutParams.WRAP_CONTENT 或
     *            LayoutParams.MATCH_PARENT 或 具体宽度（px）
     * @param vote
     *            提问的选项以及选项结果
     */
    private static void caseCreate(Context context, LinearLayout linCaseOption, int linWidth, Vote vote) {

        // Removes the options from the previous bind before adding new ones.
        linCaseOption.removeAllViews();

        // Reuses the existing params, so the container's parent must be a RelativeLayout. The
        // width becomes linWidth and the height wraps the content.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linCaseOption.getLayoutParams();
        if (params == null) {
            params = new RelativeLayout.LayoutParams(linWidth, LayoutParams.WRAP_CONTENT);
        } else {
            params.width = linWidth;
            params.height = LayoutParams.WRAP_CONTENT;
        }

        linCaseOption.setLayoutParams(params);

        // At most three options are shown. An answer list of five shows options[0] to options[2]
        // with the first three answers.
        for (int i = 0; i < vote.answer.length; i++) {
            if (i == 3) {
                break;
            }
            View view = View.inflate(context, R.layout.main_cast_option, null);

            TextView tvNum = (TextView) view.findViewById(R.id.tv_num);

            // Only the first option's number loses its left margin, so the row starts flush with
            // the container's left edge.
            if (i == 0) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvNum.getLayoutParams();
                layoutParams.leftMargin = 0;
                tvNum.setLayoutParams(layoutParams);
            }

            TextView tvContent = (TextView) view.findViewById(R.id.tv_content);

            tvNum.setText(CreateSubject.options[i] + "");
            // Each answer is shortened by StringUtil.ellipStr with a limit of 4.
            tvContent.setText(StringUtil.ellipStr(vote.answer[i], 4));

            linCaseOption.addView(view);

        }
    }

    /**
     * Sets the grid to four columns. A touch that ends on empty grid space opens the subject
     * detail and is consumed; other touch actions are not consumed. If the grid already has an
     * adapter, it is given the new subject and refreshed instead of being replaced, which assumes
     * the only adapter ever set is a SubjectImageAdatper.
     */
    private static void imgCreate(final BaseFragment fragment, final View subjectConvertView, int imgWidth,
            MainGridView gridView, final Subject subject) {

        gridView.setNumColumns(4);
        gridView.setOnTouchInvalidPositionListener(new OnTouchInvalidPositionListener() {
            @Override
            public boolean onTouchInvalidPosition(int motionEvent) {
                boolean isHanding = false;
                if (motionEvent == MotionEvent.ACTION_UP) {
                    Bundle bundle = new Bundle();
                    bundle.putString("subjectId", subject.subjectId);
                    fragment.startFragment(SubjectDetail.class, bundle);
                    isHanding = true;
                }
                return isHanding;
            }
        });

        Adapter adapter = gridView.getAdapter();

        if (adapter != null) {
            SubjectImageAdatper subjectImageAdatper = (SubjectImageAdatper) adapter;
            subjectImageAdatper.setParams(subject, imgWidth, fragment);
            subjectImageAdatper.notifyDataSetChanged();
        } else {
            adapter = new SubjectImageAdatper(subject, imgWidth, fragment);
            gridView.setAdapter((ListAdapter) adapter);
        }
    }

    /**
     * A MeasureSpec of 0 means UNSPECIFIED with size 0, so the view reports its natural size. That
     * width plus 20 dp is taken from the screen width, as in the worked example in
     * initImgAndVoteView.
     */
    private static int getImgWidth(Context context, View optionView) {
        optionView.measure(0, 0);
        int width = optionView.getMeasuredWidth();
        int imgsWidth = DeviceUtil.getScreenWidth(context) - (DensityUtil.dip2px(context, 20) + width);
        return imgsWidth;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    // 话题
    public static class TopicHolder {
        /**
         * Cached views of one topic_item row. fillTopic finds them once and then reuses them
         * through the row's tag.
         */
        TextView tvTopicName, tvCreateName, tvSubjectNum, tvSubjectLikeNum, tvImgNum;// 关注,//话题图片个数
        LinearLayout llSubjectLikeNum;
        ImageView ivImg;// 图片

        ImageView ivRecommend;
    }

    /**
     * Binds one topic row. The picture comes from the first image of the first photo if there is
     * one, otherwise from topicPhotoSign, otherwise from a drawable. The follow button reflects
     * mIsTopicLike. Tapping it requires a login and then calls followTopic. Tapping the row opens
     * TopicTheme with the topic's details.
     */
    public static View fillTopic(View convertView, final SubjectTopicModel data, final BaseFragment fragment) {
        final TopicHolder holder;
        final SubjectTopicModel subjectTopicModel = data;
        if (convertView == null) {
            holder = new TopicHolder();
            convertView = View.inflate(fragment.getContext(), R.layout.topic_item, null);
            holder.tvTopicName = (TextView) convertView.findViewById(R.id.tv_topic_name);// 话题名
            holder.tvCreateName = (TextView) convertView.findViewById(R.id.tv_founder);// 话题创建者
            holder.tvSubjectNum = (TextView) convertView.findViewById(R.id.tv_subject_num);// 帖子数
            holder.tvSubjectLikeNum = (TextView) convertView.findViewById(R.id.tv_topic_item_follow);// 关注人
            holder.llSubjectLikeNum = (LinearLayout) convertView.findViewById(R.id.ll_topic_item_follow);
            holder.tvImgNum = (TextView) convertView.findViewById(R.id.tv_img_num);// 图片个数

            holder.ivImg = (ImageView) convertView.findViewById(R.id.iv_img);

            holder.ivRecommend = (ImageView) convertView.findViewById(R.id.iv_topic_list_recommend);
            convertView.setTag(holder);
        } else {
            holder = (TopicHolder) convertView.getTag();
        }

        // The cast requires the layout to declare iv_img as a SelectableRoundedImageView. The 5 dp
        // corners are set again on every bind.
        holder.ivRecommend.setVisibility(subjectTopicModel.mIsRecommend ? View.VISIBLE : View.GONE);
        ((SelectableRoundedImageView) holder.ivImg).setCornerRadiusesDP(5, 5, 5, 5);
        // 图片
        if (subjectTopicModel.topicPhotoList != null && subjectTopicModel.topicPhotoList.size() > 0){// 有图片
            // If the view has no layout params, nothing is loaded and the recycled row keeps its
            // old picture.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.ivImg.getLayoutParams();
            if (params != null) {
                int height = params.height;
                int width = params.width;
                // The size string puts height first, so a view 200 px high and 300 px wide
                // requests "200*300". Some other image requests in this file put width first.
                ImageLoader.getInstance().displayImage(
                        PosterUtil.genImageUrl(subjectTopicModel.topicPhotoList.get(0).images[0].sign, "simple", height + "*"
                                + width), holder.ivImg, thumbnailOptions);
            }
        } else if (subjectTopicModel.topicPhotoSign != null){// 有图片
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.ivImg.getLayoutParams();
            if (params != null) {
                int height = params.height;
                int width = params.width;
                ImageLoader.getInstance().displayImage(
                        PosterUtil.genImageUrl(subjectTopicModel.topicPhotoSign, "simple", height + "*"
                                + width), holder.ivImg, thumbnailOptions);
            }
        } else { // 没有图片，显示默认图
            ImageLoader.getInstance().displayImage("drawable://2130839657", holder.ivImg);
        }
        holder.ivImg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bd = new Bundle();
                bd.putString("topicId", subjectTopicModel.topicId);
                bd.putString("tagShowName", subjectTopicModel.topicName);
                fragment.startFragment(TopicImageList.class, bd);
            }
        });

        // The topic name is shortened by StringUtil.ellipStr with a limit of 9 and wrapped in "# "
        // and " #".
        holder.tvTopicName.setText("# " + StringUtil.ellipStr(subjectTopicModel.topicName, 9) + " #");// 话题名
        holder.tvImgNum.setText(subjectTopicModel.topicPhotoCount + "");// 图片个数

        // Without a creator, the view keeps the text from the previous bind.
        if (subjectTopicModel.mUser != null) // 创建人
            holder.tvCreateName.setText("[创建人] " + subjectTopicModel.mUser.getNickName());
        holder.tvSubjectNum.setText("已有" + subjectTopicModel.subjectCount + "个精彩帖子");// 帖子数
        if (subjectTopicModel.mIsTopicLike) {
            setLike(holder.llSubjectLikeNum, holder.tvSubjectLikeNum, subjectTopicModel.topicLikeCount);
        } else {
            setDisLike(holder.llSubjectLikeNum, holder.tvSubjectLikeNum, subjectTopicModel.topicLikeCount);
        }
        holder.llSubjectLikeNum.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // When the user is not logged in, the follow action runs only after a successful
                // login. A failed login drops the tap.
                if (!UserManager.isLogin()) {
                    UserManager.toLogin(fragment.getActivity(), new UserManager.LoginCallback() {
                        @Override
                        public void onLoginSuccess(UserInfo userInfo) {
                            followTopic(v, subjectTopicModel, fragment);
                        }

                        @Override
                        public void onLoginFailed(int errCode, String errMsg) {
                        }
                    });
                } else {
                    followTopic(v, subjectTopicModel, fragment);
                }
            }
        });

        convertView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bd = new Bundle();
                // The sign is added only when there is a first photo. The other values are always
                // added, and the creator's name may be null.
                if (subjectTopicModel.topicPhotoList != null && subjectTopicModel.topicPhotoList.size() > 0)// 有图片
                    bd.putString("sign", subjectTopicModel.topicPhotoList.get(0).images[0].sign);
                bd.putString("topicName", subjectTopicModel.topicName);// 话题名字
                bd.putInt("topicPhotoCount", subjectTopicModel.topicPhotoCount);// 该话题的图片数量
                bd.putString("userNickName",
                        subjectTopicModel.mUser != null ? subjectTopicModel.mUser.getNickName() : null);// 话题创建人
                bd.putInt("subjectCount", subjectTopicModel.subjectCount);
                bd.putString("topicId", subjectTopicModel.topicId);// 该话题id
                bd.putBoolean("mIsTopicLike", subjectTopicModel.mIsTopicLike);
                fragment.startFragment(TopicTheme.class, bd);
            }
        });

        return convertView;
    }

    /**
     * Finds the count label inside the tapped container. When the topic is followed, it sends
     * Secret.cancelFollowTopic; success lowers the count and shows the follow label with that
     * count. When it is not followed, it sends Secret.followTopicById; success raises the count,
     * shows the cancel label and a toast. Example with a count of 7: a successful unfollow shows
     * "关注(6)", and a successful follow stores 8 and shows "取消关注".
     */
    static void followTopic(final View llSubjectLikeNum, final SubjectTopicModel subjectTopicModel, final BaseFragment fragment) {
        final TextView tvSubjectLikeNum = (TextView) llSubjectLikeNum.findViewById(R.id.tv_topic_item_follow);
        // The local flag flips at once, before the request, so a quick second tap sends the
        // opposite request; a failed request flips it back. The count and label change only
        // after the server succeeds.
        if(subjectTopicModel.mIsTopicLike){//取消关注
            subjectTopicModel.mIsTopicLike = false;
            BaseApi.requestApi(ParamBuild
                    .create()
                    .add("cmd", "Secret.cancelFollowTopic")
                    .add("ownerUserId", UserManager.getUserId())
                    .add("topicId", subjectTopicModel.topicId),
                   new BaseGirlListener() {
                        @Override
                        protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                            // The pre-decrement stores the new count in the model and shows the
                            // same value.
                            setDisLike(llSubjectLikeNum,tvSubjectLikeNum,--subjectTopicModel.topicLikeCount);
                        }

                        @Override
                        public void onError(Request<ApiResponse> request, DescribableException error) {
                            // Both error paths restore the flag and then hand control to the base
                            // listener's handling.
                            subjectTopicModel.mIsTopicLike = true;
                            super.onError(request, error);
                        }

                        @Override
                        protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
                            subjectTopicModel.mIsTopicLike = true;
                            super.onResponseError(request, data);
                        }
                    });
        }else{//关注
            subjectTopicModel.mIsTopicLike = true;
            BaseApi.requestApi(ParamBuild
                     .create()
                     .add("cmd", "Secret.followTopicById")
                     .add("ownerUserId",  UserManager.getUserId())
                     .add("topicId", subjectTopicModel.topicId),
                   new BaseGirlListener() {
                       @Override
                       protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                           // The pre-increment keeps the model's count current even though setLike
                           // does not display it.
                           setLike(llSubjectLikeNum,tvSubjectLikeNum,++subjectTopicModel.topicLikeCount);
                           ToastUtil.shortToast(fragment.getContext(), R.string.topic_attention_succeed);
                       }

                       @Override
                       public void onError(Request<ApiResponse> request, DescribableException error) {
                           subjectTopicModel.mIsTopicLike = false;
                           super.onError(request, error);
                       }

                       @Override
                       protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
                           subjectTopicModel.mIsTopicLike = false;
                           super.onResponseError(request, data);
                       }
                   });
        }
    }

    /**
     * Shows the follow label with the current count, on the not-followed background.
     */
    private static void setDisLike(final View llSubjectLikeNum, final TextView tvSubjectLikeNum,final int topicLikeCount) {
        tvSubjectLikeNum.setText("关注(" + topicLikeCount + ")");
        llSubjectLikeNum.setBackgroundResource(R.drawable.bg_topic_focus);
    }

    /**
     * Shows a fixed cancel label on the followed background. The count argument is not displayed.
     */
    private static void setLike(final View llSubjectLikeNum, final TextView tvSubjectLikeNum,final int topicLikeCount ) {
        tvSubjectLikeNum.setText("取消关注");
        llSubjectLikeNum.setBackgroundResource(R.drawable.bg_topic_has_focused);
    }

    /**
     * 有登陆状态检查的点击事件，如果未登陆先提示登陆
     */
    static abstract class ClickListenerWithCheckLoginState implements OnClickListener {
        /**
         * Holds the view of the latest click. It is set before the login check, so
         * actionOnViewClick can animate it even when it runs later, after a login.
         */
        protected View viewClicked;
        private Context context;

        /**
         * The context is used only to start the login flow.
         */
        public ClickListenerWithCheckLoginState(Context context) {
            this.context = context;
        }

        /**
         * onClick is final, so subclasses cannot skip the login check. A logged-in user gets the
         * action at once. Otherwise, the action runs only if the login succeeds; a failed login
         * drops the click.
         */
        @Override
        public final void onClick(View view) {
            viewClicked = view;
            if (!UserManager.isLogin()) {
                UserManager.toLogin(context, new LoginCallback() {
                    @Override
                    public void onLoginSuccess(UserInfo userInfo) {
                        actionOnViewClick();
                    }

                    @Override
                    public void onLoginFailed(int errCode, String errMsg) {
                    }
                });
            } else {
                actionOnViewClick();
            }
        }

        /**
         * Called with viewClicked already set to the view that was tapped.
         */
        public abstract void actionOnViewClick();
    }

}
