/*
 * Sets the title and loads the page from the screen's config, both when it is created and when it
 * gets a new config. The title is kept in mTitle for getTitle, and updateTitle writes it into the
 * layout's own title view.
 */
package com.lanvino.voip.ui.main.webview;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.lanvino.common.ui.webview.CpcWebView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

/**
 * A web page in the app: the page of "webview_url", under the title "webview_title".
 */
@Layout(R.layout.web_view_screen)
public class WebViewScreen extends AbstractScreen<WebViewPresenter> {

	@InjectView(R.id.web_view_screen_title)
	private TextView mTitleView;

	@InjectView(R.id.web_view_screen_web_view)
	private CpcWebView mWebView;

	/**
	 * Null when the config has no title.
	 */
	@Nullable
	private String mTitle;

	@NonNull
	@Override
	public Class<? extends WebViewPresenter> getPresenterClass() {
		return WebViewPresenter.class;
	}

	@Nullable
	@Override
	public String getTitle() {
		return mTitle;
	}

	@Override
	public TextView getTitleView() {
		return mTitleView;
	}

	@MainThread
	@Override
	public void onCreate(@Nullable Bundle config) {
		super.onCreate(config);
		// Runs after the base onCreate, when the views are injected.
		show(config);
	}

	@MainThread
	@Override
	public void onNewConfig(@Nullable Bundle config) {
		super.onNewConfig(config);
		// A screen that is shown again takes the new title and page without being recreated.
		show(config);
	}

	private void show(@Nullable Bundle config) {
		// A config without a title clears the title left from an earlier config.
		mTitle = config != null ? config.getString("webview_title") : null;
		updateTitle();
		String url = config != null ? config.getString("webview_url") : null;
		// Without a URL, the page already loaded stays.
		if (url != null) {
			mWebView.loadUrl(url);
		}
	}
}
