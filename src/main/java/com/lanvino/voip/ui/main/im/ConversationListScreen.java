/*
 * Shows the chat conversations as plain two-line text rows and turns taps, long clicks, tab clicks
 * and the New menu item into calls on ConversationListPresenter, which owns the data provider, the
 * current filter and the session actions. The screen subscribes to the presenter in onStart and
 * unsubscribes in onStop. In between, presenter events drive redraws (SESSIONS_UPDATED), reloads
 * (MESSAGE_RECEIVED), tab and title updates, and navigation. Results from the pickers, the room
 * browser and the account chooser come back through onNewMessage, keyed by the sending EScreenList
 * constant. Each result ends in a conversation opened through mCoordinator or in a presenter call.
 */
package com.lanvino.voip.ui.main.im;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.ConversationListItemData;
import com.lanvino.common.util.im.Participant;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.im.chatroom.join.JoinRoomScreen;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.lanvino.voip.ui.main.misc.PickerPresenter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat tab: the conversations (their name and last message), titled with the own presence
 * and its icon; a tap opens the conversation, one on the icon the change of my status. Its filter
 * bar (shown with two tabs or more) picks the IM, SMS or chat room list; a long click offers to
 * delete the conversation or to leave the room, to view the buddy, to save the peer as a buddy or
 * a contact or to add the number to a contact picked. Its menu starts a conversation with buddies
 * picked (IM) or a number picked (SMS, from the account chosen when there are several), or joins
 * rooms picked from the server's (chat rooms).
 */
@Menu(R.menu.conversation_list_menu)
@Layout(R.layout.conversation_list_screen)
public class ConversationListScreen extends AbstractScreen<ConversationListPresenter> {

	/**
	 * showConversations adds rows in provider order, so a list position is also an index into the
	 * presenter's data provider, as both click handlers assume.
	 */
	@InjectView(R.id.conversation_list)
	private ListView mList;

	@InjectView(R.id.conversation_list_presence_icon)
	private ImageView mPresenceIcon;

	@InjectView(R.id.conversation_list_filter_bar)
	private View mFilterBar;

	@InjectView(R.id.conversation_list_tab_im)
	private View mImTab;

	@InjectView(R.id.conversation_list_tab_sms)
	private View mSmsTab;

	@InjectView(R.id.conversation_list_tab_chat_rooms)
	private View mChatRoomsTab;

	/**
	 * A SESSIONS_LOADING event makes this visible, and every showConversations call hides it
	 * again.
	 */
	@InjectView(R.id.conversation_list_loading)
	private View mLoading;

	@NonNull
	@Override
	public Class<ConversationListPresenter> getPresenterClass() {
		return ConversationListPresenter.class;
	}

	@Override
	public String getTitle() {
		return getPresenter().getTitle();
	}

	@MainThread
	@Override
	public void onCreate(@Nullable Bundle config) {
		super.onCreate(config);
		mList.setOnItemClickListener((parent, view, position, id) -> getPresenter().listItemClicked(position));
		mPresenceIcon.setOnClickListener(v -> getPresenter().presenceIconClicked());
		mImTab.setOnClickListener(v -> showFilter(ConversationListDataProvider.FilterType.IM));
		mSmsTab.setOnClickListener(v -> showFilter(ConversationListDataProvider.FilterType.SMS));
		mChatRoomsTab.setOnClickListener(v -> showFilter(ConversationListDataProvider.FilterType.CHAT_ROOM));
		mList.setOnItemLongClickListener((parent, view, position, id) -> {
			ConversationListPresenter presenter = getPresenter();
			ConversationListItemData item = presenter.getDataProvider().getItemAt(position);
			boolean room = item.isChatRoom();
			// A conversation is deleted; a room is deleted by its owner while active, left by others.
			Map<String, Runnable> options = new LinkedHashMap<>();
			if (!room || presenter.shouldShowDeleteChatRoom(position)) options.put(getString(R.string.tDelete), () -> presenter.deleteSession(position));
			if (room && presenter.shouldShowLeaveChatRoom(position)) options.put(getString(R.string.tLeave), () -> presenter.leaveSession(position));
			// View contact is offered only for a one-to-one IM conversation that has a buddy;
			// rooms, SMS and multi-user chats never get it.
			if (!room && !item.isSMS() && !item.isMultiUserChat() && item.getHasBuddy()) options.put(getString(R.string.tViewContact), () -> presenter.viewContactForSession(position));
			if (presenter.canSaveBuddy(position)) options.put(getString(R.string.tSaveAsBuddy), () -> presenter.handleSaveBuddy(position));
			if (presenter.canSaveContact(position)) options.put(getString(R.string.tSaveAsContact), () -> presenter.handleSaveContact(position));
			if (presenter.canAddToExisting(position)) options.put(getString(R.string.tAddToExistingContact),
					() -> presenter.addContactDataToExistingContactSaga().conversationSelectedAndPopupItemClicked(position));
			// With no option the long click is not consumed (false) and no dialog opens.
			if (options.isEmpty()) return false;
			String[] labels = options.keySet().toArray(new String[0]);
			// The tapped index picks a label and the label picks the action, so the mapping holds
			// one to one as long as each label is a different string.
			new AlertDialog.Builder(getActivity()).setItems(labels, (dialog, which) -> options.get(labels[which]).run()).show();
			return true;
		});
	}

