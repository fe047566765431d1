// Stand-in for the Umeng social SDK's SHARE_MEDIA: the platforms the app signs in with or shares to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	QQ, SINA, WEIXIN, WEIXIN_CIRCLE, SMS
}
