package com.cyvitro.girlsecret.event;

/**
 * <p>
 * 这是一个功能开关改变的event
 * </p>
 */
public class FeatureChangeEvent {

}
