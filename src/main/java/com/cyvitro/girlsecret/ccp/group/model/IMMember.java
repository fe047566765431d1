/*
 * Response subclass describing one group member. Its profile strings default to null, while isBan
 * and rule are ints that start at 0.
 */
package com.cyvitro.girlsecret.ccp.group.model;

import com.hisun.phone.core.voice.model.Response;

/**
 * 群组成员相关的信息
 */
public class IMMember extends Response{

	private static final long serialVersionUID = 604352159818994119L;
	
	/** 成员账号	  */
	public String voipAccount = null;
	/** 成员名称	  */
	public String displayName = null;
	/** 成员性别	  */
	public String sex = null;
	/** 生日	  */
	public String birth = null;
	/** 成员电话	  */
	public String tel = null;
	/** 个性签名	  */
	public String sign = null;
	/** 邮箱	  */
	public String mail = null;
	/** 备注*/
	public String remark = null;
	public String belong = null;
	/**是否禁言*/
	public int isBan=0;
	public int rule=0;

}
