/*
 * Event object recording whether a comment message operation succeeded; the flag is set only at
 * construction.
 */
package com.cyvitro.girlsecret.event;

public class CommentMessageEvent {
	private boolean isSucceed = false;

	public CommentMessageEvent(boolean flag) {
		this.isSucceed = flag;
	}

	public boolean getIsSucceed() {
		return isSucceed;
	}

}
