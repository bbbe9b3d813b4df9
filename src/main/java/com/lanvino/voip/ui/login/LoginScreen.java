/*
 * Login form. On creation it fills in the stored username. On creation and on every new
 * configuration, it re-enables the log-in button and shows the failure text if the configuration
 * carries KEY_ERROR. A tap on log in disables the button, hides the error and passes the typed
 * credentials to the presenter. The button stays disabled until LoginActivity's
 * onProvisioningError sends this screen a configuration holding the error.
 */
package com.lanvino.voip.ui.login;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

/**
 * Asks for the provisioning credentials and logs in; shows why the last login failed when its
 * configuration carries {@link #KEY_ERROR}.
 */
@Layout(R.layout.login_screen)
public class LoginScreen extends AbstractScreen<LoginPresenter> {

    /** Configuration key: the description of the failed login. */
    public static final String KEY_ERROR = "LOGIN_ERROR";

    @InjectView(R.id.login_screen_username)
    EditText mUsername;
    @InjectView(R.id.login_screen_password)
    EditText mPassword;
    @Clickable
    @InjectView(R.id.login_screen_log_in)
    Button mLogIn;
    @InjectView(R.id.login_screen_error)
    TextView mError;

    @NonNull
    @Override
    public Class<LoginPresenter> getPresenterClass() {
        return LoginPresenter.class;
    }

    @Override
    public void onCreate(@Nullable Bundle config) {
        super.onCreate(config);
        mUsername.setText(getPresenter().getStoredUsername());
        showError(config);
    }

    @Override
    public void onNewConfig(@Nullable Bundle config) {
        super.onNewConfig(config);
        showError(config);
    }

    @Override
    public void onDestroy(boolean isFinishing) {
        super.onDestroy(isFinishing);
        // Releases the presenter together with the screen, whether or not it is finishing.
        destroyPresenter();
    }

    @Override
    public void onClick(@NonNull View view) {
        super.onClick(view);
        if (view == mLogIn) {
            // Keeps a second log-in request from starting while the first is pending; showError is
            // what turns the button back on.
            mLogIn.setEnabled(false);
            mError.setVisibility(View.GONE);
            getPresenter().logIn(mUsername.getText().toString(), mPassword.getText().toString());
        }
    }

    private void showError(@Nullable Bundle config) {
        // The button is re-enabled for every configuration. A configuration without KEY_ERROR
        // leaves the error view as it was: hidden after a tap, or still showing an earlier
        // failure.
        mLogIn.setEnabled(true);
        if (config != null && config.containsKey(KEY_ERROR)) {
            mError.setText(getPresenter().getString(R.string.tLoginFailed, config.getString(KEY_ERROR)));
            mError.setVisibility(View.VISIBLE);
        }
    }
}
