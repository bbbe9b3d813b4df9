package com.lanvino.common.controller.bw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.ui.login.BriaApplicationLoginTest;
import com.lanvino.voip.ui.login.LocalProvisioningServer;
import com.lanvino.voip.ui.login.LoginActivity;
import com.lanvino.voip.ui.main.contacts.broadworks.BriaApplicationBroadWorksDirectoryTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * The provisioning login of the licensed started app with BroadWorks on (own JVM, see pom): the
 * BroadWorks account is given the XSI credentials, or the provisioning ones where those are empty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartSupport.BroadWorksBrandApp.class)
public class BriaApplicationBroadWorksProvisionedLoginTest {

	private HttpServer mServer;

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop(0);
		}
	}

	/**
	 * With no XSI password set, the user passes the onboarding page and logs in to provisioning as
	 * alice/secret on the login screen: the BroadWorks account gets the password, not the user name.
	 */
	@Test
	public void loginGivesTheBroadWorksAccountTheProvisioningPassword() throws Exception {
		mServer = BriaApplicationBroadWorksDirectoryTest.xsiServer(new ArrayList<>(), "/services",
				BriaApplicationBroadWorksDirectoryTest.XSI + "<Services" + BriaApplicationBroadWorksDirectoryTest.NS + "/>");
		BriaApplicationBroadWorksDirectoryTest.startWithBroadWorks(mServer);
		AppStartSupport.createStartedService(RuntimeEnvironment.getApplication());
		Controllers controllers = Controllers.get();
		controllers.settings.set(ESetting.BroadWorksXsiPassword, "");
		try (LocalProvisioningServer server = new LocalProvisioningServer()) {
			controllers.settings.set(ESetting.FeatureProvisioning, true);
			controllers.settings.set(ESetting.ProvisioningServerUrl, server.url());
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			BriaApplicationLoginTest.deviceRegistered(login);
			BriaApplicationLoginTest.logIn(login, "alice", "secret");

			// one main-thread task at a time: the account is read as the login's answer left it, before
			// the provisioned account's registration gives it the credentials once more
			long end = System.currentTimeMillis() + 20_000;
			while (!login.isFinishing() && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
			assertEquals(EProvisioningState.LoggedIn, controllers.provisioning.getLoginState());
			assertEquals("secret", BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount().getStr(EAccountSetting.BwPassword));
		}
	}
}
