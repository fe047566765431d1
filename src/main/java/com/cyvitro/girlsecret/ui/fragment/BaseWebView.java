package com.cyvitro.girlsecret.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.utils.ShareUtils;

/**
 * In-app web page. Arguments: "url" (the page), optional "title" (else the page's own title is
 * shown) and optional "shareUrl", "shareTitle", "shareContent", "shareImgUrl", which add a share
 * button to the title bar. Links open in the same view and back steps back through the pages.
 */
public class BaseWebView extends BaseFragment {
	private WebView mWebView;
	private String mTitle;
	private String mShareUrl;

	/**
	 * The loading indicator stays up until onPageFinished below hides it. With no url it is hidden
	 * straight away.
	 */
	@Override
	public boolean isLoadingShow() {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.web_view, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle args = getArguments();
		String url = args == null ? null : args.getString("url");
		mTitle = args == null ? null : args.getString("title");
		mShareUrl = args == null ? null : args.getString("shareUrl");
		if (!TextUtils.isEmpty(mTitle)) {
			setTitleName(mTitle);
		}
		// This is the same check onClick makes, so the share button never shows without a link to
		// share.
		if (!TextUtils.isEmpty(mShareUrl)) {
			setTitleRightName("分享");
		}

		mWebView = (WebView) view.findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// With a WebViewClient set, links load inside this view instead of being handed to a
		// browser app.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView webView, String pageUrl) {
				super.onPageFinished(webView, pageUrl);
				hideLoading();
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView webView, String title) {
				super.onReceivedTitle(webView, title);
				// A title given by the caller wins over the page's own.
				if (TextUtils.isEmpty(mTitle) && !TextUtils.isEmpty(title)) {
					setTitleName(title);
				}
			}
		});
		if (!TextUtils.isEmpty(url)) {
			mWebView.loadUrl(url);
		} else {
			hideLoading();
		}
	}

	/**
	 * The title-bar right button shares only when "shareUrl" was given. Every other click goes to
	 * the base class.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_ext && !TextUtils.isEmpty(mShareUrl)) {
			Bundle args = getArguments();
			ShareUtils.postShare(getActivity(), mShareUrl, args.getString("shareContent"),
					args.getString("shareImgUrl"), args.getString("shareTitle"));
			return;
		}
		super.onClick(v);
	}

	/**
	 * Back steps through the page history first. Once there is none, false lets the activity
	 * handle back and close.
	 */
	@Override
	public boolean interceptOnBackPressed() {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return false;
	}
}
