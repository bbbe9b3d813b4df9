/*
 * Robolectric tests drive an AccountsCtrl started against a proxy controller whose licence checks
 * all answer false, and collect every AccountsChangeInfo it reports. setUp initialises the app
 * graph, then builds and starts the controller, then attaches the observer. tearDown destroys the
 * shared Accounts instance, waits for registration threads and destroys Settings, so each test
 * starts from fresh state. Several tests destroy the Accounts instance partway through and call
 * Accounts.get again, checking that what was written is read back from storage. The static
 * template helper is also used by the other account test classes here.
 */
package com.lanvino.common.controller.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IRealCtrlBase;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilterWithTemporaryAccounts;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationActionThread;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;
import com.counterpath.sdk.android.SipPhoneAndroid;

import com.lanvino.common.modules.BriaGraph;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The account jobs through AccountsCtrl (looking up, creating, editing, deleting, enabling accounts,
 * the primary account, change and state observers) and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AccountsTest {

    /**
     * The Robolectric application, also the key passed to Accounts.get and Settings.get, so the
     * controller and the tests reach the same instances.
     */
    private Context mContext;
    private AccountsCtrl mCtrl;
    /**
     * Filled by the observer attached in setUp; tests read it only through changes(), which first
     * runs whatever is queued on the main looper.
     */
    private final List<AccountsChangeInfo> mChanges = new ArrayList<>();

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Done before the AccountsCtrl is built.
        BriaGraph.INSTANCE.initialize((Application) mContext); // as the app's start does
        mCtrl = new AccountsCtrl(mContext);
        // No SIP stack is handed over here; only aRefusedLicenceHoldsEveryAccountDisabled calls
        // startStack.
        mCtrl.onStartCtrl(unlicensedController());
        // Attached after onStartCtrl; createdAccountsAreStoredFoundAndTheFirstIsPrimary expects
        // exactly two entries after two creations.
        mCtrl.attachChangeObserver(mChanges::add);
    }

    /**
     * A controller whose licence controller refuses, as the licence server does.
     */
    static IController unlicensedController() {
        // Every method on the licence actions answers false, so each licence query the controller
        // makes is refused.
        ILicenseCtrlActions licence = proxy(ILicenseCtrlActions.class, (method, args) -> false);
        // Every method on the licence controller returns the refusing actions above, whatever it
        // is asked for.
        IRealCtrlBase<?, ?> licenceCtrl = proxy(IRealCtrlBase.class, (method, args) -> licence);
        // Only getLicenseCtrl is answered; any other controller method returns null.
        return proxy(IController.class, (method, args) -> "getLicenseCtrl".equals(method.getName()) ? licenceCtrl : null);
    }

    /**
     * The single callback behind each proxy, given the invoked interface method and its arguments.
     */
    interface Answer {
        Object answer(Method method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Answer answer) {
        // Methods declared by Object (equals, hashCode, toString) are invoked on the Answer lambda
        // itself, so a proxy can be printed or compared without every Answer handling them.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (object, method, args) -> method.getDeclaringClass() == Object.class ? method.invoke(answer, args) : answer.answer(method, args));
    }

    /** Starts the SIP stack the way the app does, and tells the controller. */
    static SipStackManager startStack(Context context, AccountsCtrl ctrl) {
        // The observable gets the stack before the controller does, so anything that reads the
        // observable while the controller handles the stack already finds this one.
        SipStackManager stack = new SipStackManager((Application) context, null, new SipPhoneAndroid(context));
        SipStackManagerInstanceObservable.notifyNewValue(stack);
        ctrl.onStackManagerInitialized(stack);
        return stack;
    }

    @After
    public void tearDown() throws InterruptedException {
        ((Accounts) Accounts.get(mContext)).destroy();
        // Accounts are destroyed first so their threads can wind down, and Settings is destroyed
        // only after those threads have been waited for.
        awaitRegistrationThreads();
        Settings.get(mContext).destroy();
    }

    /** Waits for the channels' threads to end, so that none reaches the next test's settings. */
    static void awaitRegistrationThreads() throws InterruptedException {
        // Scans every live thread in the JVM; each RegistrationActionThread gets at most 3000 ms,
        // and join returns quietly on timeout, so a stuck thread only delays teardown.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof RegistrationActionThread) {
                thread.join(3000);
            }
        }
    }

    static AccountTemplate template(EAccountType type, String user) {
        AccountTemplate template = new AccountTemplate("test", type, EAccTemplateType.Generic);
        template.set(EAccountSetting.UserName, user);
        template.set(EAccountSetting.Domain, "example.com");
        template.set(EAccountSetting.Password, "secret");
        return template;
    }

    private List<AccountsChangeInfo> changes() {
        // Runs the tasks queued on the main looper, so observer calls posted there have reached
        // mChanges before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return mChanges;
    }

    @Test
    public void createdAccountsAreStoredFoundAndTheFirstIsPrimary() {
        // Alice is created first, as SIP; bob second, as XMPP.
        Account alice = mCtrl.createAccount(template(EAccountType.Sip, "alice")).account;
        Account bob = mCtrl.createAccount(template(EAccountType.Xmpp, "bob")).account;

        assertSame(alice, mCtrl.getAccount(alice.getId()));
        assertSame(bob, mCtrl.getAccount("xmpp:bob@example.com"));
        // AccountsFilter.XMPP keeps bob only, giving 1.
        assertEquals(1, mCtrl.getAccounts(AccountsFilter.XMPP).size());
        // No primary was set, so the first created account, alice, is primary.
        assertSame(alice, mCtrl.getPrimaryAccount());
        // One change per creation: 2.
        assertEquals(2, changes().size());

        // another start reads them back from their settings slots
        ((Accounts) Accounts.get(mContext)).destroy();
        // After the destroy, Accounts.get builds a new instance that reloads both accounts; bob's
        // user name comes back as "bob".
        IAccounts again = Accounts.get(mContext);
        assertEquals(2, again.getAccounts().size());
        assertEquals("bob", again.getAccount(bob.getId()).getStr(EAccountSetting.UserName));
    }

    @Test
    public void thePrimaryAccountCanBeChosenUnlessBrandingForbidsIt() {
        mCtrl.createAccount(template(EAccountType.Sip, "alice"));
        Account bob = mCtrl.createAccount(template(EAccountType.Sip, "bob")).account;

        // The last change sets primaryAccountChanged for this call.
        mCtrl.setPrimaryAccount(bob);
        assertTrue(mCtrl.isPrimaryAccount(bob));
        assertTrue(changes().get(changes().size() - 1).primaryAccountChanged);

        Account alice = mCtrl.getAccount("sip:alice@example.com");
        // With FeatureDisableChangeDefaultAccount on, the following setPrimaryAccount is ignored
        // and bob stays primary.
        Settings.get(mContext).set(ESetting.FeatureDisableChangeDefaultAccount, true);
        mCtrl.setPrimaryAccount(alice);
        assertSame(bob, mCtrl.getPrimaryAccount());
    }

    @Test
    public void temporaryAccountsAreSeenOnlyByFiltersThatAskForThem() {
        Account stored = mCtrl.createAccount(template(EAccountType.Sip, "alice")).account;
        Account temporary = mCtrl.createTemporaryAccount(template(EAccountType.Sip, "conference")).account;

        // The temporary account always takes id Integer.MAX_VALUE, and the int lookup finds it
        // under that id.
        assertEquals(Integer.MAX_VALUE, temporary.getId());
        assertSame(temporary, mCtrl.getAccount(Integer.MAX_VALUE));
        // AccountsFilter.SIP counts only the stored account (1); a filter of the
        // IAccountsFilterWithTemporaryAccounts type with the same type test counts both (2).
        assertEquals(1, mCtrl.getAccounts(AccountsFilter.SIP).size());
        IAccountsFilterWithTemporaryAccounts sip = account -> account.getType() == EAccountType.Sip;
        assertEquals(2, mCtrl.getAccounts(sip).size());

        // A temporary account is not accepted as primary; the stored one stays.
        mCtrl.setPrimaryAccount(temporary);
        assertSame(stored, mCtrl.getPrimaryAccount());
        mCtrl.deleteAccount(temporary);
        assertNull(mCtrl.getAccount(Integer.MAX_VALUE));
    }

    @Test
    public void editedAccountsAreStoredAndObserversToldWhatChanged() {
        Account alice = mCtrl.createAccount(template(EAccountType.Sip, "alice")).account;

        AccountData.Transaction transaction = alice.getData().getTransaction();
        // DisplayName gets a new value; Domain is set to the value it already has.
        transaction.set(EAccountSetting.DisplayName, "Alice");
        transaction.set(EAccountSetting.Domain, "example.com");
        mCtrl.updateAccount(alice, transaction);

        AccountsChangeInfo change = changes().get(changes().size() - 1);
        // Only DisplayName is reported, because Domain did not change: "[DisplayName]".
        assertEquals("[DisplayName]", change.getChangedSettings(alice).toString());
        ((Accounts) Accounts.get(mContext)).destroy();
        // A fresh instance reads the edited display name "Alice" back from storage.
        assertEquals("Alice", Accounts.get(mContext).getAccount(alice.getId()).getStr(EAccountSetting.DisplayName));
    }

    @Test
    public void deletedAccountsLeaveStorageAndAnotherBecomesPrimary() {
        Account alice = mCtrl.createAccount(template(EAccountType.Sip, "alice")).account;
        Account bob = mCtrl.createAccount(template(EAccountType.Sip, "bob")).account;

        // Deleting the primary account makes the remaining one, bob, primary, and the last change
        // lists alice as removed.
        mCtrl.deleteAccount(alice);
        assertNull(mCtrl.getAccount(alice.getId()));
        assertSame(bob, mCtrl.getPrimaryAccount());
        assertSame(alice, changes().get(changes().size() - 1).getRemovedAccounts().get(0));

        // deleting it again fails: the error is kept on the account
        mCtrl.deleteAccount(alice);
        // Checked through the account's state rather than an exception, so a failed delete does
        // not throw.
        assertEquals(ERegistrationState.RegistrationFailed, alice.getState());
    }

    /** Registration begins behind the licence check: refused, every account is held disabled and none registers. */
    @Test
    public void aRefusedLicenceHoldsEveryAccountDisabled() {
        // Both accounts exist before the stack starts, so the licence check that follows covers
        // accounts already present.
        Account alice = mCtrl.createAccount(template(EAccountType.Sip, "alice")).account;
        Account bob = mCtrl.createAccount(template(EAccountType.Sip, "bob")).account;

        // Starting the stack runs the licence check against the refusing controller.
        startStack(mContext, mCtrl);

        // Both are disabled in memory, and alice shows RegistrationFailed.
        assertFalse(alice.isEnabled());
        assertFalse(bob.isEnabled());
        assertEquals(ERegistrationState.RegistrationFailed, alice.getState());
        // Enabling while the licence is refused has no effect; bob stays disabled.
        mCtrl.enableAccount(bob);
        assertFalse(bob.isEnabled());
        // storage still holds it enabled, for when the app is licensed
        ((Accounts) Accounts.get(mContext)).destroy();
        // The hold is not written to storage: a fresh instance reads bob's stored enabled flag as
        // true.
        assertTrue(Accounts.get(mContext).getAccount(bob.getId()).isEnabled());
    }
}
