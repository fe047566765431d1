package com.cyvitro.girlsecret.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Request;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.model.Subject;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.model.base.Item;
import com.cyvitro.girlsecret.model.base.ResultParser;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import standin.Backend;

/** The app's own API calls (BaseApi) answered by the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendStandInTest {

    /** What one call brought back: the answer, and whether it took the success path. */
    static final class Answer extends BaseGirlListener {
        ApiResponse data;
        Boolean ok;

        @Override
        protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
            this.data = data;
            ok = true;
        }

        @Override
        protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
            super.onResponseError(request, data);
            this.data = data;
            ok = false;
        }
    }

    static Answer call(ParamBuild param) {
        Answer a = new Answer();
        BaseApi.requestApi(param, a);
        long end = System.currentTimeMillis() + 15_000;
        while (a.ok == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertNotNull("no answer to " + param.get("cmd"), a.ok);
        return a;
    }

    @Before
    public void freshServer() {
        Backend.reset();
    }

    @Test
    public void whatOneCallStoresTheNextListsAndARefusalReachesTheUser() throws Exception {
        Answer login = call(ParamBuild.create().add("cmd", "Secret.login").add("thirdType", "QQ").add("thirdId", "qq-1")
                .add("accessToken", "t").add("sdid", SecretApplication.getInstance().getSDID()).add("ref", "login"));
        Item<UserInfo> info = ResultParser.parse(login.data.jsonString(), new TypeToken<Item<UserInfo>>() {}.getType());
        UserManager.saveUserInfo(info.ext.getLogin());
        assertTrue(UserManager.getUserId() > 0);

        assertTrue(call(ParamBuild.create().add("cmd", "Secret.addSecret").add("title", "Rain")
                .add("content", "It rained all day").add("anonymous", "N")).ok);
        Answer mine = call(ParamBuild.create().add("cmd", "Secret.getSubjectListWithCountByOwner")
                .add("ownerUserId", UserManager.getUserId()));
        List<Subject> list = Subject.parseList(mine.data.jsonString());
        assertEquals(1, list.size());
        assertEquals("Rain", list.get(0).title);

        assertTrue(call(ParamBuild.create().add("cmd", "Secret.addUserSign")).ok);
        Answer again = call(ParamBuild.create().add("cmd", "Secret.addUserSign"));
        assertFalse(again.ok);
        assertEquals(again.data.errUserMsg, ShadowToast.getTextOfLatestToast());
        assertFalse(again.data.errUserMsg.isEmpty());
    }

    @Test
    public void aSignedOutCallIsRefused() {
        UserManager.saveUserInfo(new UserInfo());
        Answer a = call(ParamBuild.create().add("cmd", "Secret.addSecret").add("title", "t").add("content", "c"));
        assertFalse(a.ok);
        assertTrue(a.data.isNeedLoginErr());
    }
}
