package com.lanvino.common.ui.webview;

import com.lanvino.common.util.http.HttpRequestParams;

/**
 * What a {@link CpcWebView} reports about the pages it loads.
 */
public interface IWebViewListener {

	/**
	 * The server asks for HTTP authentication.
	 * @return the credentials to answer with, or null to cancel the request
	 */
	HttpRequestParams handleHTTPAuth(String realm);

	void onPageStarted(String url);

	void onPageLoadProgress(int percentDone);

	void onPageFinished(String url, String title);

	/**
	 * The page could not be loaded.
	 * @return true when the listener handled the error, false to leave the web view's own error page
	 */
	boolean onPageError();

	/** The page being loaded redirects to the URL. */
	void onRedirect(String url);

	/**
	 * @return true when the listener takes over the URL, so the web view does not load it
	 */
	boolean shouldOverrideUrlLoading(String url);
}
