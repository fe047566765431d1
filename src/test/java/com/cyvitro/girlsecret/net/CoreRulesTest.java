package com.cyvitro.girlsecret.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.android.volley.Request;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.cache.disklrucache.DiskLruStringCache;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.User;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.model.base.Item;
import com.cyvitro.girlsecret.model.base.ResultParser;
import com.cyvitro.girlsecret.net.request.ApiListener;
import com.cyvitro.girlsecret.net.request.ApiRequest;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.utils.MD5Util;
import com.cyvitro.girlsecret.utils.Pref;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Rules of the core packages that every job rests on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    /**
     * Builds the signed-in user by hand, with no network. Requests read their SPSSID from what
     * saveUserInfo stores.
     */
    private static void signIn(int userId, String spssid) {
        UserInfo ui = new UserInfo();
        ui.setUserId(userId);
        ui.setSPSSID(spssid);
        ui.setLogin(true);
        UserManager.saveUserInfo(ui);
    }

    @Test
    public void everyRequestCarriesTheCommonFieldsAndASignatureOfSessionAndCommand() throws Exception {
        signIn(7, "sess-7");
        // With a null listener, the request is cancelled at once so nothing is sent. The
        // parameters are already complete when requestApi returns.
        ApiRequest req = BaseApi.requestApi(ParamBuild.create().add("cmd", "Secret.getUser2"), null);
        req.cancel();
        Map<String, String> p = req.getParamBuild().get();
        assertEquals("Secret.getUser2", p.get("cmd"));
        assertEquals("android", p.get("_sys"));
        assertEquals("sess-7", p.get("SPSSID"));
        assertEquals(SecretApplication.getInstance().getSDID(), p.get("_sdid"));
        // The SDID sent has a fixed length of 36 characters.
        assertEquals(36, p.get("_sdid").length());
        // The sign is the MD5 of session, command and "POSTER_KEY" joined with no separator:
        // "sess-7Secret.getUser2POSTER_KEY".
        assertEquals(MD5Util.MD5("sess-7" + "Secret.getUser2" + "POSTER_KEY"), p.get("_sign"));
        // another command under the same session signs differently
        ApiRequest other = BaseApi.requestApi(ParamBuild.create().add("cmd", "Secret.getUser"), null);
        other.cancel();
        assertNotEquals(p.get("_sign"), other.getParamBuild().get("_sign"));
        assertEquals(Request.Method.POST, req.getMethod());
    }

    @Test
    public void answersTurnIntoModelsOrErrors() throws Exception {
        // count comes from res.count, not from the list: 9 here against 2 items.
        ApiResponse ok = ApiResponse.parse("{\"err\":\"ok\",\"res\":{\"datas\":[{\"userId\":3},{\"userId\":4}],\"count\":9}}");
        assertFalse(ok.fail());
        assertEquals(2, ok.getDatas().size());
        assertEquals(9, ok.getCount());

        // The session travels in ext.login, apart from the model in res.
        Item<User> item = ResultParser.parse("{\"err\":\"ok\",\"res\":{\"userId\":5,\"nickName\":\"Lin\"},"
                + "\"ext\":{\"login\":{\"userId\":5,\"SPSSID\":\"abc\"}}}", new TypeToken<Item<User>>() {}.getType());
        assertEquals("Lin", item.res().getNickName());
        assertEquals("abc", item.ext.getLogin().getSPSSID());
        assertFalse(item.fail());

        // getErrUserMsg returns errUserMsg, not errMsg.
        ApiResponse err = ApiResponse.parse("{\"err\":\"err.auth.loginNeed\",\"errMsg\":\"m\",\"errUserMsg\":\"Please sign in\"}");
        assertTrue(err.fail());
        assertEquals("Please sign in", err.getErrUserMsg());
        Item<User> needLogin = ResultParser.parse("{\"err\":\"err.auth.loginNeed\",\"errUserMsg\":\"x\"}",
                new TypeToken<Item<User>>() {}.getType());
        // needLogin follows the err code "err.auth.loginNeed".
        assertTrue(needLogin.needLogin());
        // an answer that is no JSON gives no model
        assertNull(ResultParser.parse("<html>", new TypeToken<Item<User>>() {}.getType()));
    }

    @Test
    public void cachedAnswersServeWithinTheirTimeAndOfflineOnlyAfter() throws Exception {
        signIn(8, "sess-8");
        DiskLruStringCache cache = DiskLruStringCache.getInstance();
        // Lifetimes are in milliseconds: 60_000 is one minute, and the 1 ms entry has expired
        // after the 20 ms sleep.
        cache.putString("fresh", "{\"err\":\"ok\"}", 60_000);
        cache.putString("stale", "{\"err\":\"ok\"}", 1);
        Thread.sleep(20);
        assertEquals("{\"err\":\"ok\"}", cache.getString("fresh"));
        assertNull(cache.getString("stale"));
        ConnectivityManager cm = (ConnectivityManager) SecretApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, getString serves even expired entries.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("{\"err\":\"ok\"}", cache.getString("stale"));

        // BaseApi answers a cached command at once, from disk, without queueing a request
        ParamBuild param = ParamBuild.create().add("cmd", "Weather.get");
        // The param goes through startRequest once, so getCacheKey is taken from the param as
        // BaseApi fills it in. The request is cancelled before anything is sent.
        ApiRequest first = BaseApi.startRequest(Request.Method.POST, NetCode.api(), param, null, 0);
        first.cancel();
        cache.putString(param.getCacheKey(), "{\"err\":\"ok\",\"res\":{\"city\":\"X\"}}", 60_000);
        final ApiResponse[] got = new ApiResponse[1];
        ApiRequest second = BaseApi.startRequest(Request.Method.POST, NetCode.api(),
                ParamBuild.create().add("cmd", "Weather.get"), new ApiListener<ApiResponse>() {
                    @Override
                    public void onResponse(Request<ApiResponse> request, ApiResponse data) {
                        got[0] = data;
                    }

                    @Override
                    public void onError(Request<ApiResponse> request, DescribableException e) {
                    }
                }, 60_000);
        // A cache hit returns no request, and the listener has already been called before
        // startRequest returns, with no looper run.
        assertNull(second);
        assertEquals("X", got[0].res.getAsJsonObject().get("city").getAsString());
    }

    @Test
    public void eachUserHasHerOwnStore() {
        // Signing in as another user switches Pref.getUser and Pref.getUserFriend to that user's
        // stores.
        signIn(11, "a");
        Pref.getUser().put("LastSignData", "20261201");
        Pref.getUserFriend().put("FriendApplyMaxId", 4);
        signIn(12, "b");
        // The new user sees defaults, not user 11's values.
        assertEquals("", Pref.getUser().getString("LastSignData", ""));
        assertEquals(0, Pref.getUserFriend().getInt("FriendApplyMaxId", 0));
        Pref.getUser().put("LastSignData", "20261202");
        // Switching back brings user 11's values back, so each store is kept per user rather than
        // cleared.
        signIn(11, "a");
        assertEquals("20261201", Pref.getUser().getString("LastSignData", ""));
        assertEquals(4, Pref.getUserFriend().getInt("FriendApplyMaxId", 0));
    }
}
