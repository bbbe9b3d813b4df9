/*
 * Hosts the onboarding web view. onCreate sets up the view with the presenter as its listener and
 * loads the presenter's URL. Between onStart and onStop the screen is subscribed to presenter
 * events, which hide the progress bar, show error HTML, reload a URL or move to the login screen.
 * The type parameter lets subclasses bind a presenter subclass.
 */
package com.lanvino.voip.ui.login.onboarding;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ProgressBar;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.ui.webview.CpcWebView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.login.misc.ELoginScreenList;

@Layout(R.layout.onboarding_web_view_screen)
public class OnboardingWebViewScreen<Presenter extends OnboardingWebViewPresenter> extends AbstractScreen<Presenter> {

    @SuppressWarnings("unused")
    private static final String TAG = "OnboardingWebViewScreen";

    @InjectView(R.id.onboarding_web_view_screen_web_view)
    CpcWebView mWebView;
    @InjectView(R.id.onboarding_web_view_screen_progress_bar)
    protected ProgressBar mProgressBar;

    @Override
    @NonNull
    public Class<Presenter> getPresenterClass() {
        // Unchecked cast of the base class; subclasses return their own presenter class instead.
        return (Class<Presenter>) OnboardingWebViewPresenter.class;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    @MainThread
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Colour value 0 is fully transparent ARGB, so the layout behind shows until the page
        // draws.
        mWebView.setBackgroundColor(0);
        mWebView.setController(Controllers.get().base);
        // Set before loadUrl so the presenter receives callbacks from the very first page load.
        mWebView.setWebViewListener(getPresenter());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Clearing the cache before loading makes the page come from the server rather than a
        // stored copy.
        mWebView.clearCache(true);
        mWebView.loadUrl(getPresenter().getUrlToLoad());
    }

    @Override
    @MainThread
    public void onStart(@Nullable Bundle intentData) {
        super.onStart(intentData);
        // Paired with unsubscribe in onStop, so events reach this screen only while it is started.
        getPresenter().subscribe(this);
    }

    @Override
    @MainThread
    public void onStop(boolean appGoesToBackground) {
        super.onStop(appGoesToBackground);
        getPresenter().unsubscribe();
    }

    @Override
    @MainThread
    public void onDestroy(boolean appGoesToBackground) {
        super.onDestroy(appGoesToBackground);
        // Ends the presenter's lifecycle, which triggers its observer detaching in onDestroy.
        destroyPresenter();
    }


    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {
        // Events of other enum types are ignored.
        if ((event.getType() instanceof OnboardingWebViewPresenter.Events)) {
            OnboardingWebViewPresenter.Events type = (OnboardingWebViewPresenter.Events) event.getType();
            switch (type) {
                case LOADING_FINISHED:
                    mProgressBar.setVisibility(View.GONE);
                    break;
                case ERROR_PAGE_LOADED:
                    // The data is the HTML string produced by the presenter's getFailedPage.
                    mWebView.loadData((String) event.getData(), "text/html", "utf-8");
                    break;
                case REFRESH_URL:
                    // The progress bar stays visible until the presenter fires LOADING_FINISHED
                    // for the reloaded page.
                    mProgressBar.setVisibility(View.VISIBLE);
                    mWebView.clearHistory();
                    mWebView.clearCache(true);
                    mWebView.refreshUrl((String) event.getData());
                    break;
                case PROMPT_FOR_CREDENTIALS:
                    mCoordinator.flow().goTo(ELoginScreenList.LOGIN_SCREEN);
                    break;
            }
        }
    }
}