	private void showFilter(@NonNull ConversationListDataProvider.FilterType type) {
		// The filter is set first so that invalidateMenu, through updateMenuItems, reads the new
		// session type when it retitles New.
		getPresenter().setCurrentFilterType(type);
		invalidateMenu();
	}

	/**
	 * The menu's New: buddies picked (IM tab), a number picked for the SMS account, chosen first when
	 * there are several (SMS tab), or rooms picked from the server's (chat rooms tab).
	 */
	public void newConversation() {
		ConversationListPresenter presenter = getPresenter();
		// The chat room filter is tested before IM, and anything else is taken as SMS. For SMS,
		// two or more accounts open the chooser, whose answer returns through onNewMessage
		// (ACCOUNT_SELECT). With one account or none, a non-null getSMSAccount goes straight to
		// the permission check and the picker; otherwise a toast says there is no SMS account.
		if (presenter.isSessionTypeChatRoom()) {
			showScreenForResult(EScreenList.JOIN_ROOM);
		} else if (presenter.isSessionTypeIM()) {
			showScreenForResult(EScreenList.BUDDY_PICKER, 0, PickerPresenter.titled(getString(R.string.tChooseBuddies)));
		} else if (presenter.getNoOfSMSAccounts() > 1) {
			showScreenForResult(EScreenList.ACCOUNT_SELECT, 0, presenter.getSelectSMSAccountData());
		} else if (presenter.getSMSAccount() != null) {
			presenter.checkPermissionsAndShowSmsPicker();
		} else {
			toastLong(R.string.tNoActiveSmsAccount);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Only New is handled here; every other item goes to the base screen.
		if (item.getItemId() != R.id.conversation_list_mi_new) return super.onMenuItemClick(item);
		newConversation();
		return true;
	}

	@Override
	public void updateMenuItems(@NonNull android.view.Menu menu, String updateKey) {
		super.updateMenuItems(menu, updateKey);
		MenuItem item = menu.findItem(R.id.conversation_list_mi_new);
		// The menu may lack the item, hence the null check. The title follows the current filter,
		// so it has to be refreshed after each filter or tab change.
		if (item != null) item.setTitle(getPresenter().isSessionTypeChatRoom() ? R.string.tJoinRooms : R.string.tNewConversation);
	}

	/** The room browser and the account chooser show over the list, in the dialog they close once answered. */
	@Override
	public ScreenHolderDialog createDialogForResult(@NonNull IScreenEnum whichScreen, @NonNull Bundle data) {
		if (whichScreen == EScreenList.JOIN_ROOM || whichScreen == EScreenList.ACCOUNT_SELECT) {
			return ScreenHolderDialog.builder(getActivity()).screen(whichScreen).style(ScreenHolderDialog.STYLE_FULL).bundle(data).build();
		}
		// The pickers and any other screen get the base dialog.
		return super.createDialogForResult(whichScreen, data);
	}

	@MainThread
	@Override
	public void onNewMessage(@NonNull Bundle message, @NonNull IScreenEnum sender) {
		super.onNewMessage(message, sender);
		// Read once for every sender, but only the contact and buddy pickers use it; it is null
		// when the message has no such key.
		ArrayList<String> picked = message.getStringArrayList(PickerPresenter.KEY_ITEMS);
		if (sender == EScreenList.JOIN_ROOM) {
			getPresenter().joinSelectedRooms(message.getStringArrayList(JoinRoomScreen.JOINED_ROOMS));
		} else if (sender == EScreenList.ACCOUNT_SELECT) {
			// -1 is passed when the chooser's answer carries no ACCOUNT_ID.
			getPresenter().finishAccountSelection(message.getInt("ACCOUNT_ID", -1));
		} else if (sender == EScreenList.CONTACT_PICKER) {
			getPresenter().addContactDataToExistingContactSaga().contactSelected(picked);
		} else if (sender == EScreenList.BUDDY_PICKER) {
			startImConversation(picked);
		} else if (sender == EScreenList.SMS_PICKER) {
			startSmsConversation(message.getParcelableArrayList(PickerPresenter.KEY_NUMBERS));
		}
	}

	/** One buddy: a chat with him (SIP or XMPP); several: a group chat. */
	private void startImConversation(ArrayList<String> buddies) {
		if (!getPresenter().isBuddyListValid(buddies)) {
			toastLong(R.string.tUnableToCreateSessionForBuddies);
			return;
		}
		Bundle conversation = new Bundle(2);
		conversation.putStringArrayList("BUDDY_IDS", buddies);
		// The type follows the count: three buddies give 11; a single buddy gives 2 when new
		// Participant(id).getType() is SIP, else 1. get(0) needs a non-empty list, and it is
		// reached only after isBuddyListValid has accepted it.
		conversation.putInt("CONVERSATION_TYPE", buddies.size() > 1 ? 11 : new Participant(buddies.get(0)).getType() == Participant.EParticipantType.SIP ? 2 : 1);
		mCoordinator.flow(conversation).goTo(EScreenList.CONVERSATION);
	}

	private void startSmsConversation(ArrayList<PhoneNumber> numbers) {
		Account account = getPresenter().getSMSAccount();
		// A missing account, or a null or empty pick, returns without any message.
		if (account == null || numbers == null || numbers.isEmpty()) return;
		Bundle conversation = new Bundle(3);
		// An SmsApi account gives type 4 and any other account gives 3. The account is passed by
		// its nickname.
		conversation.putInt("CONVERSATION_TYPE", account.getType() == EAccountType.SmsApi ? 4 : 3);
		conversation.putString("KEY_ACCOUNT", account.getNickname());
		conversation.putParcelableArrayList("RAW_SMS_NUMBERS", numbers);
		mCoordinator.flow(conversation).goTo(EScreenList.CONVERSATION);
	}

	private void updateTabs() {
		// The menu is redone along with the tabs so that New's title is read again from the
		// presenter.
		invalidateMenu();
		// GONE rather than INVISIBLE, so a hidden bar or tab takes up no room.
		mFilterBar.setVisibility(getPresenter().isFilterBarVisible() ? View.VISIBLE : View.GONE);
		mImTab.setVisibility(getPresenter().isImTabVisible() ? View.VISIBLE : View.GONE);
		mSmsTab.setVisibility(getPresenter().isSMSTabVisible() ? View.VISIBLE : View.GONE);
		mChatRoomsTab.setVisibility(getPresenter().isChatRoomTabVisible() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void updateTitle() {
		super.updateTitle();
		// The presence icon is refreshed together with the title; this is how PRESENCE_UPDATE
		// reaches the icon.
		mPresenceIcon.setImageResource(getPresenter().getPresenceIcon());
	}

	@MainThread
	@Override
	public void onStart(@Nullable Bundle config) {
		super.onStart(config);
		// Subscribing comes before the reload so that the events the reload raises reach this
		// screen. showConversations then draws what the provider already holds, without waiting
		// for those events.
		getPresenter().subscribe(this);
		updateTabs();
		getPresenter().updateConversations(); // what came while the list was away
		showConversations();
	}

	@MainThread
	@Override
	public void onStop(boolean isFinishing) {
		// The screen unsubscribes before the base stop, so events raised while it is stopped are
		// not received; onStart makes up for them by reloading.
		getPresenter().unsubscribe();
		super.onStop(isFinishing);
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		// Each case either redraws, forwards to the presenter, or navigates. Where it uses the
		// event's data, it casts the data to the type that case expects: a Bundle, a String or a
		// Long.
		switch ((ConversationListPresenter.Events) event.getType()) {
			case SESSIONS_UPDATED:
				showConversations();
				break;
			case MESSAGE_RECEIVED: // the rows are read again, then shown (SESSIONS_UPDATED)
				getPresenter().updateConversations();
				break;
			case PRESENCE_UPDATE:
				updateTitle();
				break;
			case TAB_UPDATE:
				updateTabs();
				break;
			case GO_TO_SESSION_DETAILS:
				mCoordinator.flow((Bundle) event.getData()).goTo(EScreenList.CONVERSATION);
				break;
			case OPEN_PRESENCE_CHANGE_SCR:
				ScreenHolderDialog.builder(getActivity()).screen(EScreenList.IM_STATUS_CHANGE).build().show();
				break;
			case SHOW_XMPP_BUDDY_DISPLAY:
				mCoordinator.flow((Bundle) event.getData()).goTo(EScreenList.BUDDY_DISPLAY);
				break;
			case SHOW_TOAST:
				toastLong((String) event.getData());
				break;
			case SESSIONS_LOADING:
				mLoading.setVisibility(View.VISIBLE);
				break;
			case SHOW_CONTACT_SELECTOR: // after the SMS account was chosen
			case SHOW_SMS_PICKER:
				showScreenForResult(EScreenList.SMS_PICKER, 0, PickerPresenter.titled(getString(R.string.tSendSms)));
				break;
			case SHOW_CONTACT_PICKER:
				showScreenForResult(EScreenList.CONTACT_PICKER, 0, PickerPresenter.titled(getString(R.string.tChooseContact)));
				break;
			case SHOW_CONTACT_DISPLAY:
				mCoordinator.flow((Bundle) event.getData()).goTo(EScreenList.CONTACT_DISPLAY);
				break;
			case GO_TO_CONTACT_EDIT_SCREEN:
				mCoordinator.flow((Bundle) event.getData()).goTo(EScreenList.CONTACT_EDIT);
				break;
			case GO_TO_ADD_XMPP_BUDDY_SCREEN:
				mCoordinator.flow((Bundle) event.getData()).goTo(EScreenList.XMPP_BUDDY_ADD);
				break;
			case GO_TO_CHAT_ROOM_SCREEN:
				Bundle room = new Bundle(1);
				// The data is unboxed from a Long, so it has to be a non-null Long.
				room.putLong("CHAT_ROOM", (Long) event.getData());
				mCoordinator.flow(room).goTo(EScreenList.CONVERSATION);
				break;
			default:
				break;
		}
	}

	private void showConversations() {
		mLoading.setVisibility(View.GONE);
		ISimpleDataProvider<ConversationListItemData> provider = getPresenter().getDataProvider();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < provider.getItemsCount(); i++) {
			ConversationListItemData item = provider.getItemAt(i);
			// A multi-user chat shows its room name. Otherwise the first and last names are joined
			// by a space and trimmed, so first name Ann with an empty last name gives Ann, not
			// "Ann ".
			String name = item.isMultiUserChat() ? item.getMucName() : (item.getFirstName() + " " + item.getLastName()).trim();
			// the number of unread messages after the name, none on a read row
			String unread = item.getNoOfUnreadMsgs() > 0 ? " (" + item.getNoOfUnreadMsgs() + ")" : "";
			// Example: Ann with 3 unread messages and last text hi gives "Ann (3)", then "hi" on
			// the next line.
			rows.add(name + unread + "\n" + item.getLastMessageText());
		}
		// A new adapter is built on every call, so the whole list is redrawn from the provider
		// each time.
		mList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
	}
}
