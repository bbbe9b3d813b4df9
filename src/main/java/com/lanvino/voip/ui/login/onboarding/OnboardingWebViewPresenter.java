/*
 * Drives the web-based onboarding screen. It supplies the screen with the page URL, a loading page
 * and a failure page. It also listens to web view callbacks, onboarding results and network
 * changes, and turns them into presenter events for the subscribed screen. Observers are attached
 * in onCreate and detached in onDestroy. When device registration succeeds, it either sends the
 * screen to the login form or logs in with the stored provisioning settings.
 */
package com.lanvino.voip.ui.login.onboarding;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.RawRes;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.onboarding.IOnboardingObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.ui.webview.IWebViewListener;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.HttpRequestParams;
import com.lanvino.voip.R;

import java.io.IOException;
import java.io.InputStream;

public class OnboardingWebViewPresenter extends AbstractPresenter implements IWebViewListener, IOnboardingObserver, INetworkObserver {

    private final static String TAG = "OnboardingWebViewPresenter";

    /**
     * Events sent to the subscribed screen; ERROR_PAGE_LOADED carries page HTML and REFRESH_URL
     * carries a URL as event data.
     */
    public enum Events implements IPresenterEventTypeEnum {
        LOADING_FINISHED, REFRESH_URL, ERROR_PAGE_LOADED, PROMPT_FOR_CREDENTIALS
    }

    /**
     * Kept so onDestroy detaches from the same module instance that onCreate attached to.
     */
    private NetworkModule mNetworkModule;

    @Override
    @MainThread
    public void onCreate() {
        super.onCreate();
        // Needed so onRegisterDeviceResult is delivered; undone in onDestroy.
        mObservables.onboarding.attachWeakObserver(this);
        mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
        mNetworkModule.attachWeakObserver(OnboardingWebViewPresenter.this);
    }

    @MainThread
    @Override
    public void onDestroy() {
        super.onDestroy();
        mObservables.onboarding.detachObserver(this);
        mNetworkModule.detachObserver(this);
    }

    /**
     * @return Url that screen should open.
     */
    String getUrlToLoad() {
        // Reads the configured onboarding URL setting and passes it through
        // LocalString.getBrandedString before the screen loads it.
        return LocalString.getBrandedString(getContext(), Controllers.get().settings.getStr(ESetting.UrlToOnboardingWebPage));
    }

    String getLoadingPage() {
        return getString(R.string.LocalConnectingHtmlPage);
    }

    /**
     * onError page to be displayed when can't connect to the CPC WebPage.
     */
    protected String getFailedPage() {
        return getResourcePage(R.raw.onboarding_failedtoconnect);
    }

    /**
     * Starts a provisioning login only when username, password and server URL are all non-empty
     * and returns true; otherwise logs which values are present, with the password masked, and
     * returns false. Example: empty server URL gives false and no logIn call.
     */
    boolean attemptToLogIn() {
        String username = mControllers.settings.getStr(ESetting.ProvisioningUsername);
        String password = mControllers.settings.getStr(ESetting.ProvisioningPassword);
        String serverUrl = mControllers.settings.getStr(ESetting.ProvisioningServerUrl);

        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(serverUrl)) {
            mControllers.provisioning.logIn(username, password, serverUrl);
            return true;
        }
        debug("[Onboarding] attemptToLogIn(): Parameters missing. \nUsername: " + username
                + "\nPassword: " + (TextUtils.isEmpty(password) ? "<empty>" : "<hidden>") + "\nServer URL: " + serverUrl);
        return false;
    }

    /**
     * Reads a raw resource page as text; returns an empty string if it can't be read.
     */
    private String getResourcePage(@RawRes int resourcePage) {
        // Stays empty if reading throws IOException, so callers can test isEmpty().
        String pageText = "";
        try (InputStream inputStream = getResources().openRawResource(resourcePage)) {
            // The buffer is sized by the byte count the stream reports as available.
            byte[] b = new byte[inputStream.available()];
            inputStream.read(b);
            // Decodes the bytes with the platform default charset.
            pageText = new String(b);
        } catch (IOException e) {
            Log.e(TAG, "[Onboarding] getErrorPage(): Unable to get the error page.", e);
        }
        return pageText;
    }

    @Override
    public HttpRequestParams handleHTTPAuth(String realm) {
        // Supplies no request parameters for any HTTP auth realm.
        return null;
    }

    @Override
    public void onPageStarted(String url) {
        android.util.Log.i(TAG, "onPageStarted: " + url);
    }

    @Override
    public void onPageLoadProgress(int percentDone) {
    }

    @Override
    public void onPageFinished(String url, String title) {
        // The screen reacts by hiding its progress bar.
        firePresenterEvent(Events.LOADING_FINISHED);
    }

    @Override
    public boolean onPageError() {
        // The raw resource is read through offloadLightWork, and the error event fires only when
        // the page text is non-empty.
        offloadLightWork(() -> {
            if  (!getFailedPage().isEmpty()) {
                firePresenterEvent(Events.ERROR_PAGE_LOADED, getFailedPage());
            }
        });
        return true;
    }

    @Override
    public void onRedirect(String url) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // The base class never takes over navigation; subclasses override this to inspect URLs.
        return false;
    }

    @Override
    public void onNetworkConnected(@NonNull ENetworkType type, @NonNull EMobileType mobileType) {
    }

    @Override
    public void onNetworkDisconnected() {
        // Unlike onPageError, reads the failed page on the calling thread and fires the event
        // without an emptiness check.
        firePresenterEvent(OnboardingWebViewPresenter.Events.ERROR_PAGE_LOADED, getFailedPage());
    }

    @Override
    public void onRegisterDeviceResult(boolean successful) {
        // A failed registration fires nothing. On success, the onboarding controller decides
        // whether to send the screen to the login form or to log in directly; the attemptToLogIn
        // result is not used here.
        if (successful) {
            if (mControllers.onboarding.forceLoginScreenOnCompletedOnboarding()) {
                firePresenterEvent(Events.PROMPT_FOR_CREDENTIALS);
            } else {
                attemptToLogIn();
            }
        }
    }
}
