package com.lanvino.common.controller.accounts;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.EditText;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.im.IImData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.misc.EScreenList;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A second SMS-API account on the server of a first, on the started, licensed app: it is registered
 * over the remote-sync session that the first opened (the SDK stand-in's in-process server), and an
 * SMS typed in its conversation screen goes out and is marked sent; disabled, it is unregistered
 * while the first stays registered.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationSmsApiSecondAccountTest {

	@Test
	public void aSecondAccountOnTheServerRegistersOverTheSessionInUseAndSends() throws Exception {
		Settings.get(RuntimeEnvironment.getApplication()).set(ESetting.FeatureRemoteSync, true);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStartSupport.createStartedService(AppStartSupport.startedApp());
		Controllers.get().settings.set(ESetting.Sms, true);
		Account first = registered("15550100");
		Account second = registered("15550101");

		// the conversation screen opened on a number with the second account, as the call log's "send SMS" opens it
		Bundle args = new Bundle();
		args.putString("KEY_ACCOUNT", second.getNickname());
		args.putInt("CONVERSATION_TYPE", 4);
		args.putStringArrayList("SMS_NUMBERS", new ArrayList<>(Collections.singletonList("5550233")));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getNewScreenManager().flow(args).goTo(EScreenList.CONVERSATION);
		AppStartSupport.await("the conversation open", () -> main.findViewById(R.id.conv_screen_input) != null);
		((EditText) main.findViewById(R.id.conv_screen_input)).setText("On my way");
		main.findViewById(R.id.conv_screen_send).performClick();
		IImData imData = Controllers.get().im.getImData();
		AppStartSupport.await("marked sent", () -> imData.getAllSmsConversationsByModTime().size() == 1 && imData.getLastMessageForConversation(
				imData.getAllSmsConversationsByModTime().get(0).getId()).getStatus() == 2);

		Controllers.get().accounts.disableAccount(second);
		AppStartSupport.await("the second unregistered", () -> second.getState() == ERegistrationState.Unregistered);
		assertEquals(ERegistrationState.Registered, first.getState());
	}

	private static Account registered(String number) {
		AccountTemplate template = new AccountTemplate("sms", EAccountType.SmsApi, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, number);
		template.set(EAccountSetting.RemoteSyncServer, "wss://127.0.0.1/smsapi");
		template.set(EAccountSetting.RemoteSyncPassword, "secret");
		Account sms = Controllers.get().accounts.createAccount(template).account;
		AppStartSupport.await(number + " registered", () -> sms.getState() == ERegistrationState.Registered);
		return sms;
	}
}
