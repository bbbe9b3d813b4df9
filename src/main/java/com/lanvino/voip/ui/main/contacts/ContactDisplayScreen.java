/*
 * Shows one contact's details from the presenter's getters and routes presenter events, taps and
 * menu choices between the presenter and the screen flow. P may be any presenter extending
 * ContactDisplayPresenter, while getPresenterClass here returns ContactDisplayPresenter itself.
 * onStart subscribes, keeps the bundle in mArgs and starts the presenter with it, onNewConfig
 * passes a new bundle on the same way, and onStop unsubscribes. Content events redraw everything
 * through updateScreenData, a photo event only the photo, and number, dialer and IM events move
 * the flow. Menu items stay hidden while the presenter is loading.
 */
package com.lanvino.voip.ui.main.contacts;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

import java.util.List;

/**
 * The details of one contact: photo, names, presence, numbers (a tap calls), e-mail and IM, and a
 * menu to edit, delete, toggle the favorite or copy a directory entry into the phone book.
 */
@Layout(R.layout.contact_display_screen_p)
@com.lanvino.common.uiframework.annotations.Menu(R.menu.contact_display_menu)
public class ContactDisplayScreen<P extends ContactDisplayPresenter> extends AbstractScreen<P> {

    private static final String TAG = "ContactDisplayScreen";
    /**
     * Id passed to showDialog and matched in createDialog for the delete confirmation.
     */
    private static final int DELETE_DIALOG_ID = 1;

    @InjectView(R.id.contact_display_screen_photo) protected ImageView mPhoto;
    @InjectView(R.id.contact_display_screen_name) protected TextView mName;
    @InjectView(R.id.contact_display_screen_company) protected TextView mCompany;
    @InjectView(R.id.contact_display_screen_presence) protected TextView mPresence;
    @InjectView(R.id.contact_display_screen_phones) protected LinearLayout mPhones;
    @Clickable @InjectView(R.id.contact_display_screen_email) protected TextView mEmail;
    @Clickable @InjectView(R.id.contact_display_screen_send_im) protected TextView mSendIm;

    /** The bundle the screen was opened with: a directory entry is copied by it. */
    @Nullable
    private Bundle mArgs;

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public Class<? extends P> getPresenterClass() {
        // The cast goes through raw Class because Java does not allow a Class of
        // ContactDisplayPresenter to be cast straight to a Class of a subtype variable.
        return (Class<? extends P>) (Class) ContactDisplayPresenter.class;
    }

    @Override
    @MainThread
    public void onStart(@Nullable Bundle config) {
        super.onStart(config);
        // Subscribed before start, so the events start fires reach this screen.
        getPresenter().subscribe(this);
        // A null config keeps the earlier bundle in mArgs, so a restart without one still has the
        // entry to copy into the phone book.
        if (config != null) {
            mArgs = config;
        }
        // The presenter gets the config as it came, null included.
        getPresenter().start(config);
    }

    @Override
    @MainThread
    public void onNewConfig(@Nullable Bundle config) {
        super.onNewConfig(config);
        if (config != null) {
            mArgs = config;
        }
        getPresenter().newConfig(config);
    }

    @Override
    @MainThread
    public void onStop(boolean isFinishing) {
        // Unsubscribing before super.onStop keeps events from reaching a stopping screen.
        getPresenter().unsubscribe();
        super.onStop(isFinishing);
    }

