/*
 * String keys for statistics events; the inline notes describe most of them as click counters.
 * Each is a compile-time constant, so Java copies its value into every class that uses it, and
 * changing a value requires recompiling those callers.
 */
package com.cyvitro.girlsecret.utils;

public final class StatisticsEvents {
    /**
     * The constructor is public even though the class holds only static constants, so an instance
     * carries no state.
     */
    public StatisticsEvents() {
    }

    /**
     * Early keys use lower snake_case values. From ME_SIGN_CLICK on, most values switch to
     * camelCase, so follow the style of the group a new key joins.
     */
    public static final String LOGIN_CLICK = "login_click";  //点击登录button，次数统计
    public static final String LOGOUT_CLICK = "logout_click";  //点击退出登录button，次数统计
    public static final String CLEAN_CACHE_CLICK = "clean_cache_click";  //点击清除缓存button，次数统计
    public static final String COMMENT_APP_CLICK = "comment_app_click";  //点击给我们评分button，次数统计
    public static final String SHARE_APP_CLICK = "share_app_click";
    public static final String ME_EDIT_CLICK = "me_edit_click";  //点击首页头像，进入个人中心页，次数统计
    public static final String OPEN_TRUTH_CLICK = "open_truth_click";  //点击【真心话】按钮，进入真心话页面，次数统计
    public static final String THE_TRUTH_CLICK = "the_truth_click";  //点击【开真心话】发起按钮，次数统计
    /**
     * The string value reads user_pass_click rather than matching the constant name; anything that
     * looks this event up must use the value.
     */
    public static final String USE_PASS_CLICK = "user_pass_click";  //点击【使用一次跳过机会】button，跳过开始真心话，次数统计
    public static final String THE_BET_CLICK = "the_bet_click";  //点击【来一发赌注】button，次数统计
    public static final String MSG_EDIT_CLICK = "msg_edit_click";  //点击消息输入框，次数统计
    public static final String EMOJI_CLICK = "emoji_click";  //点击表情，次数统计
    public static final String VOICE_CLICK = "voice_click";   //点击语音，次数统计
    public static final String BEAUTY_VOICE_CLICK = "beauty_voice_click";
    public static final String SEND_PHOTO_CLICK = "send_photo_click";  //点击发图button，次数统计
    public static final String CHAT_MENU_CLICK = "chat_menu_click";  //点击右上角菜单，次数统计
    public static final String CHAT_ADDTO_BLACK_CLICK = "chat_addto_black_click";    //点击右上角菜单→加入黑名单，次数统计
    public static final String CHAT_REPORT_CLICK = "chat_report_click";  //点击右上角菜单→举报，次数统计
    public static final String REFUSE_PUSH_CLICK = "refuse_push_click";  //点击右上角菜单→屏蔽消息，次数统计
    public static final String LOGIN_JUST_SCAN = "login_just_scan";  //跳过登录button，次数统计
    public static final String OPEN_ANTI_HARASS = "open_anti_harass"; //打开防骚扰通知消息等
    public static final String DEL_CHAT_HISTORY_CLICK = "del_chat_history_click";  //点击右上角菜单→清空聊天，次数统计
    public static final String ME_SETTING_CLICK = "me_setting_click"; //点击【设置】button，次数统计
    public static final String CLOSE_PUSH_SOUND_CLICK = "close_push_sound_click"; //点击关闭声音提醒，次数统计
    public static final String USER_PROTOCOL_CLICK = "user_protocol_click";  //点击《真心话大冒险用户条约》按钮，次数统计
    public static final String APP_RULE_CLICK = "app_rule_click";   //点击【规则】button，次数统计
    public static final String CHAT_TIME = "chat_time"; //聊天时间
    public static final String  CHOOSE_SEX ="choose_sex";  // 选择男女
    public static final String CHOOSE_GET_SMS_CODE="choose_get_sms_code"; // 点击获取验证码
    public static final String ME_MODIFY_HEADER = "me_modify_header";  // 个人中心修改头像
    public static final String ME_MODIFY_NAME = "me_modify_name";  // 个人中心修改昵称
    public static final String ME_SIGN_CLICK = "userCenterSignClick";
    /**
     * The value starts with chat and ends with _time, unlike the name, so recorded data appears
     * under that string.
     */
    public static final String CHOOSE_CHECK_SMS_CODE="chatchoose_check_sms_code_time"; // 点击验证验证码
    /**
     * The MAIN_ keys share a main prefix in their values. MAIN_SIGN_DIALOG_CLICK is the exception,
     * recorded as home_sign_dialog_click.
     */
    public static final String MAIN_BANNER_CLICK="mainBannerClick";
    public static final String ENTER_TODAY_TOPIC="enterTodayTopic";
    public static final String LIST_HEAD_CLICK="listHeadClick";
    public static final String MAIN_LIKE_CLICK="mainLikeClick";
    public static final String MAIN_DISLIKE_CLICK="mainDisLikeClick";
    public static final String MAIN_SIGN_CLICK="mainSignClick";
    public static final String LIST_SHARE_CLICK="listShareClick";
    public static final String APP_FIRST_START_TYPE="app_first_start_type";
    public static final String MAIN_HOT_OR_NEW_CLICK="mainHotOrNewClick";
    public static final String MAIN_NEW_SUBJECT_OR_COMMENT_CLICK="mainNewSubjOrCommClick";
    public static final String MAIN_TAG_PHOTO_CLICK="mainTagPhotoClick";
    public static final String  MAIN_OPEN_MENU_CLICK="mainOpenMenuClick";
    public static final String MAIN_LIST_ADD_TOPIC_CLICK="mainListAddTopicClick";
    public static final String MAIN_LIST_FOLLOW_TOPIC_CLICK="mainListFollowTopicClick";
    public static final String MAIN_SIGN_DIALOG_CLICK="home_sign_dialog_click";

