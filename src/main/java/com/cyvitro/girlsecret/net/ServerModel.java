/*
 * Model holding host and CDN host lists; its field names match NetCode's preference keys.
 */
package com.cyvitro.girlsecret.net;

import com.cyvitro.girlsecret.model.base.BaseData;

import java.util.List;

class ServerModel extends BaseData {

	private static final long serialVersionUID = 1L;

	List<String> host;
	List<String> cdnHost;

	public ServerModel() {}
	
}
