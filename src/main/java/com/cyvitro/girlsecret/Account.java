/*
 * Keeps one process-wide account object that answers profile questions from an in-memory UserInfo
 * and writes profile fields, location, a sub-account, a blacklist, a gesture password and a retry
 * counter to the private "account" preferences file. getInstance builds it once from the
 * application context. The constructor captures the current UserInfo from UserManager, registers
 * the object as a preference listener and loads any saved sub-account. The profile getters read
 * the UserInfo captured at construction or last passed to setCurrentUser, not the preferences.
 * Login results reach the UI through a single optional LoginCallback.
 */
package com.cyvitro.girlsecret;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cyvitro.girlsecret.model.User;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.utils.GsonUtil;
import com.cyvitro.girlsecret.utils.MD5Util;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class Account implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String PREF_NICKNAME = "nick_name";
    private static final String PREF_SIGN = "sign";
    private static final String PREF_SEX = "sex";
    private static final String PREF_HOBBY = "hobby";
    private static final String PREF_BIRTH_YEAR = "birth_year";
    private static final String PREF_BIRTH_MONTH = "birth_month";
    private static final String PREF_BIRTH_DAY = "birth_day";
    private static final String PREF_HOROSCOPE = "horoscope";
    private static final String PREF_LOGIN_TIME = "login_time";
    private static final String PREF_HEAD_IMAGE_RESOURCE_NAME = "head_image_resource_name";
    private static final String PREF_LATITUDE = "latitude";
    private static final String PREF_LONGITUDE = "longitude";
    private static final String PREF_SUB_ACCOUNT = "pref_sub_account";

    private static final String PREF_BLACK_LIST = "black_list";

    private static final String PREFERENCES_NAME = "account";
    private static final String KEY_GESTURE_PASS = "key_gesture_pass";
    /**
     * Preference key for the retry counter, which is stored as one of the leftCount strings rather
     * than as a number.
     */
    private static final String KEY_LEFT_ERROR_COUNT_ENCRY = "tmp_bb";
    /**
     * A string's position in this array is the count it encodes, so the six entries cover counts 0
     * through 5. setLeftErrorCount and getLeftErrorCount both rely on this order.
     */
    private static String[] leftCount = { "adasfdlaksdjfalskfds",
            "afsadfsjdfsdfsdfsdfa", "yunsdfsdfsdfsdfsdfss",
            "afdasdfsafdadsfadssa", "sdfasdfasdfasdfadsfa",
            "asfdasddddduiiyyyttt" };
    private static Account sInstance;
    private final SharedPreferences mPreferences;
    /**
     * Root of the app's private data directory, used to find the preferences XML file on disk.
     */
    private final String mDataDir;

    public void setCurrentUser(UserInfo currentUser) {
        this.currentUser = currentUser;
    }

    private UserInfo currentUser;
    public static final int LOGIN_TYPE_QZONE = 3;
    public static final int LOGIN_TYPE_SINA_WEIBO = 2;
    public static final int LOGIN_TYPE_WEIXIN = 4;
    public static final int LOGIN_STATUS_CANNELED = 255;

    /**
     * The current user is read only once here. A null from UserManager would make the profile
     * getters throw until setCurrentUser supplies a value.
     */
    private Account(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        mDataDir = context.getApplicationInfo().dataDir;
        currentUser = UserManager.getUserInfo();
        sync();
    }

    /**
     * Synchronizing on the class means only one instance is created even if several threads make
     * the first call at once. Keeping the application context means the singleton holds no
     * Activity.
     */
    public static Account getInstance(Context context) {
        synchronized (Account.class) {
            if (sInstance == null) {
                sInstance = new Account(context.getApplicationContext());
            }
        }

        return sInstance;
    }

    /**
     * Also fills the sub-account cache from preferences, so later getVoipId calls need not parse
     * JSON.
     */
    public void sync() {
        mPreferences.registerOnSharedPreferenceChangeListener(this);
        getCCPAccount();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (TextUtils.isEmpty(key)) {
            // do nothing
        }
    }

    /**
     * Get SPSSID
     */
    public String getSPSSID() {
        return currentUser.getSPSSID();
    }


    /**
     * Get UserId
     */
    public String getUid() {
        return String.valueOf(currentUser.getUserId());
    }

    /**
     * Get NickName
     */
    public String getNickName() {

        return currentUser.getNickName();
    }

    /**
     * Get Level
     */
    public String getLever() {
        // Converts the numeric level to decimal text, e.g. level 7 gives "7".
        return new StringBuilder(String.valueOf(currentUser.getLevel())).toString();
    }

    /**
     * Get HeadImage
     */
    public String getHeadImageResourceName() {
        return currentUser.getHeadImageSign();
    }

    public void setHeadImageResourceName(String headImageResourceName) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PREF_HEAD_IMAGE_RESOURCE_NAME, headImageResourceName);
        editor.commit();
    }

    /**
     * set location
     */
    public void setLocation(double latitude, double longitude) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putFloat(PREF_LATITUDE, (float) latitude);
        editor.putFloat(PREF_LONGITUDE, (float) longitude);
        editor.commit();
    }

    /**
     * Get Sex
     */
    public String getSex() {
        return currentUser.getSex();
    }

    public void setSex(String sex) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PREF_SEX, sex);
        editor.commit();
    }

    /**
     * Get LoginTime
     */
    public long getLoginTime() {
        return currentUser.getLoginTime();
    }

    /**
     * Builds a User from the cached UserInfo only. Horoscope, birth date, hobby and
     * self-description keep their defaults.
     */
    public User getUser() {
        User user = new User();
        user.userId = getUid();
        user.nickName = getNickName();
        user.headImageSign = getHeadImageResourceName();
        user.sex = getSex();
        user.loginTime = getLoginTime();
        return user;
    }

    public void saveUserInfo(User user) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        // Uses one editor so that all profile fields land in a single commit.
        _saveUserInfo(editor, user);
        editor.commit();
    }

    private void _saveUserInfo(SharedPreferences.Editor editor, User user) {
        editor.putString(PREF_NICKNAME, user.nickName);
        editor.putString(PREF_HEAD_IMAGE_RESOURCE_NAME, user.headImageSign);
        editor.putString(PREF_SEX, user.sex);
        editor.putLong(PREF_LOGIN_TIME, user.loginTime);
        editor.putInt(PREF_HOROSCOPE, user.horoscope);
        editor.putInt(PREF_BIRTH_YEAR, user.birthYear);
        editor.putInt(PREF_BIRTH_MONTH, user.birthMonth);
        editor.putInt(PREF_BIRTH_DAY, user.birthDay);
        editor.putString(PREF_HOBBY, user.hobby);
        editor.putString(PREF_SIGN, user.selfDescription);
    }

    private User.CCPAccount mCcpAccount;

    /**
     * A null account clears the cache and stored JSON only when fource is true. Otherwise the call
     * leaves both unchanged.
     */
    public void saveSubAccount(User.CCPAccount ccpAccount, boolean fource) {
        if (ccpAccount != null) {
            mCcpAccount = ccpAccount;
            mPreferences.edit().putString(PREF_SUB_ACCOUNT, GsonUtil.toJson(mCcpAccount)).commit();
        } else if (fource) {
            // The stored JSON and the account cached in memory are both cleared.
            mCcpAccount = null;
            mPreferences.edit().remove(PREF_SUB_ACCOUNT).commit();
        }
    }

    /**
     * Parses the stored JSON on first use and caches the result. With nothing stored it returns
     * null and tries again on the next call.
     */
    public User.CCPAccount getCCPAccount() {
        if (mCcpAccount == null) {
            String json = mPreferences.getString(PREF_SUB_ACCOUNT, "");
            if (!TextUtils.isEmpty(json)) {
                mCcpAccount = GsonUtil.fromJson(json, User.CCPAccount.class);
            }
        }
        return mCcpAccount;
    }

    public String getVoipId() {
        if (mCcpAccount == null) {
            mCcpAccount = getCCPAccount();
        }

        // Falls back to an empty string when there is no account or its voipAccount is empty, so
        // callers never receive null.
        return mCcpAccount != null && !TextUtils.isEmpty(mCcpAccount.voipAccount) ? mCcpAccount.voipAccount : "";
    }

    @SuppressLint("NewApi")
    public void setBlackList(Set<String> blackList) {
        mPreferences.edit().putStringSet(PREF_BLACK_LIST, blackList).commit();
    }

    @SuppressLint("NewApi")
    public Set<String> getBlackList() {
        // With nothing stored, a new empty set is returned.
        Set<String> blackList = mPreferences.getStringSet(PREF_BLACK_LIST, new HashSet<String>());
        return blackList;
    }

    /**
     * 返回当前是否处于登录状态
     */
    public boolean isLogin() {
        return UserManager.isLogin();
    }

    /**
     * Receiver for login outcomes. Only one is held at a time, and a later setLoginCallback
     * replaces it.
     */
    public interface LoginCallback {
        void onLoginFailed(int errorCode, String errorDesc);

        void onLoginSuccess(UserInfo response);
    }

    private LoginCallback mCallback;

    public void setLoginCallback(LoginCallback callback) {
        mCallback = callback;
    }

    /**
     * Does nothing when no callback is set.
     */
    public void onLoginSuccess(UserInfo response) {
        if (mCallback != null) {
            mCallback.onLoginSuccess(response);
        }
    }

    public void onLoginFailed(int errCode, String errMsg) {
        if (mCallback != null) {
            mCallback.onLoginFailed(errCode, errMsg);
        }
    }

    public Boolean getSharePreferenceState() {
        // Checks for the backing XML file directly, so it reports whether these preferences exist
        // on disk yet, e.g. false on a fresh install.
        File mFile = new File(mDataDir, "shared_prefs/" + PREFERENCES_NAME + ".xml");
        if (!mFile.exists()) {
            return false;
        } else {
            return true;
        }
    }

    public void setPassword(String pass) {
        // The key is suffixed with the MD5 of the current user id, so each user on the device has
        // a separate gesture password.
        mPreferences
                .edit()
                .putString(
                        KEY_GESTURE_PASS + "_"
                                + MD5Util.MD5(String.valueOf(UserManager.getUserId())), pass)
                .commit();
        // Saving a new password resets the remaining attempts to Constants.MAX_ERROR_COUNT. A
        // value outside 0 to 5 would clear the counter instead.
        setLeftErrorCount(Constants.MAX_ERROR_COUNT);
    }

    public String getPassword() {
        return mPreferences.getString(
                KEY_GESTURE_PASS + "_"
                        + MD5Util.MD5(String.valueOf(UserManager.getUserId())), "");
    }

    /**
     * Returns -1 both when no counter is stored and when the stored string matches no entry.
     * Otherwise it returns the matching index, e.g. the fourth entry yields 3.
     */
    public int getLeftErrorCount() {
        int mleft = -1;
        String mLeftCountEncrypted = mPreferences.getString(
                KEY_LEFT_ERROR_COUNT_ENCRY, null);

        if (mLeftCountEncrypted != null) {
            for (int i = 0; i <= 5; i++) {
                // Matching ignores case, so a stored string differing only in letter case still
                // decodes.
                if (mLeftCountEncrypted.equalsIgnoreCase(leftCount[i])) {
                    mleft = i;
                    break;
                }
            }
        } else {
            return -1;
        }

        return mleft;
    }

    public void setLeftErrorCount(int count) {
        String mLeftCountString = null;
        // Counts outside 0 to 5 store null, which getLeftErrorCount later reads back as -1.
        if (count >= 0 && count <= 5) {

            mLeftCountString = leftCount[count];
        }

        mPreferences.edit()
                .putString(KEY_LEFT_ERROR_COUNT_ENCRY, mLeftCountString)
                .commit();

    }
}
