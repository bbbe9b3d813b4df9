/*
 * Runs the contact editor screen, which mirrors a ContactEditPresenter that owns the contact data.
 * Edits in the fixed fields and in each phone row go through one shared TextWatcher into
 * sendScreenContent, which pushes the whole form to the presenter. Presenter events come back
 * through onPresenterEvent and redraw fields, add or remove phone rows, open dialogs or navigate
 * away. Phone rows are children of mPhoneNumberContainer, and a row's child position is used as
 * the presenter's phone index, so the two lists must stay in the same order. The mUpdating flag
 * keeps programmatic refills from echoing back to the presenter.
 */
package com.lanvino.voip.ui.main.contacts;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.MainThread;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.customelements.internal.AnimationUtils;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.activities.StartActivityForResultRequestCode;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.TextWatcherAdapter;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;

@Layout(R.layout.contact_edit_screen_p)
@Menu(R.menu.edit_menu)
public class ContactEditScreen<Presenter extends ContactEditPresenter> extends AbstractScreen<Presenter>{

    /**
     * The watcher is built here because the field is final. The same instance is added to and
     * removed from every field, so one reference is enough to detach it. While mUpdating is true,
     * changes made by updateScreenData are not sent back as user edits.
     */
    public ContactEditScreen() {
        mTextWatcher = new TextWatcherAdapter(){
            @Override
            public void afterTextChanged(Editable s) {
                if(!mUpdating)
                    sendScreenContent();
            }
        };
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent pe){
        // Events whose type is not a ContactEditPresenter.Events are ignored.
        if(pe.getType() instanceof ContactEditPresenter.Events){
            Log.d(TAG, pe.toString());
            switch ((ContactEditPresenter.Events)pe.getType()){
                case SHOW_ERROR:
                case SHOW_INFO:
                    toastLong((String)pe.getData());
                    break;
                case UPDATE_SCREEN:
                    updateScreenData();
                    break;
                case UPDATE_PHONES:
                    updatePhones();
                    break;
                case UPDATE_PHOTO:
                    updatePhoto();
                    break;
                case UPDATE_EXTENSION_BUTTON:
                    // The event data is the extension text to show on the presence button.
                    mPresenceExtension.setText(((String)pe.getData()));
                    break;
                case SHOW_CAMERA_OPTIONS:
                    getPhotoFromCamera();
                    break;
                case SHOW_GALLERY_OPTIONS:
                    getPhotoFromGallery();
                    break;
                case PHONE_ADDED:
                    // The new row is always appended at the end of the container and animated in,
                    // whatever the phone's position in the presenter.
                    addViewHolderAtPosition((PhoneNumber)pe.getData(),true);
                    break;
                case PHONE_REMOVED:
                    // The event data is the child index of the row to remove, which matches the
                    // presenter's phone index.
                    removeViewHolderAtPosition((Integer)pe.getData());
                    break;
                case SHOW_BUDDY_ALREADY_EXISTS_DIALOG:
                    showDialog(OVERRIDE_BUDDY_DIALOG);
                    break;
                case CONTACT_SAVED:
                    // Inside a dialog, the dialog is closed, and only in add mode does the flow
                    // then go to the parent screen with the result bundle. Shown as a full screen,
                    // it navigates up with the bundle.
                    if(isInsideDialog()) {
                        dismissScreenHolderDialog();
                        if(getPresenter().isAddMode())
                            getCoordinator().flow((Bundle) pe.getData()).goTo(getParent());
                    }
                    else
                        getCoordinator().flow((Bundle) pe.getData()).goUp();
                    break;
                case CONTACT_DISMISSED_UP:
                case CONTACT_DISMISSED_BACK:
                    dismissScreen((Bundle)pe.getData());
                    break;
                case SHOW_DISCARD_CHANGES_DIALOG:
                    showDialog(DISCARD_CHANGES_DIALOG);
                    break;
            }
        }
    }

    @NonNull
    @Override
    public Class<? extends Presenter> getPresenterClass(){
        // The cast goes through the raw Class type so that the concrete class fits the generic
        // Presenter bound.
        return (Class<? extends Presenter>) (Class) ContactEditPresenter.class;
    }

    /**
     * Bundle key that carries a phone row index from the type popup into the custom type dialog.
     */
    private final static String KEY_INDEX = "KEY_INDEX";
    
