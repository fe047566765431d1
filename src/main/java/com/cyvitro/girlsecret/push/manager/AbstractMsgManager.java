/*
 * Base for push message handlers, holding an XGPush text message in mMsg; subclasses implement
 * handleMsg to act on it with a Context.
 */
package com.cyvitro.girlsecret.push.manager;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.android.tpush.XGPushTextMessage;

/**
 * 推送管理类
 * 
 * 
 */
public abstract class AbstractMsgManager {
	protected XGPushTextMessage mMsg;

	public AbstractMsgManager getInstance(XGPushTextMessage msg) {
		if (msg != null) {
			TextUtils.isEmpty(msg.getCustomContent());
		}
		return null;
	}

	protected abstract void handleMsg(Context context);

}
