package com.lanvino.voip.ui.main.im;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * and its icon; a tap opens the conversation, one on the icon the change of my status.
 */
@Layout(R.layout.conversation_list_screen)
public class ConversationListScreen extends AbstractScreen<ConversationListPresenter> {

	@InjectView(R.id.conversation_list)
	private ListView mList;

	@InjectView(R.id.conversation_list_presence_icon)
	private ImageView mPresenceIcon;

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
			String name = item.isChatRoom() ? item.getMucName() : (item.getFirstName() + " " + item.getLastName()).trim();
			rows.add(name + "\n" + item.getLastMessageText());
		}
		mList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
	}
}