    /**
     * Dialog ids passed to showDialog and matched in createDialog.
     */
    private final static int DISCARD_CHANGES_DIALOG = 2;
    private final static int CUSTOM_PHONE_TYPE_DIALOG = 5;
    private final static int OVERRIDE_BUDDY_DIALOG = 6;

    private final String TAG = "ContactEditScreen";

    @Clickable @InjectView(R.id.contact_edit_p_contact_image) protected ImageView mContactPhoto;

    @Clickable @InjectView(R.id.contact_edit_p_name) protected EditText mFirstName;
    @Clickable @InjectView(R.id.contact_edit_p_last_name) protected EditText mLastName;

    @Clickable @InjectView(R.id.contact_edit_p_company) protected EditText mCompany;
    @InjectView(R.id.contact_edit_p_company_container) protected TextInputLayout mCompanyContainer;

    @Clickable @InjectView(R.id.contact_edit_p_phone_add) protected ImageButton mPhoneAdd;
    @InjectView(R.id.contact_edit_p_phones_container) protected LinearLayout mPhoneNumberContainer;

    @Clickable @InjectView(R.id.contact_edit_p_email) protected EditText mEmail;
    @Clickable @InjectView(R.id.contact_edit_p_presence_extension) protected TextView mPresenceExtension;

    /**
     * One watcher shared by the name, company, email and phone fields, so that any edit triggers a
     * full push of the form.
     */
    private final TextWatcher mTextWatcher;

    /**
     * Holds the suggestion subscriptions of softphone rows. Single entries are removed when a row
     * is reconfigured or dropped, and the whole set is disposed in onDestroy.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * True while updateScreenData writes presenter values into the fields, so the watcher skips
     * those changes.
     */
    protected boolean mUpdating;

    /**
     * Maps phone type popup item ids to presenter phone types. PhoneTypesPopupClickListener uses
     * it to tell which ids it handles.
     */
    private final static HashMap<Integer, ContactEditPresenter.EPhoneTypes> mEPhoneTypesHashMap = new HashMap<Integer, ContactEditPresenter.EPhoneTypes>() {{
        put(R.id.phone_type_softphone,      ContactEditPresenter.EPhoneTypes.SOFTPHONE);
        put(R.id.phone_type_home,  	      	ContactEditPresenter.EPhoneTypes.HOME);
        put(R.id.phone_type_work,           ContactEditPresenter.EPhoneTypes.WORK);
        put(R.id.phone_type_mobile,         ContactEditPresenter.EPhoneTypes.MOBILE);
        put(R.id.phone_type_fax_home,       ContactEditPresenter.EPhoneTypes.FAX_HOME);
        put(R.id.phone_type_fax_work,       ContactEditPresenter.EPhoneTypes.FAX_WORK);
        put(R.id.phone_type_pager,          ContactEditPresenter.EPhoneTypes.PAGER);
        put(R.id.phone_type_main,           ContactEditPresenter.EPhoneTypes.MAIN);
        put(R.id.phone_type_other,        	ContactEditPresenter.EPhoneTypes.OTHER);
        put(R.id.phone_type_custom,         ContactEditPresenter.EPhoneTypes.CUSTOM);

    }};


    @SuppressWarnings("PointlessBooleanExpression")
    @Override
    @MainThread
    public void onCreate(@Nullable Bundle savedInstanceState)       { super.onCreate(savedInstanceState);       }

    @SuppressWarnings("PointlessBooleanExpression")
    @Override
    @MainThread
    public void onStart(@Nullable Bundle savedInstanceState)        {
        super.onStart(savedInstanceState);
        // The screen subscribes to the presenter before start runs, so it is already listening
        // when start is called. The four fixed fields get the watcher afterwards. Phone rows
        // attach theirs in updateViewsForPhoneNumber.
        getPresenter().subscribe(this);
        getPresenter().start(savedInstanceState);
        mFirstName.addTextChangedListener(mTextWatcher);
        mLastName.addTextChangedListener(mTextWatcher);
        mCompany.addTextChangedListener(mTextWatcher);
        mEmail.addTextChangedListener(mTextWatcher);
    }

    @SuppressWarnings("PointlessBooleanExpression")
    @Override
    @MainThread
    public void onStop(boolean finalPass)                           {
        super.onStop(finalPass);
        // Only the four fixed fields lose the watcher here. Suggestion subscriptions stay alive
        // until onDestroy.
        getPresenter().unsubscribe();
        mFirstName.removeTextChangedListener(mTextWatcher);
        mLastName.removeTextChangedListener(mTextWatcher);
        mCompany.removeTextChangedListener(mTextWatcher);
        mEmail.removeTextChangedListener(mTextWatcher);
    }

