/*
 * Reports a page start and a page end to the analytics agent, under the subclass's simple class
 * name, on every resume and pause, and forwards both events to StatisticsUtil.
 */
package com.cyvitro.girlsecret.ui.activity;

import com.umeng.analytics.MobclickAgent;
import com.cyvitro.girlsecret.utils.StatisticsUtil;

/**
 * 需要进行页面统计的使用此类
 */
public abstract class StatisticsBaseActivity extends com.cyvitro.girlsecret.ui.activity.BaseActivity {  
	
	@Override
	protected void onResume() { 
		MobclickAgent.onPageStart(this.getClass().getSimpleName());
		super.onResume();
		StatisticsUtil.onStatResume(this); 
	}   
 
	@Override
	protected void onPause() { 
		MobclickAgent.onPageEnd(this.getClass().getSimpleName());
		super.onPause();
		StatisticsUtil.onStatPause(this); 
	}
	
}
