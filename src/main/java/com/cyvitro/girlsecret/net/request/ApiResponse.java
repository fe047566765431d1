/*
 * Untyped form of the server envelope: err and the messages as strings, with res and ext kept as
 * raw Gson trees, so callers can read fields without a model type. Helpers read "datas" and
 * "count" from res, and "counter", "user" and "reward" from ext, turning absent parts into null, 0
 * or blank objects. jsonString rebuilds the envelope as JSON text so it can be parsed again, which
 * getSubjectList relies on.
 */
package com.cyvitro.girlsecret.net.request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.cyvitro.girlsecret.model.Reward;
import com.cyvitro.girlsecret.model.Subject;
import com.cyvitro.girlsecret.model.User;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.utils.GsonUtil;

import java.util.List;

/**
 * 网络请求数据返回结果
 */
public class ApiResponse extends BaseData {
	private static final long serialVersionUID = -2935382994347899174L;

	public String err;
	public String errMsg;
	public String errUserMsg;
	public JsonElement res;
	public JsonElement ext;

	public static ApiResponse parse(String jsonString) throws Exception {
		return GsonUtil.fromJson(jsonString, ApiResponse.class);
	}

	public String jsonString() {
		// Example: err "ok", null messages, res {"count":2} and no ext give {"err":"ok",
		// "errMsg":"", "errUserMsg":"", "res":{"count":2}, "ext":null}.
		String json = "{\"err\":\"" + getErr() + "\", \"errMsg\":\"" + getErrMsg() + "\", \"errUserMsg\":\"" + getErrUserMsg() + "\", \"res\":" + res + ", \"ext\":" + ext + "}";
		return json;
	}

	public boolean fail() {
		// Exact match against "ok"; expects err non-null, unlike getErr, which maps null to "".
		return !err.equals("ok");
	}

	public String getErr() {
		return err != null ? err : "";
	}

	public String getErrMsg() {
		return errMsg != null ? errMsg : "";
	}

	public String getErrUserMsg() {
		return errUserMsg != null ? errUserMsg : "";
	}

	public JsonArray getDatas() {
		if (res != null) {
			// res must be a JSON object and datas a JSON array here, or getAsJsonObject or
			// getAsJsonArray throws.
			JsonObject o = res.getAsJsonObject();
			if (null != o && o.has("datas"))
				return o.get("datas").getAsJsonArray();
		}
		return null;
	}

	public JsonElement getDatasWithJsonElement() {
		if (res != null) {
			JsonObject o = res.getAsJsonObject();
			if (null != o && o.has("datas"))
				return o.get("datas");
		}
		return null;
	}

	/**
	 * Returns the server's count field, or 0 when res or count is absent; res must be a JSON
	 * object.
	 */
	public int getCount() {
		if (res != null) {
			JsonObject jo = res.getAsJsonObject();
			if (!jo.isJsonNull() && jo.has("count"))
				return jo.get("count").getAsInt();
		}
		return 0;
	}

	public JsonObject getExt() {
		// A JSON null ext returns null here instead of throwing from getAsJsonObject.
		if (ext != null && !ext.isJsonNull()) {
			JsonObject jo = ext.getAsJsonObject();
			if (!jo.isJsonNull())
				return jo;
		}
		return null;
	}

	/**
	 * Returns the raw counter object, not a Counter instance.
	 */
	public JsonObject getCounter() {
		JsonObject o = getExt();
		if (o != null && o.has("counter"))
			return o.get("counter").getAsJsonObject();
		return null;
	}

	/**
	 * An absent ext, user map or ID gives a blank User, and any parse error is printed and also
	 * gives a blank User. Example: with ext {"user":{"u1":{...}}}, "u1" is parsed and "u2" gets a
	 * blank User.
	 */
	public User getExtUser(String id) {
		try {
			if (ext != null && ext.getAsJsonObject().has("user")) {
				JsonElement element = ext.getAsJsonObject().get("user");
				if (null != element) {
					JsonObject JsonUsers = element.getAsJsonObject();
					if (JsonUsers.has(id)) {
						User ret = GsonUtil.fromJson(JsonUsers.get(id).toString(), User.class);
						return ret;
					}
				}
			}
			return new User();
		} catch (Exception e) {
			e.printStackTrace();
			return new User();
		}
	}

	/**
	 * Fields missing from reward keep Reward's defaults; for example, {"reward":{"gainDew":5}}
	 * sets only gainDew to 5.
	 */
	public Reward getExtReward() {
		Reward reward = new Reward();
		JsonObject o = getExt();
		if (o != null && o.has("reward")) {
			JsonObject rewardElement = o.get("reward").getAsJsonObject();
			if (rewardElement.has("gainMoney")) {
				reward.setGainMoney(rewardElement.get("gainMoney").getAsInt());
			}
			if (rewardElement.has("gainDew")) {
				reward.setGainDew(rewardElement.get("gainDew").getAsInt());
			}
			if (rewardElement.has("describe")) {
				reward.setDescribe(rewardElement.get("describe").getAsString());
			}

		}
		return reward;
	}

	/**
	 * The subjects of a subject-list response, each filled from its ext; empty if it does not parse.
	 */
	public List<Subject> getSubjectList(ApiResponse response) {
		// Works on the response argument, not on this object. The argument is serialized through
		// jsonString so Subject.parseList sees the full envelope, including ext.
		return Subject.parseList(response.jsonString());
	}

	public JsonElement getRes() {
		return res;
	}

	public void setRes(JsonElement res) {
		this.res = res;
	}

	public void setErr(String err) {
		this.err = err;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public void setErrUserMsg(String errUserMsg) {
		this.errUserMsg = errUserMsg;
	}

	public void setExt(JsonElement ext) {
		this.ext = ext;
	}

	public boolean isNeedLoginErr() {
		// Exact, case-sensitive match, unlike Response.needLogin, which ignores case; a null err
		// gives false.
		return "err.auth.loginNeed".equals(err) || "err.auth.needLogin".equals(err);
	}
}
