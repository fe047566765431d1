package com.cyvitro.girlsecret.event;

/**
 * <p>
 * 小红点相关event
 * </p>
 */
public class RedPointEvent {

}