    @SuppressWarnings("PointlessBooleanExpression")
    @Override
    @MainThread
    public void onDestroy(boolean finalPass)                        {
        super.onDestroy(finalPass);
        mCompositeDisposable.dispose();
    }

    @Override
    @MainThread
    public void onNewConfig(@Nullable final Bundle config)          { super.onNewConfig(config); getPresenter().newConfig(config); }

    @Override
    public void updateMenuItems(@NonNull android.view.Menu menu, String title) {
        super.updateMenuItems(menu, title);
        // When the editor is hosted in a dialog, the discard item is removed from the menu.
        if(isInsideDialog()){
            menu.removeItem(R.id.mi_edit_discard);
        }
    }

    @Override
    protected void onBeforePopupMenuPops(@MenuRes int menuId, android.view.Menu menu) {
        super.onBeforePopupMenuPops(menuId, menu);
        // The photo menu drops the remove option when there is nothing to remove. Both gallery and
        // camera are dropped when the presenter reports them as disabled.
        if(menuId == R.menu.photo_chooser_operations){
            if(!getPresenter().isRemovePhotoVisible()) menu.removeItem(R.id.photo_chooser_option_remove);
            if(!getPresenter().isGalleryCameraEnabled()) {
                menu.removeItem(R.id.photo_chooser_option_gallery);
                menu.removeItem(R.id.photo_chooser_option_camera);
            }
        }
        // The softphone type is offered only when the presenter allows one.
        if(menuId == R.menu.phone_types){
            if(!getPresenter().hasSoftPhoneType()){
                menu.removeItem(R.id.phone_type_softphone);
            }
        }
    }

