package com.cyvitro.girlsecret.ui.widget;

/**
 * Indicates the scroll state.
 */
public enum ScrollState {
    /**
     * STOP means no scrolling is in progress.
     */
    STOP, UP, DOWN
}
