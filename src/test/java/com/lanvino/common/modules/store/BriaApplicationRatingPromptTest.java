package com.lanvino.common.modules.store;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.phone.GoodCallQualityProvenObservable;
import com.lanvino.common.controller.phone.GoodCallQualityProvenObservable.CallQuality;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.ui.main.coordinator.AbstractMainCoordinatorPresenter.Events;
import com.lanvino.voip.ui.main.coordinator.PhoneCoordinatorPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The rating prompt of the started app-store build with the prompt on (own JVM, see pom): asked by
 * the main coordinator after five good calls in a row, not again once this version is rated; a build
 * of another licence type never asks.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationRatingPromptTest {

	private static void calls(int good, CallQuality quality) {
		for (int i = 0; i < good; i++) {
			GoodCallQualityProvenObservable.INSTANCE.publishValue(quality);
		}
	}

	private static long prompts(List<PresenterEvent> events) {
		return events.stream().filter(e -> e.getType() == Events.SHOW_GOOD_REVIEW_PROMPT).count();
	}

	@Test
	public void theMainScreenAsksForARatingAfterFiveGoodCallsOnlyInTheStoreBuild() {
		BriaGraph.INSTANCE.getSettings().set(ESetting.FeatureApplicationRaterPrompt, true); // the brand's setting, read at the start
		AppStartSupport.startedApp();
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		List<PresenterEvent> events = new ArrayList<>();
		AppStartSupport.subscribed(new PhoneCoordinatorPresenter(), events);
		AppStartSupport.await("the driver listening", () -> ((io.reactivex.subjects.Subject<?>) GoodCallQualityProvenObservable.INSTANCE.getObservable()).hasObservers());

		calls(4, CallQuality.Proven);
		calls(1, CallQuality.NotProven);
		calls(4, CallQuality.Proven);
		shadowOf(getMainLooper()).idle();
		assertEquals(0, prompts(events));
		calls(1, CallQuality.Proven);
		AppStartSupport.await("the prompt", () -> prompts(events) == 1);

		BriaGraph.INSTANCE.getGoodReviewDriver().handleUserAction(GoodReviewDriver.UserAction.Rated);
		calls(5, CallQuality.Proven);
		shadowOf(getMainLooper()).idle();
		assertEquals(1, prompts(events));

		GoodReviewDriver trial = new GoodReviewDriver(BriaGraph.INSTANCE.getSettings(), "0", GoodCallQualityProvenObservable.INSTANCE.getObservable(),
				false, EBaseLicenseType.eTrial);
		List<Object> trialPrompts = new ArrayList<>();
		trial.getShowAppRatingDialogObservable().subscribe(trialPrompts::add);
		trial.initialize();
		calls(5, CallQuality.Proven);
		assertEquals(0, trialPrompts.size());
	}
}