    @Override
    @MainThread
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()){
            case R.id.mi_edit_save:
                // A false argument asks for a normal save. The override dialog repeats the call
                // with true once the user confirms.
                getPresenter().handleSaveContact(false);
                return true;

            case R.id.mi_edit_discard:
                getPresenter().handleDismissContactBackKey();
                return true;

            default:
                return  super.onMenuItemClick(item);
        }
    }

    @Override
    protected boolean onPopupMenuItemClick(@MenuRes int menuId, @NonNull MenuItem item, int viewId) {

        // Camera and gallery first go through the presenter's permission request. The intents
        // themselves are started only from the SHOW_CAMERA_OPTIONS and SHOW_GALLERY_OPTIONS
        // events.
        if(menuId == R.menu.photo_chooser_operations){
            if(viewId == R.id.photo_chooser_option_remove){
                getPresenter().removePhoto();
                return true;
            }
            else if(viewId == R.id.photo_chooser_option_camera){
                getPresenter().requestPhotoPermission((short) StartActivityForResultRequestCode.GET_CONTACT_PHOTO_CAMERA);
                return true;
            }
            else if(viewId == R.id.photo_chooser_option_gallery){
                getPresenter().requestPhotoPermission((short) StartActivityForResultRequestCode.GET_CONTACT_PHOTO_GALLERY);
                return true;
            }

        }
        return super.onPopupMenuItemClick(menuId, item, viewId);
    }

    @Override
    @MainThread
    public void onClick(@NonNull View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.contact_edit_p_contact_image:
                showPopupMenu(R.menu.photo_chooser_operations, v);
                break;

            case R.id.contact_edit_p_phone_add:
                getPresenter().addPhone();
                break;

            case R.id.contact_edit_p_presence_extension:
                // The picker receives a title and the presenter's extension list. Its choice
                // returns through onNewMessage, and createDialogForResult shows it as a dialog
                // over this screen.
                Bundle data = new Bundle(2);
                data.putString("KEY_TITLE", getString(R.string.ce_contact_chose_extension));
                data.putStringArrayList("KEY_LIST", getPresenter().getExtensionList());
                showScreenForResult(EScreenList.CONTACT_PRESENCE_SELECT,8, data);
                break;

        }
    }

    /**
     * Handles picks from the phone type popup for one row. The index is captured when the popup
     * opens.
     */
    private class PhoneTypesPopupClickListener implements PopupMenu.OnMenuItemClickListener{

        private final int mIndex;

        /**
         * @param index position of the phone number whose type is being chosen
         */
        private PhoneTypesPopupClickListener(int index){
            mIndex = index;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Ids outside the type map return false, so other handling can take them. The custom
            // type opens a label dialog that carries the row index. Any other type updates the
            // presenter and then redraws only that row.
            if(mEPhoneTypesHashMap.containsKey(item.getItemId())){
                if(item.getItemId() == R.id.phone_type_custom){
                    Bundle data = new Bundle();
                    data.putInt(KEY_INDEX,mIndex);
                    showDialog(CUSTOM_PHONE_TYPE_DIALOG,data);
                }
                else{
                    ContactEditPresenter.EPhoneTypes type = mEPhoneTypesHashMap.get(item.getItemId());
                    if(type != null){
                        getPresenter().updatePhoneType(mIndex, type);
                        PhoneNumber phoneNumber = getPresenter().getPhone(mIndex);
                        ViewGroup singlePhoneNumberViewGroup = getSinglePhoneNumberViewGroup(mIndex);
                        if(singlePhoneNumberViewGroup != null){
                            updateViewsForPhoneNumber(phoneNumber, singlePhoneNumberViewGroup);
                        }
                    }
                    else{
                        CrashInDebug.with(TAG,"Unrecognized value: "+item.getItemId());
                    }
                }
                return true;
            }
            return false;
        }
	}

    @Override
    @MainThread
    protected void onUpNavigationClicked(View button) {
        // Up navigation is handed to the presenter. Leaving the screen then happens through a
        // CONTACT_DISMISSED_UP or SHOW_DISCARD_CHANGES_DIALOG event.
        getPresenter().handleDismissContactUpKey();
    }

    @Override
    @MainThread
    public boolean onBackPressed(boolean up) {
        // Always returns true, so the default back handling never runs here. The presenter decides
        // what comes next through its events.
        getPresenter().handleDismissContactBackKey();
        return true;
    }


    @Override
    @Nullable
    protected android.app.Dialog createDialog(int dialogId, @Nullable Bundle args) {
        switch (dialogId) {
            case DISCARD_CHANGES_DIALOG:
                // The discard dialog cannot be cancelled, so the user must pick discard or keep
                // editing. Discard calls forceDismissContact.
                return new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.tContactEditDiscardMessage))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.tContactEditDiscardShort),
                            (dialog, which) -> getPresenter().forceDismissContact())

                        .setNegativeButton(getString(R.string.tContactEditKeepEditing),
                            (dialog, which) -> dialog.dismiss()).create();

            case CUSTOM_PHONE_TYPE_DIALOG:
                // The custom label dialog needs the row index stored under KEY_INDEX. Without it,
                // the problem is reported and no dialog is built.
                if(!args.containsKey(KEY_INDEX)){
                    CrashInDebug.with(TAG,"No index key..");
                    return null;
                }
                final int index = args.getInt(KEY_INDEX);
                final EditText input = new EditText(getActivity());
                return new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.tCustomLabelTitle))
                        .setView(input)
                        .setPositiveButton(R.string.tOk, (dialog, which) -> {
                            // The label is trimmed before it is stored. The row's type text is
                            // then reread from the presenter, so it shows the resolved label.
                            getPresenter().setCustomSubTypeLabel(index, input.getText().toString().trim());
                            ViewGroup holder = getSinglePhoneNumberViewGroup(index);
                            if(holder != null){
                                getNumberType(holder).
                                        setText(getPresenter().getPhoneType(index));
                            }
                        })
                        .setNegativeButton(getString(R.string.tCancel), null)
                        .create();

            case OVERRIDE_BUDDY_DIALOG:
                // Shown when the presenter reports an existing buddy. Confirming repeats the save
                // with the override flag set to true.
                return new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.tBuddyAlreadyExists)
                        .setCancelable(false)
                        .setPositiveButton(getActivity().getString(android.R.string.yes),
                            (dialog, which) -> getPresenter().handleSaveContact(true))

                        .setNegativeButton(getActivity().getString(android.R.string.cancel),
                             (dialog, which) -> dialog.cancel()).create();

            default:
                return super.createDialog(dialogId, args);

        }
    }

    /** The extension picker shows over the editor, which keeps what was typed. */
    @Override
    public ScreenHolderDialog createDialogForResult(@NonNull IScreenEnum screen, @NonNull Bundle data) {
        return screen == EScreenList.CONTACT_PRESENCE_SELECT ? ScreenHolderDialog.builder(getActivity()).screen(screen).bundle(data).build()
                : super.createDialogForResult(screen, data);
    }

    @Override
    @MainThread
    public void onNewMessage(@NonNull Bundle result, @NonNull IScreenEnum screen) {
        super.onNewMessage(result, screen);
        if(screen == EScreenList.CONTACT_PRESENCE_SELECT){
            // The chosen extension comes back under KEY_ITEM_CLICKED and is passed to the
            // presenter, which can then answer with UPDATE_EXTENSION_BUTTON.
            getPresenter().updatePresenceExtension(result.getString("KEY_ITEM_CLICKED"));
        }
    }

    @Override
    public String getTitle() {
        return getPresenter().getTitle();
    }

    /**
     * Stops with a toast when the presenter reports gallery and camera as disabled. Otherwise it
     * shows a chooser for picking an image from external media. The result arrives under request
     * code GET_CONTACT_PHOTO_GALLERY.
     */
    private void getPhotoFromGallery() {
        if(!getPresenter().isGalleryCameraEnabled()){
            toastLong(getString(R.string.tMdmDisabledFeature));
            return;
        }

        // ACTION_PICK on the external images URI asks for an existing image. The chooser lets the
        // user pick which app handles it.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setData(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        getActivity().startActivityForResult(Intent.createChooser(intent, getString(R.string.tCompleteActionUsing)),
                StartActivityForResultRequestCode.GET_CONTACT_PHOTO_GALLERY);
    }

    /**
     * Builds a camera capture intent that writes to the URI supplied by the presenter. When there
     * is no URI, a toast is shown and nothing is started. A missing camera activity is only
     * logged.
     */
    private void getPhotoFromCamera() {
        Uri uri = getPresenter().getImageCaptureUri();
        if (uri == null) {
            // No SD card available
            toastLong(getString(R.string.tSaveContactNoSdCard));
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT tells the camera app where to write the full image, so the result can be
        // read from the presenter's URI.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        try {
            intent.putExtra("return-data", true);
            getActivity().startActivityForResult(Intent.createChooser(intent, getString(R.string.tCompleteActionUsing)),
                    StartActivityForResultRequestCode.GET_CONTACT_PHOTO_CAMERA);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Activity for \"get photo from camera\" not found", e);
        }
    }


    /**
     * Pushes every field to the presenter on any single edit, trimmed, instead of only the changed
     * one. Phone rows are matched to presenter indexes by child position. For example, with 3
     * presenter numbers and 2 rows, indexes 0 and 1 are updated, a warning is logged at i=2 and
     * the loop stops.
     */
    private void sendScreenContent() {
		getPresenter().updateGivenName(mFirstName.getText().toString().trim());
		getPresenter().updateFamilyName(mLastName.getText().toString().trim());	
		getPresenter().updateCompany(mCompany.getText().toString().trim());
		getPresenter().updateEmail(mEmail.getText().toString().trim());

        for(int i=0; i<getPresenter().getPhoneNumbersCount(); i++){
            if(i>=mPhoneNumberContainer.getChildCount()){
                Log.w(TAG,"UI not synced with presenter: view count ["+mPhoneNumberContainer.getChildCount()+
                        "], but numbers count ["+getPresenter().getPhoneNumbersCount()+"], i="+i);
                break;
            }
            ViewGroup singlePhoneNumberViewGroup = getSinglePhoneNumberViewGroup(i);
            if(singlePhoneNumberViewGroup != null){
                AutoCompleteTextView number = getNumberEdit(singlePhoneNumberViewGroup);
                getPresenter().updatePhoneNumber(i, number.getText().toString().trim());
            }
        }

        getPresenter().logContactData();
	}

    private TextView getNumberType(ViewGroup phoneNumberViewGroup){
        return (TextView) phoneNumberViewGroup.findViewById(R.id.contacts_edit_item_bPhoneType);
    }

    private AutoCompleteTextView getNumberEdit(ViewGroup phoneNumberViewGroup){
        return (AutoCompleteTextView) phoneNumberViewGroup.findViewById(R.id.contacts_edit_item_etNumber);
    }

    @Nullable
    private ViewGroup getSinglePhoneNumberViewGroup(int i) {
        // getChildAt returns null for an index outside the container, which callers check.
        return (ViewGroup) mPhoneNumberContainer.getChildAt(i);
    }

    /**
     * Inflates a phone row without attaching it, fills it, then appends it. When animate is true,
     * the row starts invisible and fades in, and then its number field takes focus and opens the
     * keyboard. updatePhones rebuilds without animation.
     */
    private void addViewHolderAtPosition(PhoneNumber phoneToAdd, boolean animate){
        ConstraintLayout phoneNumberViewGroup = (ConstraintLayout )
                LayoutInflater.from(getActivity()).inflate(R.layout.contact_edit_item_v2, mPhoneNumberContainer,false);
        updateViewsForPhoneNumber(phoneToAdd, phoneNumberViewGroup);
        mPhoneNumberContainer.addView(phoneNumberViewGroup);

        if(animate){
            phoneNumberViewGroup.setVisibility(View.INVISIBLE);
            final AutoCompleteTextView numberEdit = getNumberEdit(phoneNumberViewGroup);
            AnimationUtils.fadeInSlideIn(phoneNumberViewGroup,
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            numberEdit.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.showSoftInput(numberEdit, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    },
                    null
            );
        }
    }

    /**
     * Configures a new or existing row for a phone. It is called again on the same row after a
     * type change, so it first undoes the earlier watcher and subscription before adding new ones.
     */
    private void updateViewsForPhoneNumber(PhoneNumber newPhone, ViewGroup phoneNumberViewGroup) {

        ImageButton deleteButton = (ImageButton)phoneNumberViewGroup.
                findViewById(R.id.contacts_edit_item_ibDelete);

        TextView type = getNumberType(phoneNumberViewGroup);

        AutoCompleteTextView numberEdit = getNumberEdit(phoneNumberViewGroup);


        type.setText(getPresenter().getPhoneType(newPhone));
        // When the presenter returns true, the delete button is hidden and neither the type label
        // nor the delete button gets a click listener.
        if(getPresenter().shouldBePhoneTypeClickable()) {
			deleteButton.setVisibility(View.GONE);
		}
        else {
            type.setOnClickListener(v ->{
                // The index is looked up at click time, so it stays right after earlier rows are
                // removed. With rows A, B and C, once A is gone, clicking C gives index 1, not 2.
                int index = mPhoneNumberContainer.indexOfChild(phoneNumberViewGroup);
                if(index >= 0) {
                    showPopupMenu(R.menu.phone_types,v,
                            null, new PhoneTypesPopupClickListener(index));
                }

            });

            deleteButton.setOnClickListener(v ->{
                int index = mPhoneNumberContainer.indexOfChild(phoneNumberViewGroup);
                if(index >= 0) {
                    getPresenter().removePhone(index);
                }
            });
        }

        // Detaching first keeps setText below from calling sendScreenContent, and keeps a second
        // watcher or subscription from piling up on a reused row.
        numberEdit.removeTextChangedListener(mTextWatcher);
        releasePhoneRowSubscription(numberEdit);

        // Only a softphone gets the free-text, auto-complete set-up. Every other
        // phone gets a plain phone keypad.
        if(newPhone.getSubType() == PhoneNumber.SUB_TYPE_SOFTPHONE){
            final ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
            numberEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            numberEdit.setAdapter(adapter);
            numberEdit.setThreshold(0);
            // Any insertion that contains whitespace is rejected as a whole. Pasting "ab c"
            // inserts nothing.
            numberEdit.setFilters(new InputFilter[]{
                    (source, start, end, dest, dstart, dend) ->
                        softphoneFieldWhitespaceFilter(source, start, end, dest, dstart, dend)
            });
            // Each text change reloads the adapter from the presenter's suggestions. The
            // subscription is held in the composite and lives until the row is updated again,
            // rebuilt or removed, or until onDestroy, not onStop.
            Disposable suggestions =
                    RxTextView.textChanges(numberEdit)
                            .subscribe(s -> updateAdapterList(adapter,String.valueOf(s)),
                                    throwable -> CrashInDebug.with("ContactEditScreen",throwable));
            mCompositeDisposable.add(suggestions);
            // The subscription is stored on the view under the number field's id, so
            // releasePhoneRowSubscription can find and drop it later.
            numberEdit.setTag(R.id.contacts_edit_item_etNumber, suggestions);
        }
        else {
            // Non-softphone rows get the phone keypad input type.
            numberEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        String number = getPresenter().getPhoneNumber(newPhone);
        // Text is written only when it differs, so unchanged numbers keep their cursor position.
        if (!TextUtils.equals(number, numberEdit.getText().toString())){
            numberEdit.setText(number);
        }
        numberEdit.addTextChangedListener(mTextWatcher);

    }

    /**
     * An InputFilter that returns an empty string discards the whole insertion if any inserted
     * character is whitespace. It returns null to keep the source as typed.
     */
    private CharSequence softphoneFieldWhitespaceFilter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; i++) {
            if (Character.isWhitespace(source.charAt(i))) {
                return "";
            }
        }
        return null;
    }


    private void releasePhoneRowSubscription(AutoCompleteTextView numberEdit) {
        Object subscription = numberEdit.getTag(R.id.contacts_edit_item_etNumber);
        if(subscription instanceof Disposable){
            // In RxJava 2, CompositeDisposable.remove also disposes the subscription. Clearing the
            // tag keeps it from being released twice.
            mCompositeDisposable.remove((Disposable) subscription);
            numberEdit.setTag(R.id.contacts_edit_item_etNumber, null);
        }
    }

    private void updateAdapterList(ArrayAdapter<String> adapter, String text) {
        // Replaces the suggestion list with the presenter's suggestions for the current text.
        adapter.clear();
        adapter.addAll(getPresenter().getSuggestedSoftphones(text));

    }

    /**
     * Removes the row at the position given by the PHONE_REMOVED event. The watcher is detached
     * first, so that text in the fading row cannot be sent back to the presenter. The view is only
     * dropped when the animation ends. If the row has already left the container by then,
     * nothing is removed.
     */
    private void removeViewHolderAtPosition(final int position){

        final ViewGroup singlePhoneNumberViewGroup = getSinglePhoneNumberViewGroup(position);
        if(singlePhoneNumberViewGroup == null)
            return;
        getNumberEdit(singlePhoneNumberViewGroup).removeTextChangedListener(mTextWatcher);
        releasePhoneRowSubscription(getNumberEdit(singlePhoneNumberViewGroup));

        AnimationUtils.fadeOutSlideOut(singlePhoneNumberViewGroup,
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The row is removed only if it is still in the container, because
                        // updatePhones may already have cleared it.
                        if(mPhoneNumberContainer.indexOfChild(singlePhoneNumberViewGroup) >= 0) {
                            singlePhoneNumberViewGroup.setVisibility(View.GONE);
                            mPhoneNumberContainer.removeView(singlePhoneNumberViewGroup);
                        }
                    }
                },
                null
        );

        getPresenter().logContactData();
    }


    /**
     * Fills the form from the presenter once the needed contacts permissions are in place. For
     * contacts and favorites on Android 8.0 or later, WRITE_CONTACTS is requested first.
     * READ_CONTACTS is then requested for contacts, favorites and buddies. A request returns
     * early, and onRequestPermissionsResult calls this method again.
     */
    protected void updateScreenData() {

        if((getPresenter().getFilterType() == GlobalConstants.EContactsFilterType.CONTACTS ||
                getPresenter().getFilterType() == GlobalConstants.EContactsFilterType.FAVORITES) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !checkPermission(Manifest.permission.WRITE_CONTACTS) &&
                !isPermissionNeverAskChecked(Manifest.permission.WRITE_CONTACTS)){
            // Request code 128 is used for WRITE_CONTACTS and 129 for READ_CONTACTS.
            // onRequestPermissionsResult and explanationDialogCancelled match on the same codes.
            requestPermission(Manifest.permission.WRITE_CONTACTS, 128,
                    getString(R.string.tPermissionEditContactWriteExpl));
            Log.d(TAG, "Requesting WRITE_CONTACTS permission...");
            return;
        }

        if((getPresenter().getFilterType() == GlobalConstants.EContactsFilterType.CONTACTS ||
                getPresenter().getFilterType() == GlobalConstants.EContactsFilterType.FAVORITES ||
                getPresenter().getFilterType() == GlobalConstants.EContactsFilterType.BUDDIES) &&
                !checkPermission(Manifest.permission.READ_CONTACTS) &&
                !isPermissionNeverAskChecked(Manifest.permission.READ_CONTACTS)){
            requestPermission(Manifest.permission.READ_CONTACTS, 129,
                    getString(R.string.tPermissionEditContactReadExpl));
            Log.d(TAG, "Requesting READ_CONTACTS permission...");
            return;
        }

        // Permission permanently denied: leave the screen as it is
        if((getPresenter().getFilterType() == GlobalConstants.EContactsFilterType.CONTACTS ||
                getPresenter().getFilterType() == GlobalConstants.EContactsFilterType.FAVORITES) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !checkPermission(Manifest.permission.WRITE_CONTACTS))
            return;

        if((getPresenter().getFilterType() == GlobalConstants.EContactsFilterType.CONTACTS ||
                getPresenter().getFilterType() == GlobalConstants.EContactsFilterType.FAVORITES ||
                getPresenter().getFilterType() == GlobalConstants.EContactsFilterType.BUDDIES) &&
                !checkPermission(Manifest.permission.READ_CONTACTS))
            return;

        // With mUpdating set, the setText calls below do not trigger sendScreenContent. It is
        // cleared only after the phone rows are rebuilt.
        mUpdating = true;
        updateTitle();
        Log.d(TAG, "getGivenName "+getPresenter().getGivenName());
        Log.d(TAG, "getFamilyName "+getPresenter().getFamilyName());
		mFirstName.setText(getPresenter().getGivenName());
        mLastName .setText(getPresenter().getFamilyName());
        mCompany  .setText(getPresenter().getCompany());
		mCompanyContainer.setHint(getString(R.string.contact_edit_hint_company));

        mEmail.setText(getPresenter().getEmail());
        mPresenceExtension.setVisibility(getPresenter().isExtensionVisible()? View.VISIBLE : View.GONE);
        mPresenceExtension.setText(getPresenter().getPresenceExtension());

        updatePhoto();
        updatePhones();
        mUpdating = false;
    }

    private void updatePhoto() {
        // A null photo leaves the current image unchanged.
        if(getPresenter().getContactPhoto() != null){
            mContactPhoto.setImageBitmap(getPresenter().getContactPhoto());
        }
    }

    private void updatePhones() {
        // Each row's suggestion subscription is released before the rows are removed. The rows are
        // then rebuilt in presenter order, so child index equals phone index again.
        for(int i = 0; i < mPhoneNumberContainer.getChildCount(); i++){
            releasePhoneRowSubscription(getNumberEdit((ViewGroup) mPhoneNumberContainer.getChildAt(i)));
        }
        mPhoneNumberContainer.removeAllViews();
        for(int i = 0; i< getPresenter().getPhoneNumbersCount(); i++){
            Log.d(TAG, "phone: type: "+getPresenter().getPhoneType(i) +" number: "+getPresenter().getPhoneNumber(i));
            addViewHolderAtPosition(getPresenter().getPhone(i),false);
        }
    }

    private void dismissScreen(@Nullable Bundle result) {
        // Inside a dialog, the dialog is closed. Otherwise edit mode goes up and add mode goes to
        // the contact list, both with the given result. Any other mode is only logged.
        if(isInsideDialog())
            dismissScreenHolderDialog();
        else if(getPresenter().isEditMode())
            getCoordinator().flow(result).goUp();
        else if(getPresenter().isAddMode())
            getCoordinator().flow(result).goTo(EScreenList.CONTACT_LIST);
        else
            Log.w(TAG, "Invalid presenter mode...");
    }

    @MainThread
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 129:
            case 128:
                // A grant refills the screen, and a denial closes it. An empty result array falls
                // to the last branch, which checks the permission group directly and refills the
                // screen if it is granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateScreenData();
                }
                else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Log.d(TAG, "Permission [code = "+requestCode+"] not granted - dismiss screen!");
                    dismissScreen(null);
                }
                else{
                    if(requestCode == 128 &&
                            PermissionHandler.checkPermissionForGroup(getActivity(),Manifest.permission.WRITE_CONTACTS)){
                        updateScreenData();
                    }
                    else if(requestCode == 129 &&
                            PermissionHandler.checkPermissionForGroup(getActivity(),Manifest.permission.READ_CONTACTS)){
                        updateScreenData();
                    }
                }
                break;

            default:
                break;
        }
    }


    @MainThread
    @Override
    public void explanationDialogCancelled(int requestCode) {
        super.explanationDialogCancelled(requestCode);
        switch (requestCode){
            case 129:
            case 128:
                // Cancelling the permission explanation closes the editor, just as a denial does.
                Log.d(TAG, "Permission [code = "+requestCode+"] not granted - dismiss screen!");
                dismissScreen(null);
                break;

            default:
                break;
        }
    }
}
