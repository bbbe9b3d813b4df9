package com.lanvino.common.controller.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.misc.EScreenList;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A file sent between two XMPP accounts of the started app (own JVM, see pom) over the SDK
 * stand-in's server: alice picks a pdf from the downloads folder in her conversation with bob and
 * sends it (her row on her side, offered); bob's offer is refused while writing is not permitted,
 * which alice hears; her tap on the refused file offers it again, and bob's tap, with writing
 * permitted, accepts it: its bytes arrive in the downloads folder and both sides see it done.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationXmppFileTransferTest {

	@Test
	public void aFileSentFromTheScreenIsRefusedOfferedAgainAndWrittenAtThePeer() throws Exception {
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStore.get().setPurchasedForTest(EBillingItem.IMPSFeature.getProductId(), true);
		AppStartSupport.createStartedService(AppStartSupport.startedApp());
		registered("alice");
		registered("bob");
		IImData imData = Controllers.get().im.getImData();
		File downloads = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		byte[] bytes = new byte[100_000];
		bytes[99_999] = 7;
		Files.write(new File(downloads, "menu.pdf").toPath(), bytes);

		// alice's new conversation with bob: the pdf picked from the downloads folder and sent
		Bundle args = new Bundle();
		args.putStringArrayList("BUDDY_IDS", new ArrayList<>(Collections.singletonList(key("alice", "bob"))));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getNewScreenManager().flow(args).goTo(EScreenList.CONVERSATION);
		View screen = (View) main.findViewById(R.id.conv_screen_messages).getParent();
		Toolbar toolbar = screen.findViewById(R.id.screen_toolbar);
		AppStartSupport.await("send file offered", () -> toolbar.getMenu().findItem(R.id.conv_mi_send_file).isVisible());
		toolbar.getMenu().performIdentifierAction(R.id.conv_mi_send_file, 0);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		AppStartSupport.await("the pdf in the picker", () -> picker.findViewById(R.id.file_picker_item_name) != null);
		TextView picked = picker.findViewById(R.id.file_picker_item_name);
		assertEquals("menu.pdf", picked.getText().toString());
		((View) picked.getParent().getParent()).performClick();
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStartSupport.await("the offer at bob's", () -> messages(imData, key("bob", "alice")).size() == 1);
		InstantMessageData sent = messages(imData, key("alice", "bob")).get(0);
		assertEquals(256 | 1, sent.getStatus());
		assertEquals(768 | 1, messages(imData, key("bob", "alice")).get(0).getStatus());
		View mine = row(main.findViewById(R.id.conv_screen_messages), "Offered");
		assertEquals(Gravity.END, ((LinearLayout) mine).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);

		// bob's tap while writing is not permitted refuses it; alice's tap on her refused file offers it again
		main.onBackPressed();
		row(opened(main, imData, key("bob", "alice")), "Offered").performClick();
		main.onRequestPermissionsResult(132, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
		AppStartSupport.await("alice hears it refused", () -> imData.getMessageById(sent.getId()).getStatus() == (256 | 3));
		main.onBackPressed();
		row(opened(main, imData, key("alice", "bob")), "Refused").performClick();
		AppStartSupport.await("offered again", () -> messages(imData, key("bob", "alice")).size() == 2);

		// bob accepts, writing permitted: the bytes arrive beside alice's file, done on both sides
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main.onBackPressed();
		RecyclerView bobs = opened(main, imData, key("bob", "alice"));
		row(bobs, "Offered").performClick();
		assertEquals(Gravity.START, ((LinearLayout) row(bobs, "Done")).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
		AppStartSupport.await("done at alice's", () -> imData.getMessageById(sent.getId()).getStatus() == (256 | 17));
		InstantMessageData received = messages(imData, key("bob", "alice")).get(1);
		AppStartSupport.await("done at bob's", () -> imData.getMessageById(received.getId()).getStatus() == (768 | 17));
		assertEquals(new File(downloads, "menu-1.pdf").getPath(), imData.getMessageById(received.getId()).getFilePath());
		assertArrayEquals(bytes, Files.readAllBytes(new File(downloads, "menu-1.pdf").toPath()));
		assertEquals(100, imData.getMessageById(received.getId()).getFileTransferState());
	}

	private static void registered(String user) {
		AccountTemplate template = new AccountTemplate("test", EAccountType.Xmpp, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, user);
		template.set(EAccountSetting.Domain, "example.com");
		Account account = Controllers.get().accounts.createAccount(template).account;
		AppStartSupport.await(user + " registered", () -> account.getState() == ERegistrationState.Registered);
	}

	private static String key(String user, String peer) {
		return BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, user + "@example.com", peer + "@example.com");
	}

	/** The messages of the conversation keyed so, oldest first. */
	private static List<InstantMessageData> messages(IImData imData, String key) {
		ImConversationData conversation = imData.getConversationByRemoteKeyAndType(key, 1);
		return conversation == null ? Collections.emptyList() : imData.getAllMessagesForConversation(conversation.getId());
	}

	/** The conversation screen opened on the conversation keyed so, its message list. */
	private static RecyclerView opened(MainActivity main, IImData imData, String key) {
		Bundle args = new Bundle();
		args.putLong("CONVERSATION_ID", imData.getConversationByRemoteKeyAndType(key, 1).getId());
		main.getNewScreenManager().flow(args).goTo(EScreenList.CONVERSATION);
		return main.findViewById(R.id.conv_screen_messages);
	}

	/** The screen's newest row showing the pdf, once it shows its transfer so. */
	private static View row(RecyclerView rows, String state) {
		View[] found = new View[1];
		AppStartSupport.await("the pdf on the screen, " + state, () -> {
			for (int i = 0; i < rows.getChildCount(); i++) {
				TextView shown = rows.getChildAt(i).findViewById(R.id.conv_message_text);
				if ("menu.pdf".contentEquals(shown.getText())) found[0] = rows.getChildAt(i);
			}
			return found[0] != null && state.contentEquals(((TextView) found[0].findViewById(R.id.conv_message_transfer)).getText());
		});
		return found[0];
	}
}
