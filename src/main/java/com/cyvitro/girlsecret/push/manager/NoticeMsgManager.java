/*
 * Push handler whose handleMsg is empty, so messages routed to it cause no action.
 */
package com.cyvitro.girlsecret.push.manager;

import android.content.Context;

/**
 * 公告管理类
 * 
 * 
 */
public class NoticeMsgManager extends AbstractMsgManager {

	@Override
	protected void handleMsg(Context context) {

	}

}
