package com.lanvino.voip.ui.main.calllog;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Support for the call log tests (each a BriaApplication*Test): the call log tab of the app's main activity, its rows and their options. */
final class CallLogAppSupport {

	private CallLogAppSupport() {
	}

	/** The app's main activity (with the service the app starts) on the call log tab. */
	static MainActivity historyTab() throws Exception {
		AppStartSupport.createStartedService(RuntimeEnvironment.getApplication());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_tab_history).performClick();
		return main;
	}

	/** Ann Lee (5551234) in the phone book; her contact's id. */
	static String ann() {
		Contact ann = new Contact(Contact.Type.LOCAL, "");
		ann.setDisplayName("Ann Lee");
		ann.getPhones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_MOBILE, "5551234"));
		return BriaGraph.INSTANCE.getContactsApi().createContact(ann).blockingGet();
	}

	/** The row the call log shows at the position, once it is laid out. */
	static View row(MainActivity main, int position) {
		AppStartSupport.await("row " + position + " shown", () -> main.findViewById(R.id.calllog_list_screen_list) != null
				&& ((RecyclerView) main.findViewById(R.id.calllog_list_screen_list)).findViewHolderForAdapterPosition(position) != null);
		return ((RecyclerView) main.findViewById(R.id.calllog_list_screen_list)).findViewHolderForAdapterPosition(position).itemView;
	}

	/** Presses the item of the toolbar that the screen on show holds. */
	static void press(MainActivity main, int item) {
		((Toolbar) main.findViewById(R.id.screen_toolbar)).getMenu().performIdentifierAction(item, 0);
	}

	/** Long-presses the row and picks the option with this title from the menu it pops. */
	static void choose(MainActivity main, int position, @StringRes int option) {
		ListView options = options(main, position);
		for (int i = 0; i < options.getCount(); i++) {
			if (options.getItemAtPosition(i).toString().equals(main.getString(option))) {
				options.performItemClick(null, i, 0);
				return;
			}
		}
		fail("no option " + main.getString(option));
	}

	/** Long-presses the row: the titles of the options its menu offers. */
	static List<String> offered(MainActivity main, int position) {
		ListView options = options(main, position);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < options.getCount(); i++) {
			titles.add(options.getItemAtPosition(i).toString());
		}
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss(); // closed without a pick
		return titles;
	}

	private static ListView options(MainActivity main, int position) {
		row(main, position).performLongClick();
		return list(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
	}

	/** The list a popup shows. */
	private static ListView list(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = list(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}
}
