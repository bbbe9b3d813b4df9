package com.lanvino.voip.ui.login.onboarding;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.voip.R;

@Layout(R.layout.onboarding_web_view_screen)
public class UbefoneWebViewScreen extends OnboardingWebViewScreen<UbefoneWebViewPresenter> {

    @SuppressWarnings("unused")
    private static final String TAG = "UbefoneWebViewScreen";

    @NonNull
    @Override
    public Class<UbefoneWebViewPresenter> getPresenterClass() {
        return UbefoneWebViewPresenter.class;
    }

    /**
     * Logs in automatically when the network is available and stored credentials exist, unless the
     * device activation limit was reached. Otherwise shows the onboarding page, or the failed page
     * when offline or after the activation limit was reached.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Set first so the listener is attached even when auto-login returns early.
        mWebView.setWebViewListener(getPresenter());
        // Detect return after the device activation limit was reached
        boolean returnFromNetworkAuth = savedInstanceState != null && savedInstanceState.containsKey("Device Activation Limit Reached");
        boolean networkIsConnected = getPresenter().networkAvailable();

        if (networkIsConnected && getPresenter().canToTryLogin() && !returnFromNetworkAuth) {
            // The web view is left unconfigured and unloaded on this path.
            getPresenter().attemptToLogIn();
            return;
        }

        mWebView.setBackgroundColor(0);
        mWebView.setController(Controllers.get().base);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.clearCache(true);

        // Offline or after the activation limit, the bundled failed page is shown instead of the
        // remote page.
        if (returnFromNetworkAuth || !networkIsConnected) {
            mWebView.loadData(getPresenter().getFailedPage(), "text/html", "utf-8");
        } else {
            mWebView.loadUrl(getPresenter().getUrlToLoad());
        }
    }

    @Override
    public void onNewConfig(@Nullable Bundle intentData) {
        super.onNewConfig(intentData);
        // The activation-limit flag can also arrive while the screen is open; the failed page then
        // replaces whatever is loaded.
        if (intentData != null && intentData.containsKey("Device Activation Limit Reached")) {
            mWebView.loadData(getPresenter().getFailedPage(), "text/html", "utf-8");
        }
    }
}
