/*
 * Builds the legacy registration stack by hand: a SipRegContext over a RegManager with
 * SipPhoneAndroid and Settings, an old-style Account wrapping AccountData from a generic SIP
 * template, and a RegStatechartBase. The state chart's listener appends every status it reports to
 * a list. Login and logout finish asynchronously, so awaitLast polls that list until the expected
 * status is the last one.
 */
package com.lanvino.common.controller.accounts_old.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts_old.Account;
import com.lanvino.common.controller.accounts_old.EAccountStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.counterpath.sdk.android.SipPhoneAndroid;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The legacy registration state chart over the SDK stand-in: login registers the account, logout
 * unregisters it, and login needs a usable network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RegStatechartTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Destroys, after each test, the Settings obtained for this context with Settings.get
        // during the test.
        Settings.get(mContext).destroy();
    }

    @Test
    public void loginRegistersAndLogoutUnregistersOnAUsableNetworkOnly() throws InterruptedException {
        BriaGraph.INSTANCE.initialize((Application) mContext); // as the app's start does
        AccountTemplate template = new AccountTemplate("legacy", EAccountType.Sip, EAccTemplateType.Generic);
        template.set(EAccountSetting.UserName, "alice");
        template.set(EAccountSetting.Domain, "example.com");
        SipRegContext context = new SipRegContext(new RegManager(mContext, new SipPhoneAndroid(mContext), Settings.get(mContext)));
        context.setAccount(new Account(new AccountData(template)));
        // The listener is called from a thread other than the test's while the test reads the
        // list, hence the copy-on-write list.
        List<EAccountStatus> statuses = new CopyOnWriteArrayList<>();
        RegStatechartBase statechart = new RegStatechartBase(mContext, context, (account, status, info) -> statuses.add(status));

        // With no network, login is refused and returns false.
        assertFalse(statechart.login(INetworkObserver.ENetworkType.NONE));
        assertTrue(statechart.login(INetworkObserver.ENetworkType.WIFI));
        awaitLast(statuses, EAccountStatus.Registered);
        // The first status reported is TryingToRegister, before the final Registered.
        assertEquals(EAccountStatus.TryingToRegister, statuses.get(0));

        statechart.logout();
        awaitLast(statuses, EAccountStatus.Unregistered);
    }

    /**
     * Polls at most 250 times at 20 ms each, about 5 seconds, and then asserts on whatever status
     * is last.
     */
    private static void awaitLast(List<EAccountStatus> statuses, EAccountStatus status) throws InterruptedException {
        for (int i = 0; i < 250 && (statuses.isEmpty() || statuses.get(statuses.size() - 1) != status); i++) {
            Thread.sleep(20);
        }
        assertEquals(status, statuses.get(statuses.size() - 1));
    }
}
