package com.lanvino.voip.ui.main.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Changing my IM status from the conversation list over the started app (a JVM of its own, see
 * pom): with no active IM account the presence icon only tells that the status cannot change; with
 * a registered XMPP account it opens the status change.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationImStatusChangeTest {

	@Test
	public void thePresenceIconOpensTheStatusChangeOnlyWithAnImAccount() {
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStore.get().setPurchasedForTest(EBillingItem.IMPSFeature.getProductId(), true);
		BriaApplication app = AppStartSupport.startedApp();
		List<PresenterEvent> events = new ArrayList<>();
		ConversationListPresenter presenter = new ConversationListPresenter();
		presenter.onCreate();
		presenter.subscribe(new AbstractScreen<ConversationListPresenter>() {
			@Override public Class<? extends ConversationListPresenter> getPresenterClass() { return ConversationListPresenter.class; }
			@Override public void onPresenterEvent(PresenterEvent event) { events.add(event); }
		});

		presenter.presenceIconClicked();
		assertEquals(app.getString(R.string.tPresenceCannotBeChanged), ShadowToast.getTextOfLatestToast());
		assertTrue(events.stream().noneMatch(e -> e.getType() == ConversationListPresenter.Events.OPEN_PRESENCE_CHANGE_SCR));

		ShadowToast.reset();
		AccountTemplate template = new AccountTemplate("test", EAccountType.Xmpp, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, "alice");
		template.set(EAccountSetting.Domain, "example.com");
		Account alice = Controllers.get().accounts.createAccount(template).account;
		AppStartSupport.await("alice registered", () -> alice.getState() == ERegistrationState.Registered);
		assertEquals(1, Controllers.get().accounts.getAccounts(AccountsFilter.ACTIVE_IM).size());
		presenter.presenceIconClicked();
		AppStartSupport.await("the status change opened", () -> events.stream().anyMatch(e -> e.getType() == ConversationListPresenter.Events.OPEN_PRESENCE_CHANGE_SCR));
		assertNull(ShadowToast.getLatestToast());
		presenter.onDestroy();
	}
}
