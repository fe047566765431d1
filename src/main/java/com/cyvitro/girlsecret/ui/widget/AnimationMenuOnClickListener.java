/*
 * Callbacks an AnimationMenu uses to report taps, with sub-buttons identified by index.
 */
package com.cyvitro.girlsecret.ui.widget;

public interface AnimationMenuOnClickListener {
    // 子项按钮的点击事件
    public void onSubBtnClick(AnimationMenu animationMenu,int idx);
    // 主按钮的点击事件
    public void onMainBtnClick(AnimationMenu animationMenu);
}
