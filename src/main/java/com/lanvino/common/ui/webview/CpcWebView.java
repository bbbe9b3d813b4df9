package com.lanvino.common.ui.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.onboarding.IOnboardingActions;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.common.util.http.HttpRequestParams;

/**
 * A web view that reports its pages to an {@link IWebViewListener}. Once given the controller, its
 * pages can report the device registration of the onboarding to it from JavaScript:
 * {@code Onboarding.registerDeviceResult(true)}.
 */
public class CpcWebView extends WebView {

	/** The name under which pages reach the onboarding controller. */
	public static final String ONBOARDING_JS_INTERFACE = "Onboarding";

	@Nullable
	private IWebViewListener mListener;

	public CpcWebView(Context context) {
		super(context);
		init();
	}

	public CpcWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
				if (mListener != null)
					mListener.onPageStarted(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (mListener != null)
					mListener.onPageFinished(url, view.getTitle());
			}

			/** The page itself failed (WebViewClient reports its parts' errors elsewhere). */
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (mListener != null)
					mListener.onPageError();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();
				if (mListener == null)
					return false;
				if (request.isRedirect())
					mListener.onRedirect(url);
				return mListener.shouldOverrideUrlLoading(url);
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				HttpRequestParams params = mListener != null ? mListener.handleHTTPAuth(realm) : null;
				if (params != null)
					handler.proceed(params.getUserName(), params.getPassword());
				else
					handler.cancel();
			}
		});
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (mListener != null)
					mListener.onPageLoadProgress(newProgress);
			}
		});
	}

	public void setWebViewListener(@Nullable IWebViewListener listener) {
		mListener = listener;
	}

	/**
	 * Lets the pages report to the controller (see the class comment); JavaScript must be on.
	 */
	@SuppressLint("AddJavascriptInterface")
	public void setController(IController controller) {
		IOnboardingActions onboarding = controller.getOnboardingController().getEvents();
		addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void registerDeviceResult(boolean successful) {
				// Called on a thread of the web view; observers are told on the main thread.
				ThreadExecutors.scheduleForegroundWork(() -> onboarding.reportRegisterDeviceResult(successful));
			}
		}, ONBOARDING_JS_INTERFACE);
	}

	/**
	 * Loads the URL anew, from the server.
	 */
	public void refreshUrl(String url) {
		loadUrl(url);
	}
}
