/*
 * Response subclass carrying one group's id, name, type, description, member count, creation time,
 * owner and permission as public strings. The MODEL_GROUP_ constants give the int codes 0, 1 and 2
 * for public, verification and private groups.
 */
package com.cyvitro.girlsecret.ccp.group.model;

import com.hisun.phone.core.voice.model.Response;

/**
 * 
 * 即时消息组相关信息
 */
public class IMGroup extends Response{

	private static final long serialVersionUID = 1317673848969906965L;
	
	/* 群组好友列表模式-公开群 */
	public static final int MODEL_GROUP_PUBLIC = 0;
	/* 群组好友列表模式-验证群 */
	public static final int MODEL_GROUP_AUTHENTICATION = 1;
	/* 群组好友列表模式-私有群 */
	public static final int MODEL_GROUP_PRIVATE = 2;

	/**全局群组ID  */
	public String groupId = null;
	/** 群名称	  */
	public String name = null ;
	/** 群类型	  */
	public String type = null;
	/** 群描述	  */
	public String declared = null;
	/** 群员数量	  */
	public String count ;
	/** 群创建时间	  */
	public String createdDate = null;
	/** 群主账号	  */
	public String owner;
	/** 群状态 */
	public String permission = null;

}
