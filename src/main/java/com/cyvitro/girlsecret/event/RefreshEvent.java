package com.cyvitro.girlsecret.event;

/**
 * <p>
 * 这是一个刷新用的event
 * </p>
 */
public class RefreshEvent {

}
