package com.lanvino.voip.ui.main.im;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.ConversationListItemData;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat tab: the conversations (their name and last message), titled with the own presence
 * and its icon; a tap opens the conversation, one on the icon the change of my status. Its filter
 * bar (shown with two tabs or more) picks the IM, SMS or chat room list; a long click offers to
 * delete the conversation or to leave the room.
 */
@Layout(R.layout.conversation_list_screen)
public class ConversationListScreen extends AbstractScreen<ConversationListPresenter> {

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
		mImTab.setOnClickListener(v -> getPresenter().setCurrentFilterType(ConversationListDataProvider.FilterType.IM));
		mSmsTab.setOnClickListener(v -> getPresenter().setCurrentFilterType(ConversationListDataProvider.FilterType.SMS));
		mChatRoomsTab.setOnClickListener(v -> getPresenter().setCurrentFilterType(ConversationListDataProvider.FilterType.CHAT_ROOM));
		mList.setOnItemLongClickListener((parent, view, position, id) -> {
			// A conversation is deleted; a room is deleted by its owner while active, left by others.
			boolean room = getPresenter().getDataProvider().getItemAt(position).isChatRoom();
			String delete = getActivity().getString(R.string.tDelete);
			List<String> options = new ArrayList<>();
			if (!room || getPresenter().shouldShowDeleteChatRoom(position)) options.add(delete);
			if (room && getPresenter().shouldShowLeaveChatRoom(position)) options.add(getActivity().getString(R.string.tLeave));
			if (options.isEmpty()) return false;
			new AlertDialog.Builder(getActivity()).setItems(options.toArray(new String[0]), (dialog, which) -> {
				if (options.get(which).equals(delete)) getPresenter().deleteSession(position);
				else getPresenter().leaveSession(position);
			}).show();
			return true;
		});
	}

	/**
	 * A new conversation: a number picked for the SMS account (SHOW_SMS_PICKER), once the contacts
	 * permission was asked.
	 */
	public void newConversation() {
		getPresenter().checkPermissionsAndShowSmsPicker();
	}

	private void updateTabs() {
		mFilterBar.setVisibility(getPresenter().isFilterBarVisible() ? View.VISIBLE : View.GONE);
		mImTab.setVisibility(getPresenter().isImTabVisible() ? View.VISIBLE : View.GONE);
		mSmsTab.setVisibility(getPresenter().isSMSTabVisible() ? View.VISIBLE : View.GONE);
		mChatRoomsTab.setVisibility(getPresenter().isChatRoomTabVisible() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void updateTitle() {
		super.updateTitle();
		mPresenceIcon.setImageResource(getPresenter().getPresenceIcon());
	}

	@MainThread
	@Override
	public void onStart(@Nullable Bundle config) {
		super.onStart(config);
		getPresenter().subscribe(this);
		updateTabs();
		getPresenter().updateConversations(); // what came while the list was away
		showConversations();
	}

	@MainThread
	@Override
	public void onStop(boolean isFinishing) {
		getPresenter().unsubscribe();
		super.onStop(isFinishing);
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		switch ((ConversationListPresenter.Events) event.getType()) {
			case SESSIONS_UPDATED:
			case MESSAGE_RECEIVED:
				showConversations();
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
			default:
				break;
		}
	}

	private void showConversations() {
		ISimpleDataProvider<ConversationListItemData> provider = getPresenter().getDataProvider();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < provider.getItemsCount(); i++) {
			ConversationListItemData item = provider.getItemAt(i);
			String name = item.isMultiUserChat() ? item.getMucName() : (item.getFirstName() + " " + item.getLastName()).trim();
			rows.add(name + "\n" + item.getLastMessageText());
		}
		mList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
	}
}
