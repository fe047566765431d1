/*
 * Response subclass wrapping a list of IMMember entries; the list starts empty rather than null.
 */
package com.cyvitro.girlsecret.ccp.group.model;

import com.hisun.phone.core.voice.model.Response;

import java.util.ArrayList;

/**
 * 群组成员列表聚合类
 */
public class IMGroupMemberList extends Response{

	private static final long serialVersionUID = -1154987697316036493L;
	
	public ArrayList<IMMember> iMMemberList = new ArrayList<IMMember>();
}
