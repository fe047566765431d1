/*
 * Response subclass wrapping a list of IMGroup entries; the list starts empty rather than null.
 */
package com.cyvitro.girlsecret.ccp.group.model;

import com.hisun.phone.core.voice.model.Response;

import java.util.ArrayList;

/**
 * 即时消息组列表类
 */
public class IMGroupList extends Response {

	private static final long serialVersionUID = -4170604618701147049L;
	
	public ArrayList<IMGroup> iMGroups = new ArrayList<IMGroup>();

}