    @Override
    public String getTitle() {
        // The title is the display name; updateScreenData calls updateTitle, so it follows contact
        // changes.
        return getPresenter().getDisplayName();
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {
        // Events of other enum types are ignored here, so the cast in the switch cannot fail.
        if (!(event.getType() instanceof ContactDisplayPresenter.Events)) {
            return;
        }
        switch ((ContactDisplayPresenter.Events) event.getType()) {
            case SHOW_INFO_SHORT:
                toastShort((String) event.getData());
                break;
            case SHOW_INFO_LONG:
                toastLong((String) event.getData());
                break;
            case START_EMAIL_ACTIVITY:
                getActivity().startActivity((Intent) event.getData());
                break;
            // Content, presence, number and call-end changes all redraw the full screen.
            case CONTACT_UPDATED:
            case PRESENCE_UPDATED:
            case PHONE_NUMBERS_UPDATED:
            case CALL_ENDED:
                updateScreenData();
                break;
            case PHOTO_UPDATED:
                // A photo change sets only the image, without rebuilding the rows.
                mPhoto.setImageBitmap(getPresenter().getContactPhoto());
                break;
            case PHONE_SELECT:
            case SHOW_DIALER: {
                // The dialer takes the number, and the user picks how to call it there.
                Bundle data = (Bundle) event.getData();
                Bundle dial = new Bundle(1);
                // A bundle carrying KEY_DIAL_NUMBER "123" passes "123" on; one carrying only
                // KEY_PHONE_NUMBER passes that number, and a missing PhoneNumber opens the dialer
                // with an empty string.
                if (data.containsKey("KEY_DIAL_NUMBER")) {
                    dial.putString("KEY_DIAL_NUMBER", data.getString("KEY_DIAL_NUMBER"));
                } else {
                    PhoneNumber phone = data.getParcelable("KEY_PHONE_NUMBER");
                    dial.putString("KEY_DIAL_NUMBER", phone != null ? phone.getNumber() : "");
                }
                mCoordinator.flow(dial).goTo(EScreenList.DIALER);
                break;
            }
            case SHOW_IM_CONVERSATION:
                mCoordinator.flow((Bundle) event.getData()).goTo(EScreenList.CONVERSATION);
                break;
            case GO_UP:
                mCoordinator.flow().goUp();
                break;
        }
    }

    /**
     * Shows what the presenter holds now.
     */
    protected void updateScreenData() {
        P presenter = getPresenter();
        mName.setText(presenter.getDisplayName());
        mCompany.setText(presenter.getCompany());
        // TextUtils.isEmpty treats null and "" alike, so a contact without a company hides the
        // line.
        mCompany.setVisibility(TextUtils.isEmpty(presenter.getCompany()) ? View.GONE : View.VISIBLE);
        mPresence.setText(presenter.getPresenceNote());
        // getPresenceIcon supplies the left drawable; the null sides draw nothing.
        mPresence.setCompoundDrawablesWithIntrinsicBounds(presenter.getPresenceIcon(), null, null, null);
        mEmail.setText(presenter.getEmail());
        mEmail.setVisibility(presenter.isSendMailButtonVisible() ? View.VISIBLE : View.GONE);
        mSendIm.setVisibility(presenter.isSendImButtonVisible() ? View.VISIBLE : View.GONE);

        // Rows are cleared first so that each redraw replaces them rather than adding more.
        mPhones.removeAllViews();
        List<ContactDisplayPresenter.PhoneNumberHolder> holders = presenter.getPhoneNumberHolders();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < holders.size(); i++) {
            ContactDisplayPresenter.PhoneNumberHolder holder = holders.get(i);
            // Empty holders keep the positions of the contact's numbers, but show no row.
            if (TextUtils.isEmpty(holder.number)) {
                continue;
            }
            View row = inflater.inflate(android.R.layout.simple_list_item_2, mPhones, false);
            ((TextView) row.findViewById(android.R.id.text1)).setText(holder.number);
            ((TextView) row.findViewById(android.R.id.text2)).setText(holder.type);
            // The presenter gets the index in the holder list, not among the shown rows: for
            // holders "" and "555", the single row shown calls phoneSelected(1).
            final int position = i;
            row.setOnClickListener(v -> getPresenter().phoneSelected(position));
            mPhones.addView(row);
        }
        // The title and menu are refreshed together with the content, since both depend on the
        // presenter's data.
        updateTitle();
        invalidateMenu();
    }

