/*
 * Follows alice's buddies list, with bob and carol added, through filtering, presence changes,
 * search and deletion. The fast-scroller RecyclerView's item count is the measure throughout, and
 * the toolbar spinner switches between all buddies at position 0 and online only at position 1.
 * Presence that bob publishes is checked both on alice's buddy model and in the online count. Bob
 * going offline drops the count to one, and choosing all brings him back. Typing "car" in the
 * search view, with the main looper advanced on each poll, leaves only Carol. Deleting her from
 * the row menu, confirmed in a dialog, must clear her from the model and the list and set her
 * roster's subscription for alice to 0.
 */
package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.buddy;
import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.row;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.uireusable.CustomSearchView;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.Remote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

/**
 * Alice's buddies tab: a buddy publishing his note, going busy and offline changes its status and
 * note, the toolbar's show-online choice follows it, the search narrows the list, and a buddy is
 * deleted from its row's menu (asked first), which the deleted buddy's roster hears.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartSupport.ImPresenceBoughtApp.class)
public class BriaApplicationBuddyPresenceTest {

	@Test
	public void theListFollowsPresenceIsFilteredSearchedAndABuddyDeleted() throws Exception {
		BuddiesAppSupport app = new BuddiesAppSupport();
		Remote bob = app.added(new Remote("bob"), "Bob");
		Remote carol = app.added(new Remote("carol"), "Carol");
		MainActivity main = BuddiesAppSupport.contactsTab(EContactsFilterType.BUDDIES);
		// Every filter, presence and search step below is checked by this adapter's item count.
		RecyclerView list = main.findViewById(R.id.fast_scroller_recycler);
		AppStartSupport.await("both listed", () -> list.getAdapter().getItemCount() == 2);
		Spinner show = main.findViewById(R.id.screen_toolbar_left_spinner);
		show.setSelection(1); // online only: both clients are connected
		AppStartSupport.await("both online", () -> list.getAdapter().getItemCount() == 2);

		bob.account.publishCannedPresence(EPresenceStatus.Available.getId(), "at my desk");
		// The note is read from alice's buddy model for bob, polled because the published presence
		// reaches alice asynchronously.
		AppStartSupport.await("bob's note", () -> "at my desk".equals(buddy("bob@example.com").getNote(RuntimeEnvironment.getApplication())));
		assertEquals(EPresenceStatus.Available, buddy("bob@example.com").getPresence().getStatus());
		bob.account.publishCannedPresence(EPresenceStatus.Busy.getId(), "in a meeting");
		AppStartSupport.await("bob busy", () -> buddy("bob@example.com").getPresence().getStatus() == EPresenceStatus.Busy);
		// Busy still counts as online, so the online-only list keeps both rows.
		AppStartSupport.await("bob still listed", () -> list.getAdapter().getItemCount() == 2);
		bob.account.publishCannedPresence(EPresenceStatus.Offline.getId(), "");
		// Offline drops bob from the online-only list: 2 rows become 1.
		AppStartSupport.await("bob offline", () -> list.getAdapter().getItemCount() == 1);

		show.setSelection(0); // all
		AppStartSupport.await("both listed again", () -> list.getAdapter().getItemCount() == 2);
		((Toolbar) main.findViewById(R.id.screen_toolbar)).getMenu().performIdentifierAction(R.id.mi_search, 0);
		CustomSearchView search = main.findViewById(R.id.contacts_list_screen_search_view);
		((EditText) search.getChildAt(0)).setText("car");
		// Each poll advances the main looper by 100 ms, so the delayed search runs; without it the
		// count would stay at 2.
		AppStartSupport.await("carol found", () -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the search waits for typing to rest
			return list.getAdapter().getItemCount() == 1;
		});
		// The one remaining row is Carol's.
		assertEquals("Carol", ((TextView) row(main, 0).findViewById(R.id.person_item_name1)).getText().toString());

		// Row 0 is Carol, the only row the search leaves.
		row(main, 0).performLongClick();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Clicks every menu entry whose title is the delete string, which opens the confirmation
		// dialog.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (menu.getAdapter().getItem(i).toString().equals(main.getString(R.string.tDelete))) menu.performItemClick(null, i, 0);
		}
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The search still holds "car", so with Carol gone the list is empty, and alice's model no
		// longer knows her.
		AppStartSupport.await("carol deleted", () -> buddy("carol@example.com") == null && list.getAdapter().getItemCount() == 0);
		AppStartSupport.await("carol's roster told", () -> carol.subscriptions.get("alice@example.com") == 0); // none: neither sees the other
	}
}
