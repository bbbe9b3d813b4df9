package com.lanvino.common.controller.accounts;

import static com.lanvino.common.controller.accounts.AccountsTest.await;
import static com.lanvino.common.controller.accounts.AccountsTest.awaitChannel;
import static com.lanvino.common.controller.accounts.AccountsTest.awaitRegistrationThreads;
import static com.lanvino.common.controller.accounts.AccountsTest.startStack;
import static com.lanvino.common.controller.accounts.AccountsTest.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EPublicPushType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.PushMessageDispatcher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Registration jobs through AccountsCtrl over the SDK stand-in: SIP push (public and legacy) across
 * background and foreground, push events, the push test, voicemail counts and XMPP accounts. The
 * push server is a local HTTP server named by the PushServerUrl setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RegistrationTest {

    private Context mContext;
    private AccountsCtrl mCtrl;
    private HttpServer mPushServer;
    private String mServerUrl;
    private volatile boolean mRefusing;
    /** The type of each request the push server got (create, subscribe, pushRequest…). */
    private final List<String> mRequests = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mCtrl = new AccountsCtrl(mContext);
        mCtrl.onStartCtrl(AccountsTest.unlicensedController());

        mPushServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mPushServer.createContext("/", this::answer);
        mPushServer.start();

        Settings settings = Settings.get(mContext);
        settings.set(ESetting.FeaturePush, true);
        settings.set(ESetting.PushAccountsManagedByClient, true);
        mServerUrl = "http://127.0.0.1:" + mPushServer.getAddress().getPort() + "/push";
        settings.set(ESetting.PushServerUrl, mServerUrl);
        settings.set(ESetting.GcmRegistrationId, "device-token");
    }

    @After
    public void tearDown() throws InterruptedException {
        for (Account account : mCtrl.getAccounts()) {
            mCtrl.deleteAccount(account);
        }
        ((Accounts) Accounts.get(mContext)).destroy();
        awaitRegistrationThreads();
        mPushServer.stop(0);
        Settings.get(mContext).destroy();
    }

    /**
     * Answers every request with success; a test request also sends the test push.
     */
    private void answer(HttpExchange exchange) throws IOException {
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                body.write(b);
            }
            JSONObject request = new JSONObject(body.toString("UTF-8"));
            String block = request.keys().next();
            String type = request.getJSONObject(block).optString("type", block);
            mRequests.add(type);
            JSONObject result = new JSONObject().put("errorCode", mRefusing ? "403" : "0");
            if (mRefusing) {
                result.put("errorText", "Forbidden").put("errorContext", "");
            } else if ("create".equals(type) || "subscribe".equals(type)) {
                result.put("servingClusterURL", mServerUrl);
            }
            byte[] answer = new JSONObject().put(block, result).toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(mRefusing ? 403 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
            if ("test".equals(type)) {
                // the test push comes a little later, as from the push service
                JSONObject test = request.getJSONObject(block);
                Bundle push = push("tunnelTest", test.getString("accountUUID"));
                push.putString("testPushID", test.getString("testPushID"));
                push.putString("sessionId", "test-session");
                push.putString("tunnelURL", "wss://tunnel.example.com");
                new Timer(true).schedule(new TimerTask() {
                    @Override
                    public void run() {
                        PushMessageDispatcher.INSTANCE.dispatch(push);
                    }
                }, 500);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private Account pushAccount(EPublicPushType mode) {
        AccountTemplate template = template(EAccountType.Sip, "alice");
        template.set(EAccountSetting.UsePushNotifications, true);
        template.set(EAccountSetting.PublicPushMode, mode);
        template.set(EAccountSetting.PushAccountUUID, "uuid-1");
        return mCtrl.createAccount(template).account;
    }

    /** A push of the service for the account. */
    private Bundle push(String event, String accountUuid) {
        Bundle push = new Bundle();
        push.putString("event", event);
        push.putString("accountUUID", accountUuid);
        push.putString("servingClusterURL", mServerUrl);
        return push;
    }

    @Test
    public void publicPushReplacesSipInTheBackgroundAndSipReturnsInTheForeground() throws InterruptedException {
        Account alice = pushAccount(EPublicPushType.DualAlternate);
        startStack(mContext, mCtrl);
        awaitChannel(alice, ERegistrationChannel.Sip, ERegistrationState.Registered);

        mCtrl.onAppInBackground();
        awaitChannel(alice, ERegistrationChannel.PublicPush, ERegistrationState.Registered);
        awaitChannel(alice, ERegistrationChannel.Sip, ERegistrationState.Unregistered);

        mCtrl.onAppInForeground();
        awaitChannel(alice, ERegistrationChannel.Sip, ERegistrationState.Registered);
        awaitChannel(alice, ERegistrationChannel.PublicPush, ERegistrationState.Unregistered);
        assertEquals("[create, subscribe, unsubscribe]", mRequests.subList(0, 3).toString());
    }

    @Test
    public void aRefusedPushRegistrationDoesNotFailARegisteredAccount() throws InterruptedException {
        mRefusing = true;
        Account alice = pushAccount(EPublicPushType.DualPersistent);
        startStack(mContext, mCtrl);

        awaitChannel(alice, ERegistrationChannel.Sip, ERegistrationState.Registered);
        awaitChannel(alice, ERegistrationChannel.PublicPush, ERegistrationState.RegistrationFailed);
        assertEquals(ERegistrationState.Registered, alice.getState());
        assertTrue(mCtrl.getAccounts(AccountsFilter.SIP_FAILED_PUSH).contains(alice));
    }

    @Test
    public void legacyPushReplacesSipInTheBackground() throws InterruptedException {
        Settings.get(mContext).set(ESetting.PushAccountsManagedByClient, false);
        Account alice = pushAccount(EPublicPushType.DualAlternate);
        startStack(mContext, mCtrl);
        awaitChannel(alice, ERegistrationChannel.Sip, ERegistrationState.Registered);

        mCtrl.onAppInBackground();
        awaitChannel(alice, ERegistrationChannel.LegacyPush, ERegistrationState.Registered);
        awaitChannel(alice, ERegistrationChannel.Sip, ERegistrationState.Unregistered);
        assertEquals("[gcm]", mRequests.toString());
    }

    @Test
    public void aPushedCallOpensATunnelForItsAccount() throws InterruptedException {
        Account alice = pushAccount(EPublicPushType.DualPersistent);
        startStack(mContext, mCtrl);
        awaitChannel(alice, ERegistrationChannel.PublicPush, ERegistrationState.Registered);

        Bundle invite = push("tunnelInvite", "uuid-1");
        invite.putString("sessionId", "call-1");
        invite.putString("tunnelURL", "wss://tunnel.example.com");
        invite.putString("caller", "sip:bob@example.com;tag=1");
        PushMessageDispatcher.INSTANCE.dispatch(invite);

        await(() -> alice.getRegistrationManager().getChannelState(ERegistrationChannel.StrettoTunnel, "call-1") != null
                && alice.getRegistrationManager().getChannelState(ERegistrationChannel.StrettoTunnel, "call-1").getState() == ERegistrationState.Registered);
        assertEquals(ERegistrationState.Registered,
                alice.getRegistrationManager().getChannelState(ERegistrationChannel.StrettoTunnel, "call-1").getState());
        assertNotNull(alice.getChannelData(ERegistrationChannel.StrettoTunnel, "call-1").get(ERegistrationChannelData.SdkAccount));
    }

    @Test
    public void voicemailCountsFromAPushReachTheMwiObservers() throws InterruptedException {
        Account alice = pushAccount(EPublicPushType.DualPersistent);
        startStack(mContext, mCtrl);
        awaitChannel(alice, ERegistrationChannel.Sip, ERegistrationState.Registered);
        List<Account> told = new CopyOnWriteArrayList<>();
        mCtrl.getMwi().attachObserver(told::add);

        Bundle notify = push("tunnelNotify", "uuid-1");
        notify.putString("body", "Messages-Waiting: yes\r\nVoice-Message: 3/5 (0/0)\r\n");
        PushMessageDispatcher.INSTANCE.dispatch(notify);
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return !told.isEmpty();
        });

        assertSame(alice, told.get(0));
        assertEquals(3, mCtrl.getMwi().getCountOfNewMessagesForAllActiveAccounts());
        assertTrue(mCtrl.getMwi().isThereVMForActiveAccounts());
    }

    @Test
    public void thePushTestPassesWhenTheTestPushOpensATunnel() throws InterruptedException {
        startStack(mContext, mCtrl);
        AccountTemplate template = template(EAccountType.Sip, "tester");
        template.set(EAccountSetting.UsePushNotifications, true);
        Account tester = mCtrl.createTemporaryAccount(template).account;
        awaitChannel(tester, ERegistrationChannel.PublicPush, ERegistrationState.Registered);

        CountDownLatch done = new CountDownLatch(1);
        boolean[] passed = new boolean[1];
        assertTrue(tester.testPush((result, text) -> {
            passed[0] = result;
            done.countDown();
        }));

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(passed[0]);
    }

    @Test
    public void xmppAccountRegistersDirectly() throws InterruptedException {
        Account bob = mCtrl.createAccount(template(EAccountType.Xmpp, "bob")).account;
        startStack(mContext, mCtrl);

        awaitChannel(bob, ERegistrationChannel.Xmpp, ERegistrationState.Registered);
        assertNotNull(bob.getSdkXmppAccount());
    }

    @Test
    public void xmppPushAccountRegistersThroughTheCloudProxy() throws InterruptedException {
        Settings settings = Settings.get(mContext);
        settings.set(ESetting.AuthenticationServerBaseUrl, "https://auth.example.com");
        settings.set(ESetting.AuthServerPublicKey, "key");
        settings.set(ESetting.OrchestrationServerBaseUrl, "https://orchestration.example.com");
        AccountTemplate template = template(EAccountType.Xmpp, "bob");
        template.set(EAccountSetting.UsePushNotifications, true);
        Account bob = mCtrl.createAccount(template).account;
        startStack(mContext, mCtrl);

        awaitChannel(bob, ERegistrationChannel.XmppProxy, ERegistrationState.Registered);
        assertTrue(bob.getInt(EAccountSetting.XmppPushAccountHandle) > 0);

        mCtrl.onAppInBackground();
        awaitChannel(bob, ERegistrationChannel.XmppPush, ERegistrationState.Registered);
    }
}
