/*
 * Flattens one user's listing data into a single record. Gson can fill it from a response's res or
 * whole JSON, or parseList can assemble it by joining each FeatureFindUser entry with the ext user
 * and ext featureX list that share its otherUserId. Values such as similarity, level and loginTime
 * stay as strings, and similarity becomes a percent only when read. getBitmap later downloads a
 * circle head image for one list entry on a background thread, stores it in bitmap and reports
 * through OnGetBitmapListener.
 */
package com.cyvitro.girlsecret.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.JsonElement;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.utils.GsonUtil;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.StringUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class UserDetail extends BaseData {
    public static final String SEX_BOY = "M";
    public static final String SEX_GIRL = "F";
    public String userId;
    public String nickName;
    public String sex;
    public String level;
    public String headImageSign;
    public String similarity;
    public String distance;
    public String loginTime;

    public String isFriend;

    //其他信息
    public String status;
    public String reply;
    public String banPostTime;
    public String topicName;
    public String score;
    public String type;
    public String time;
    public String _logid;
    public String otherUserId;
    public String _proc;
    public String err;
    public String taskTime;
    public String taskName;
    public String taskNumber;
    public String taskLeve;
    public String ranking;
    public String selfDescription;
    public String birthYear;
    public String horoscope;
    public List<TrackMode> bubbleList;
    public String nextAllRain;
    public String currentAllRain;
    public Res res;

    public List<Feature> feature;
    /**
     * Key in the ext object of the map from otherUserId to that user's feature JSON.
     */
    private static final String featureX = "featureX";

    /**
     * Not filled by parsing; set only by getBitmap after a successful download.
     */
    public Bitmap bitmap;

    public String getSimilarity() {
        // Rounds the numeric text to a whole percent, as User.getSimilarity does, e.g. "66.5"
        // gives "67%".
        return Math.round(Double.parseDouble(similarity)) + "%";
    }

    public boolean isBoy() {
        return StringUtil.equalsIgnoreCase(sex, SEX_BOY);
    }

    public boolean isGirl() {
        return StringUtil.equalsIgnoreCase(sex, SEX_GIRL);
    }

    public String getHeadImageSign() {
        return headImageSign == null ? "" : headImageSign;
    }


    /**
     * Set by parseList to the ext user the record was built from; null after Gson parsing unless
     * the JSON has an mUser field.
     */
    public User mUser;

    public static UserDetail parseUserDetail(ApiResponse data) {
        // Parses only the res part of the response, whereas parseAllUserDetail parses the whole
        // JSON text.
        return GsonUtil.fromJson(data.res.toString(), UserDetail.class);
    }

    public static UserDetail parseAllUserDetail(ApiResponse data) {
        return GsonUtil.fromJson(data.jsonString(), UserDetail.class);
    }

    public static List<UserDetail> parseList(ApiResponse data) {
        // Keeps the order of the find list; each entry's id, similarity, distance, loginTime and
        // type come from the find entry, and name, sex, level and head sign from the ext user with
        // the same otherUserId.
        List<FeatureFindUser> mFeatureFindUserList = FeatureFindUser.parseList(data.jsonString());
        List<UserDetail> mUserDetailList = new ArrayList<>();
        for (int i = 0; i < mFeatureFindUserList.size(); i++) {
            String otherUserId = mFeatureFindUserList.get(i).otherUserId;
            User mUser = data.getExtUser(otherUserId);
            UserDetail mUserDetail = new UserDetail();
            mUserDetail.mUser = mUser;
            mUserDetail.otherUserId = otherUserId;
            mUserDetail.id = mFeatureFindUserList.get(i).id;
            mUserDetail.nickName = mUser.nickName;
            mUserDetail.userId = mUser.userId;
            mUserDetail.sex = mUser.sex;
            // getLevel turns a null level into "0".
            mUserDetail.level = mUser.getLevel();
            mUserDetail.headImageSign = mUser.headImageSign;
            mUserDetail.similarity = mFeatureFindUserList.get(i).similarity;
            mUserDetail.distance = mFeatureFindUserList.get(i).distance;
            mUserDetail.loginTime = mFeatureFindUserList.get(i).loginTime;
            mUserDetail.type = mFeatureFindUserList.get(i).type;
            // Reads ext.featureX[otherUserId]; when that id has no entry, feature is left null
            // rather than empty.
            JsonElement mFeatureJsonElement = data.ext.getAsJsonObject().get(featureX).getAsJsonObject().get(otherUserId);
            if (mFeatureJsonElement != null) {
                mUserDetail.feature = Feature.parseList(mFeatureJsonElement);
            }
            mUserDetailList.add(mUserDetail);
        }
        return mUserDetailList;
    }

    public static void getBitmap(final List<UserDetail> userDetailList, final int indext, final Context context, final String ImageSize, final UserDetail.OnGetBitmapListener listener) {

        // Each call starts its own thread, and the listener's methods run on that thread, not on
        // the caller's.
        new Thread() {
            @Override
            public void run() {

                String url = PosterUtil.genImageUrl(userDetailList.get(indext).getHeadImageSign(), "circle", ImageSize);
                try {
                    URL mUrl = new URL(url);
                    HttpURLConnection mConnection = (HttpURLConnection) mUrl.openConnection();
                    mConnection.setRequestMethod("GET");
                    // Connect timeout in milliseconds; only an HTTP 200 answer is decoded, any
                    // other code reports an error.
                    mConnection.setConnectTimeout(3000);
                    if (mConnection.getResponseCode() == 200) {
                        userDetailList.get(indext).bitmap = BitmapFactory.decodeStream(mConnection.getInputStream());
                        if (listener != null)
                            listener.onGetBitmapSucceed();
                    } else {
                        if (listener != null)
                            listener.onGetBitmapError();
                    }
                } catch (MalformedURLException e) {
                    if (listener != null)
                        listener.onGetBitmapError();
                    LogCat.d("MalformedURLException");
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null)
                        listener.onGetBitmapError();
                    LogCat.d("IOException");
                }
                super.run();
            }
        }.start();
    }


    public interface OnGetBitmapListener {

        void onGetBitmapSucceed();

        void onGetBitmapError();
    }

    /**
     * Shape of a nested res payload carrying a user, a topic and a diary.
     */
    public class Res {
        public User user;
        public TopicModel topic;
        public Calendar diary;

    }


}