    public static final String PUBLISH_SECRET_CLICK="publishSecretClick";
    public static final String PUBLISH_DIARY_CLICK="publishDiaryClick";


    //topic
    public static final String TOPIC_SHARE_CLICK="topicShareClick";
    public static final String TOPIC_ATTENTION_CLICK="topicAttentionClick";
    public static final String TOPIC_PUBLISH_CLICK="topicPublishClick";
    public static final String TOPIC_ALBUMC_LICK="topicAlbumClick";


    /**
     * Keys for the tag topic list. They are kept apart from the TOPIC_ keys above, although both
     * groups include an attention click.
     */
    public static final String TAG_TOPIC_LIST_CREATE_TOPIC_CLICK="tagTopicListCreateTopicClick";
    public static final String TAG_TOPIC_LIST_ATTENTION_CLICK="tagTopicListAttentionClick";


    /**
     * Among the DIARY_ keys, DIARY_COVER_TIME uses snake_case like CHAT_TIME while its three
     * siblings use camelCase. DIARY_COVER_OPEN_CLICK is recorded as diaryOverOpenClick.
     */
    public static final String DIARY_CHANGE_HEADER_CLICK="diaryChangeHeaderClick";
    public static final String DIARY_ADD_DIARY_CLICK="diaryAddDiaryClick";
    public static final String DIARY_COVER_OPEN_CLICK="diaryOverOpenClick";
    public static final String DIARY_COVER_TIME="diary_cover_time";


    /**
     * Every DETAILS_ value starts with details and ends in Click, so new detail-page keys can keep
     * that shape.
     */
    public static final String DETAILS_LIKE_CLICK="detailsLikeClick";
    public static final String DETAILS_FLOWER_CLICK="detailsFlowerClick";
    public static final String DETAILS_HEAD_CLICK="detailsHeadClick";
    public static final String DETAILS_FAVO_CLICK="detailsFavoClick";
    public static final String DETAILS_COMMENT_AREA_CLICK="detailsCommentAreaClick";
    public static final String DETAILS_LIKE_COMMENT_CLICK="detailsLikeCommentClick";
    public static final String DETAILS_REPLY_SUBJECT_CLICK="detailsReplySubjectClick";
    public static final String DETAILS_REPLY_COMMENT_CLICK="detailsReplyCommentClick";
    public static final String DETAILS_SHARE_CLICK="detailsShareClick";
    public static final String DETAILS_REPORT_CLICK="detailsReportClick";
    public static final String DETAILS_DISLIKE_CLICK="detailsDisLikeClick";
    public static final String DETAILS_FOLLOW_TOPIC_CLICK="detailsFollowTopicClick";
    public static final String DETAILS_RECOMMEND_TOPIC_CLICK = "detailsRecommendTopicClick";




    /**
     * FIND_FRIEND_ keys: the first four end in Click, while FIND_FRIEND_SHAKE_NUM ends in Num.
     */
    public static final String FIND_FRIEND_MORE_ONLINE_CLICK = "findFriendMoerOnLineClick";
    public static final String FIND_FRIEND_MORE_NEARBY_CLICK = "findFriendMoreNearbyClick";
    public static final String FIND_FRIEND_MORE_SIMILAR_CLICK = "findFriendMoreSimilarClick";
    public static final String FIND_FRIEND_FATE_CLICK = "findFriendFateClick";
    public static final String FIND_FRIEND_SHAKE_NUM = "findFriendShakeNum";


    /**
     * All OTHER_HOME_ values share the otherHome prefix and the Click suffix; keep that shape when
     * adding one.
     */
    public static final String OTHER_HOME_ADD_FRIEND_CLICK = "otherHomeAddFriendClick";
    public static final String OTHER_HOME_TASK_CLICK = "otherHomeTaskClick";
    public static final String OTHER_HOME_MSG_CLICK = "otherHomeMsgClick";
    public static final String OTHER_HOME_MONEY_CLICK = "otherHomeMoneyClick";
    public static final String OTHER_HOME_REPORT_CLICK = "otherHomeReportClick";
    public static final String OTHER_HOME_FLOWER_CLICK = "otherHomeFlowerClick";
    public static final String OTHER_HOME_SIGN_CLICK = "otherHomeSignClick";
}
