package com.cyvitro.girlsecret.event;

/**
 * <p>
 * 这是一个用皮肤用的event
 * </p>
 */
public class UseThemeEvent {

}
