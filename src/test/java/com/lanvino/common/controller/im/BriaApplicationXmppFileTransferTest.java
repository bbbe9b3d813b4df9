package com.lanvino.common.controller.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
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
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.ParticipantsSet;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.misc.EScreenList;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * File transfer in an XMPP conversation on the started app (own JVM, see pom), with alice
 * registered: a missing file is refused; in the conversation screen the menu's file picker lists the
 * app's downloads folder and sends the picked file as an offer, a tap on an incoming offer rejects
 * it while writing is not permitted and accepts it once it is, and a tap on the rejected outgoing
 * file offers it again.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationXmppFileTransferTest {

	@Test
	public void aFileIsOfferedRejectedRetriedAndAnIncomingOneAccepted() throws Exception {
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStore.get().setPurchasedForTest(EBillingItem.IMPSFeature.getProductId(), true);
		AppStartSupport.createStartedService(AppStartSupport.startedApp());
		Controllers controllers = Controllers.get();
		AccountTemplate template = new AccountTemplate("test", EAccountType.Xmpp, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, "alice");
		template.set(EAccountSetting.Domain, "example.com");
		Account alice = controllers.accounts.createAccount(template).account;
		AppStartSupport.await("alice registered", () -> alice.getState() == ERegistrationState.Registered);
		IChatApi chat = controllers.im.getChatApi();
		IImData imData = controllers.im.getImData();
		ParticipantsSet bob = new ParticipantsSet();
		bob.add(new Participant(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "alice@example.com", "bob@example.com")));
		assertTrue(chat.initImConversation(bob));
		AppStartSupport.await("the conversation", () -> imData.getAllImConversationsByModTime().size() == 1);
		ImConversationData conversation = imData.getAllImConversationsByModTime().get(0);
		File menu = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "menu.pdf");
		Files.write(menu.toPath(), new byte[]{1, 2, 3});
		assertFalse(chat.sendFiles(new String[]{menu.getPath() + ".missing"}, conversation.getId()));

		// in the conversation screen: the pdf picked from the downloads folder and sent
		Bundle args = new Bundle();
		args.putLong("CONVERSATION_ID", conversation.getId());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getNewScreenManager().flow(args).goTo(EScreenList.CONVERSATION);
		RecyclerView rows = main.findViewById(R.id.conv_screen_messages);
		((Toolbar) ((View) rows.getParent()).findViewById(R.id.screen_toolbar)).getMenu().performIdentifierAction(R.id.conv_mi_send_file, 0);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		AppStartSupport.await("the pdf in the picker", () -> picker.findViewById(R.id.file_picker_item_name) != null);
		TextView picked = picker.findViewById(R.id.file_picker_item_name);
		assertEquals("menu.pdf", picked.getText().toString());
		((View) picked.getParent().getParent()).performClick();
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStartSupport.await("the offer stored", () -> imData.getLastMessageForConversation(conversation.getId()) != null);
		InstantMessageData offer = imData.getLastMessageForConversation(conversation.getId());
		assertEquals("menu.pdf", offer.getMessage());
		assertEquals(256 | 1, offer.getStatus());
		chat.rejectMessage(offer); // as bob's refusal
		InstantMessageData photo = incoming(imData, conversation, "photo.png");
		chat.incomingFileIsImage(photo);
		InstantMessageData notes = incoming(imData, conversation, "notes.txt");

		// notes refused (writing not permitted), the photo accepted, the pdf sent again
		row(rows, "notes.txt").performClick();
		main.onRequestPermissionsResult(132, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
		AppStartSupport.await("notes rejected", () -> imData.getMessageById(notes.getId()).getStatus() == (768 | 3));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		row(rows, "photo.png").performClick();
		AppStartSupport.await("the photo accepted", () -> imData.getMessageById(photo.getId()).getStatus() == (1024 | 2));
		row(rows, "menu.pdf").performClick();
		AppStartSupport.await("the pdf offered again", () -> imData.getMessageById(offer.getId()).getStatus() == (256 | 1));
	}

	private static InstantMessageData incoming(IImData imData, ImConversationData conversation, String file) {
		InstantMessageData message = new InstantMessageData.InstantMessageDataBuilder().setConversationId(conversation.getId())
				.setRemoteAddress("bob@example.com").setMessage(file).setStatus(768 | 1).setTime(1).setModTime(1)
				.createInstantMessageData();
		imData.addMessage(message);
		return message;
	}

	/** The screen's row showing text, once it is shown. */
	private static View row(RecyclerView rows, String text) {
		View[] found = new View[1];
		AppStartSupport.await(text + " on the screen", () -> {
			for (int i = 0; i < rows.getChildCount(); i++) {
				TextView shown = rows.getChildAt(i).findViewById(R.id.conv_message_text);
				if (text.contentEquals(shown.getText())) found[0] = rows.getChildAt(i);
			}
			return found[0] != null;
		});
		return found[0];
	}
}
