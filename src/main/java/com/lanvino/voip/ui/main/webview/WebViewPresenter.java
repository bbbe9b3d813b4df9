package com.lanvino.voip.ui.main.webview;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;

/**
 * Presenter of the web view screen, which only shows the page it is given.
 */
public class WebViewPresenter extends AbstractPresenter {
}
