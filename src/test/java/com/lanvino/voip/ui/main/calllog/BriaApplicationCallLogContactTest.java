package com.lanvino.voip.ui.main.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.ContactsApi;
import com.lanvino.common.controller.contacts.local.FakeContactsProvider;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Call log entries and the phone book on the licensed started app (own JVM, see pom): an entry of a
 * known contact opens that contact and, once IMPS is bought, an IM or an SMS to it; an unknown number updates
 * a chosen contact.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationCallLogContactTest {

	private final List<PresenterEvent> mEvents = new ArrayList<>();

	private PresenterEvent last() {
		return mEvents.get(mEvents.size() - 1);
	}

	@Test
	public void entriesOpenTheirContactMessageOrTextItBehindImpsAndUpdateAChosenContact() {
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		AppStartSupport.startedApp();
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		Controllers controllers = Controllers.get();
		controllers.settings.set(ESetting.ImPresence, true);
		controllers.settings.set(ESetting.Sms, true);
		AccountTemplate template = new AccountTemplate("test", EAccountType.Sip, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, "alice");
		template.set(EAccountSetting.Domain, "example.com");
		template.set(EAccountSetting.IsIMPresence, true);
		template.set(EAccountSetting.IsSMS, true);
		Account alice = controllers.accounts.createAccount(template).account;
		AppStartSupport.await("registered", () -> alice.getState() == ERegistrationState.Registered);

		ContactsApi contacts = BriaGraph.INSTANCE.getContactsApi();
		Contact ann = new Contact(Contact.Type.LOCAL, "");
		ann.setDisplayName("Ann Lee");
		ann.getPhones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_MOBILE, "5551234"));
		String annId = contacts.createContact(ann).blockingGet();
		BriaGraph.INSTANCE.getCallLogApi().put(
				new CallLogEntity(0, "5551234", CallType.INCOMING, 2, 0, "", alice.getId(), "alice", "example.com", "", "", "", "", false, "", false),
				new CallLogEntity(0, "5550000", CallType.MISSED, 1, 0, "", alice.getId(), "alice", "example.com", "", "", "", "", false, "", false))
				.blockingGet();

		CallLogListPresenter presenter = AppStartSupport.subscribed(new CallLogListPresenter(), mEvents);
		AppStartSupport.await("both entries", () -> presenter.getItemsCount() == 2);
		assertEquals("Ann Lee", presenter.getGroupItemAt(0).getDisplayName());

		assertTrue(presenter.isMenuViewContactEnabled(0));
		presenter.onMenuViewContact(0);
		assertEquals(CallLogListPresenter.Events.SHOW_CONTACT_DETAILS, last().getType());
		assertEquals(annId, ((Bundle) last().getData()).getString("CONTACT_ID"));

		assertFalse(presenter.isMenuSendImEnabled(0)); // IMPS not bought
		assertFalse(presenter.isMenuSendSmsEnabled(0));
		AppStore.get().setPurchasedForTest(EBillingItem.IMPSFeature.getProductId(), true);
		AppStartSupport.await("IM offered once IMPS is bought", () -> presenter.isMenuSendImEnabled(0));
		assertTrue(presenter.isMenuSendSmsEnabled(0));
		presenter.onMenuSendIm(0);
		assertEquals(CallLogListPresenter.Events.SHOW_CONVERSATION, last().getType());
		assertTrue(((Bundle) last().getData()).getStringArrayList("BUDDY_IDS").get(0).contains("5551234@example.com"));
		presenter.onMenuSendSms(0);
		assertEquals(CallLogListPresenter.Events.SHOW_CONVERSATION, last().getType());
		assertEquals(3, ((Bundle) last().getData()).getInt("CONVERSATION_TYPE")); // an SMS conversation
		assertTrue(((Bundle) last().getData()).getStringArrayList("SMS_NUMBERS").get(0).contains("5551234"));

		assertTrue(presenter.isMenuUpdateContactEnabled(1));
		presenter.onMenuUpdateContact(1);
		AppStartSupport.await("the contact picker", () -> last().getType() == CallLogListPresenter.Events.SHOW_CONTACT_PICKER);
		assertEquals(1, last().getData());
		presenter.onContactForUpdateSelected(annId, 1);
		Bundle edit = (Bundle) last().getData();
		ContactEditPresenter editor = AppStartSupport.subscribed(new ContactEditPresenter(), mEvents);
		editor.start(edit);
		editor.handleSaveContact(false);
		AppStartSupport.await("contact saved", () -> last().getType() == ContactEditPresenter.Events.CONTACT_SAVED);
		List<String> numbers = new ArrayList<>();
		for (PhoneNumber phone : contacts.getContact().byId(annId).withAllData().asMaybe().blockingGet().getPhones()) {
			numbers.add(phone.getNumber());
		}
		assertEquals(List.of("5551234", "5550000"), numbers);
		presenter.onDestroy();
	}
}