    @Override
    public void updateMenuItems(@NonNull Menu menu, String updateKey) {
        super.updateMenuItems(menu, updateKey);
        P presenter = getPresenter();
        // While the presenter is loading, all four items below are hidden.
        boolean loaded = !presenter.isLoading();
        MenuItem favorite = menu.findItem(R.id.miContactDetailsFavorite);
        if (favorite != null) {
            favorite.setVisible(loaded && presenter.canDisplayFavoriteToggle());
            // The title flips between adding and removing even while the item is hidden, so it is
            // right once it shows.
            favorite.setTitle(presenter.isFavorite() ? R.string.tRemoveFromFavorites : R.string.tAddToFavorites);
        }
        setVisible(menu, R.id.miContactDetailsEdit, loaded && presenter.shouldDisplayEditContactMenu());
        setVisible(menu, R.id.miContactDetailsDelete, loaded && presenter.shouldDisplayDeleteContactMenu());
        // Copying into the phone book is offered only for remote contacts.
        setVisible(menu, R.id.miContactDetailsAddToNative, loaded && presenter.isRemoteContact());
    }

    /**
     * Sets visibility only when the menu has the item; a missing item is skipped.
     */
    private static void setVisible(@NonNull Menu menu, int itemId, boolean visible) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    @Override
    @MainThread
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.miContactDetailsFavorite:
                getPresenter().toggleFavorite();
                // The menu is invalidated after the toggle so the favorite title shows the new
                // state.
                invalidateMenu();
                return true;
            case R.id.miContactDetailsEdit:
                // The presenter supplies the editor bundle for editing this contact.
                goToContactEdit(getPresenter().getEditContactBundle());
                return true;
            case R.id.miContactDetailsDelete:
                showDialog(DELETE_DIALOG_ID);
                return true;
            case R.id.miContactDetailsAddToNative:
                // A directory entry (LDAP) is copied by the bundle that opened it: its type and
                // its position in the directory list.
                if (mArgs == null) {
                    Log.w(TAG, "No directory entry to add");
                    return true;
                }
                // When WRITE_CONTACTS is not granted it is requested, and this tap ends without
                // opening the editor.
                if (!checkPermission(Manifest.permission.WRITE_CONTACTS)) {
                    requestPermission(Manifest.permission.WRITE_CONTACTS, 141, getString(R.string.tPermissionContacts));
                    return true;
                }
                // A copy, so that removing KEY_SAVED_STATE and adding SCREEN_ACTION leave mArgs
                // unchanged for later taps.
                Bundle add = new Bundle(mArgs);
                add.remove("KEY_SAVED_STATE"); // the details' own mark after a stop, not the editor's
                add.putString("SCREEN_ACTION", "ACTION_ADD");
                goToContactEdit(add);
                return true;
        }
        return super.onMenuItemClick(item);
    }

    @Override
    @MainThread
    public void onClick(@NonNull View view) {
        super.onClick(view);
        // The two clickable views are told apart by id, and other clicks do nothing here beyond
        // super.
        if (view.getId() == R.id.contact_display_screen_email) {
            getPresenter().sendEmail();
        } else if (view.getId() == R.id.contact_display_screen_send_im) {
            getPresenter().sendIm();
        }
    }

    @Override
    protected Dialog createDialog(int id, @Nullable Bundle data) {
        // Yes deletes through the presenter, and No has no listener, so it only closes the dialog.
        if (id == DELETE_DIALOG_ID) {
            return new AlertDialog.Builder(getActivity()).setMessage(R.string.tAreYouSureDialog)
                    .setPositiveButton(R.string.tYes, (d, w) -> getPresenter().handleDeleteContact())
                    .setNegativeButton(R.string.tNo, null)
                    .create();
        }
        return super.createDialog(id, data);
    }

    /**
     * Opens the contact editor with the bundle (its action and contact).
     */
    public void goToContactEdit(@NonNull Bundle bundle) {
        // The bundle becomes the editor's flow config, whether from the presenter or a copied
        // directory entry.
        mCoordinator.flow(bundle).goTo(EScreenList.CONTACT_EDIT);
    }
}
