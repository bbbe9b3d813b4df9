/*
 * Runs the phone dialer keypad. Keypad buttons carry Android key codes as view tags, and onClick
 * replays them as key events into the number box. Each change to the box goes three ways: the text
 * watcher resizes the text and applies SIP provisioning dial plans at once; a 500 ms debounced
 * stream filters the contact quick-search list; and a 4 s debounced stream, active between onStart
 * and onStop, applies dial plans that wait for the user to stop typing. Lifecycle order matters:
 * onCreate builds the input box, the quick-search list and the layout. onStart picks dial or
 * transfer and subscribes to the presenter, whose events come back through onPresenterEvent;
 * onStop unsubscribes, and onDestroy ends DTMF mode and disposes the remaining streams. In DTMF
 * mode the same keypad sends tones into a live call, and most controls are hidden.
 */
package com.lanvino.voip.ui.main.dialer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.helpers.ProvisioningDialPlan;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.customelements.internal.views.buttons.DialerButton;
import com.lanvino.common.mdm.gd.appkinetics.AppKineticsHandler;
import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.LongClickable;
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard;
import com.lanvino.common.uiframework.branding.DialerButtonCustomizer;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IDefaultMenuProvider;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uireusable.adapters.T9ContactAdapter;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.t9.T9ListItem;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent;
import com.kennyc.view.MultiStateView;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The screen is generic in its presenter so a DialerPresenter subtype can drive it, but
 * getPresenterClass always returns DialerPresenter itself. The tag values in the ColorView
 * annotations group views that the coloring framework treats alike.
 */
@StayUnderKeyboard
@Layout(R.layout.dialer_layout)
public class DialerScreen<Presenter extends DialerPresenter> extends AbstractScreen<Presenter> {
    /**
     * Dialog ids for showDialog. createDialog builds each kind from its id, and onDialogDismissed
     * reacts to the DND one.
     */
    private static final int DIALOG_NOTIFICATION = 0xD00001;
    private static final int DIALOG_GOOD_HELP = 0xD00002;
    private static final int DIALOG_DND = 0xD00003;
    /**
     * Only the key sound in onClick and the plus insert on a long press of 0 check this length. A
     * keypad tap in onClick still dispatches its key event whatever the current length.
     */
    private static final int EDIT_BOX_MAX_SIZE = 63;
    /**
     * Used by resizeRecyclerForDialogs: the list gets the grid panel height plus round(1.5 × list
     * item size). For example, with a 64 px list item it gains 96 px beyond the panel height.
     */
    private static final float LIST_MULTI_WINDOW_SIZE_RATIO = 1.5f;

    /**
     * Config bundle keys read by the handleIntent methods in onCreate and onNewConfig; onStart
     * reads the transfer key again from mConfig.
     */
    public static final String KEY_ADD_CALL = "KEY_ADD_CALL";
    public static final String KEY_DIAL_NUMBER = "KEY_DIAL_NUMBER";
    public static final String KEY_TRANSFER_CALL = "KEY_TRANSFER_CALL";
    public static final String KEY_DTMF_MODE = "KEY_DTMF_MODE";

    private final static String TAG = "DialerScreen";
    /**
     * Written in onSaveState and restored in onCreate only when the box is still empty, so a
     * number passed under KEY_DIAL_NUMBER takes priority over the saved one.
     */
    public static final String SAVED_TYPED_NUMBER = "SAVED_TYPED_NUMBER";
    /**
     * Converted to pixels by screen density in showToolTip. At density 2 it becomes 96 px, and
     * that decides whether the tooltip goes above or below its view.
     */
    private final static int ESTIMATED_TOAST_HEIGHT_DIPS = 48;
    /**
     * Debounce in milliseconds for the quick-search stream, so a burst of key presses triggers a
     * single contact filter.
     */
    private static final int TYPING_DELAY = 500;

    /**
     * Subscribed once in onCreate and disposed only in onDestroy, so contact filtering outlives
     * onStop/onStart cycles, unlike the dial-plan stream added in onStart.
     */
    @Nullable
    private Disposable mEditBoxObserver;
    /**
     * Hides the "unable to retrieve balance" text after a delay. It is disposed before each new
     * timer so only one runs.
     */
    private Disposable mAccountBalanceTimerDisposable;
    /**
     * Current balance subscription; updateAccountBalancePoints disposes the old one before
     * subscribing again, so results from a previous request cannot overwrite newer ones.
     */
    private Disposable mAccountBalanceDisposable;
    /**
     * Milliseconds for sliding the keypad grid out when the list scrolls and back when the FAB is
     * tapped.
     */
    private final static int KEYPAD_ANIMATION_DURATION = 300;

    /**
     * Dial button alpha: full when the presenter says dialing is possible, half otherwise.
     */
    private static final float ALPHA_FULL = 1f;
    private static final float ALPHA_DIMMED = 0.5f;

    /**
     * Built in layoutQuickSearch during onCreate. Most list and state methods read it without a
     * null check, so they rely on onCreate having run.
     */
    private MultiStateViewHelper mMultiStateViewHelper;
    /**
     * Created in setAdapter; it gets its data provider in initializeRecycler, or again in
     * refreshAdapter after the presenter has been cleaned.
     */
    private T9ContactAdapter mAdapter;
    /**
     * Set once initializeRecycler has attached its listeners. That method runs from onCreate,
     * onResume and a contacts permission grant, and this flag keeps the scroll listener from being
     * added more than once.
     */
    private boolean mRecyclerInitialized;
    /**
     * Last config from onCreate or onNewConfig; onStart reads the transfer flag from it to choose
     * the presenter mode.
     */
    private Bundle mConfig;

    @ColorView(back = ESetting.ColorNavBar, inv = true, tag = 0)
    @InjectView(R.id.dialer_company_logo)
    @LongClickable
    @Clickable
    public ImageView mCompanyLogo;

    /**
     * The number box. Its input type is chosen in onCreate, and in DTMF mode it is made
     * non-focusable.
     */
    @ColorView(back = ESetting.ColorPhoneNumberBackground, fore = ESetting.ColorPhoneNumberText, tag = 13)
    @InjectView(R.id.dialer_edit)
    public EditText mEditBox;

    /**
     * The digit, star, hash and backspace buttons get a KeyEvent code as their view tag in
     * setupKeyEvents. onClick treats any view with an Integer tag as a keypad key.
     */
    @ColorView
    @InjectView(R.id.dialer_button_0)
    @LongClickable
    @Clickable
    public DialerButton mBtn0;

    /**
     * Long press on button 1 calls voicemail only when the presenter enables it in onCreate;
     * otherwise its icon and text are hidden.
     */
    @ColorView
    @InjectView(R.id.dialer_button_1)
    @Clickable
    public DialerButton mBtn1;

    @ColorView
    @InjectView(R.id.dialer_button_2)
    @Clickable
    public DialerButton mBtn2;

    @ColorView
    @InjectView(R.id.dialer_button_3)
    @Clickable
    public DialerButton mBtn3;

    @ColorView
    @InjectView(R.id.dialer_button_4)
    @Clickable
    public DialerButton mBtn4;

    @ColorView
    @InjectView(R.id.dialer_button_5)
    @Clickable
    public DialerButton mBtn5;

    @ColorView
    @InjectView(R.id.dialer_button_6)
    @Clickable
    public DialerButton mBtn6;

    @ColorView
    @InjectView(R.id.dialer_button_7)
    @Clickable
    public DialerButton mBtn7;

    @ColorView
    @InjectView(R.id.dialer_button_8)
    @Clickable
    public DialerButton mBtn8;

    @ColorView
    @InjectView(R.id.dialer_button_9)
    @Clickable
    public DialerButton mBtn9;

    @ColorView(tag = 10)
    @InjectView(R.id.dialer_button_asterisk)
    @Clickable
    public LinearLayout mBtnAsterisk;

    @ColorView(tag = 10)
    @InjectView(R.id.dialer_button_hash)
    @Clickable
    public LinearLayout mBtnHash;

    @ColorView(tag = 11)
    @InjectView(R.id.dialer_button_backspace)
    @LongClickable
    @Clickable
    public LinearLayout mBtnBackspace;

    /**
     * Its tap action depends on the presenter's voicemail status: grab a call, open Quick Start
     * with the typed number, or process voicemail.
     */
    @ColorView(tag = 11)
    @InjectView(R.id.dialer_button_vm)
    @Clickable
    public LinearLayout mBtnVoicemail;

    @ColorView(tag = 12)
    @InjectView(R.id.dialer_button_dial)
    @LongClickable
    @Clickable
    public LinearLayout mBtnDial;

    @ColorView(tag = 11)
    @InjectView(R.id.dialer_button_vm_icon)
    public ImageView mBtnVoicemailIcon;

    /**
     * Swapped between the transfer and the call drawable by updateDialButton according to the
     * presenter's transfer flag.
     */
    @InjectView(R.id.dialer_button_dial_icon)
    public ImageView mBtnDialIcon;

    @ColorView(fore = ESetting.ColorSegControl, tag = 5)
    @InjectView(R.id.dialer_account_name)
    public TextView mAccountName;

    @ColorView(fore = ESetting.ColorSegControl, tag = 5)
    @InjectView(R.id.dialer_account_status)
    public TextView mAccountStatus;

    /**
     * Shown only for an account with airtime sharing fully enabled; it holds either the formatted
     * balance or a temporary error text.
     */
    @ColorView(fore = ESetting.ColorSegControl, tag = 5)
    @InjectView(R.id.dialer_account_balance)
    public TextView mAccountBalance;

    @LongClickable
    @Clickable
    @ColorView(tag = 7, back = ESetting.ColorBrandDefault)
    @InjectView(R.id.dialer_account_icon)
    public ImageView mAccountIcon;

    @ColorView(back = ESetting.ColorPhoneBackground, tag = 5)
    @InjectView(R.id.dialer_grid_panel)
    public GridLayout mGridPanel;

    @ColorView(back = ESetting.ColorNavBar, tag = 5)
    @InjectView(R.id.dialer_action_bar)
    public RelativeLayout mFakeToolbar;

    @Clickable
    @ColorView(back = ESetting.ColorNavBar, inv = true)
    @InjectView(R.id.dialer_overflow)
    @LongClickable
    public ImageView mOverflowIcon;

    /**
     * Anchor view the overflow popup menu opens against, with top gravity.
     */
    @InjectView(R.id.dialer_overflow_anchor)
    public View mOverflowAnchor;

    /**
     * Slides the keypad grid back to its rest position after a list scroll moved it down.
     */
    @ColorView(back = ESetting.ColorBrandDefault)
    @InjectView(R.id.dialer_fab)
    public FloatingActionButton mFab;

    @Clickable
    @ColorView(back = ESetting.ColorBrandDefault, fore = ESetting.ColorPhoneNumberText)
    @InjectView(R.id.dialer_clear)
    public ImageView mEditClear;

    @ColorView
    @InjectView(R.id.account_status_container)
    public LinearLayout mAccountStatusContainer;

    /**
     * Fills the area below the keypad when no match list is shown; updateSuggestionBackground
     * toggles it against the list.
     */
    @InjectView(R.id.dialer_suggestion_background)
    public ImageView mSuggestionBackgroundImage;

    /**
     * Takes focus whenever the box must lose it, since clearing focus alone can leave no other
     * view focused.
     */
    @InjectView(R.id.dialer_dummy_focus)
    public View mDummyFocus;

    @ColorView(back = ESetting.ColorPhoneNumberBackground, tag = 5)
    @InjectView(R.id.dialer_root)
    public ViewGroup mRootLayout;

    @ColorView(back = ESetting.ColorPhoneBackgroundDividers, tag = 5)
    @InjectView(R.id.dialer_separator)
    public ViewGroup mDivider;

    /**
     * Its height switches between the action bar height and the normal input height in
     * updateMultiWindowLayout.
     */
    @InjectView(R.id.dialer_grid_input_row)
    public FrameLayout mDialerGridInputRow;

    /**
     * Runs synchronously on every change, including text set by code such as presenter events,
     * restored state and clearing, so each path passes through the dial plan check and resizing.
     */
    private TextWatcher mPhoneNumberTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            boolean dtmfMode = getPresenter().isDtmfMode();

            // Dial plans never act in DTMF mode, because the typed digits belong to a call that is
            // already in progress. Nor on a text the box no longer shows (a dial replaced it while
            // the formatting watcher still works on it), which would dial the number again.
            if (!dtmfMode && editable == mEditBox.getText()) {
                applyProvisioningDialPlan(editable.toString(), false);
            }

            // The clear button is hidden in DTMF mode and whenever the box is empty; it does not
            // trim, so a box holding only spaces still shows it.
            if (dtmfMode || editable.toString().isEmpty()) {
                mEditClear.setVisibility(View.GONE);
            } else {
                mEditClear.setVisibility(View.VISIBLE);
            }

            //Dynamically change the size of numbers on the phone box
            int length = editable.toString().trim().length();

            int multiWindowDecrement = getResources().getInteger(R.integer.textSizePhoneBoxMultiWindowDecrement);
            int norm = DialerScreen.this.getActivity().getResources().getInteger(R.integer.textSizePhoneBox);
            int smallerSize = DialerScreen.this.getActivity().getResources().getInteger(R.integer.textSizePhoneBoxSmaller);
            int smallestSize = DialerScreen.this.getActivity().getResources().getInteger(R.integer.textSizePhoneBoxSmallest);
            int textSize = norm;
            // Size steps by trimmed length: under 8 characters uses the normal size, 8 to 13 the
            // smaller one, 14 or more the smallest. For example, "555 123 4567" trims to 12
            // characters and gets the smaller size.
            if (8 <= length && length < 14) {
                textSize = smallerSize;
            } else if (14 <= length) {
                textSize = smallestSize;
            }
            // In split-screen the decrement is taken off whichever step was chosen, so all three
            // sizes shrink by the same amount.
            if (AndroidUtils.isInMultiWindowMode(getActivity())) {
                textSize -= multiWindowDecrement;
            }
            mEditBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            //Checking developer's messages
            if (!dtmfMode && DevUtils.react(mEditBox.getText().toString(), getActivity())) {
                toastShort(DevUtils.lastMessage);
                // Clearing the box here runs this watcher again with empty text, which hides the
                // clear button and resets the text size.
                mEditBox.setText("");
            }
        }
    };

    /**
     * Event data is cast by type: a String for a number or message, and a String array of title
     * then text for a notification. A wrong payload type fails with a ClassCastException.
     */
    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {
        DialerPresenter.Events type = (DialerPresenter.Events) event.getType();
        switch (type) {
            case REFRESH_VOICE_MAIL_ICON:
                updateVmIcon();
                break;
            case REFRESH_ACCOUNT_INFO:
                updateAccountInfo();
                break;
            case REFRESH_DIAL_BUTTON:
                updateDialButton();
                break;
            case REFRESH_NUMBER_TO_DIAL:
                // Moving the selection to the end makes further key events append after the new
                // number rather than at the old caret.
                mEditBox.setText((String) event.getData());
                mEditBox.setSelection(mEditBox.length());
                break;
            case SHOW_MESSAGE:
                Toast toast = Toast.makeText(getActivity(), (String) event.getData(), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                break;
            case SHOW_NOTIFICATION:
                // The array is stored under the dialog's persistence key, which is where
                // createDialog looks for it.
                Bundle b = new Bundle(1);
                b.putStringArray(getDialogPersistenceKey(DIALOG_NOTIFICATION), (String[]) event.getData());
                showDialog(DIALOG_NOTIFICATION, b);
                break;
            case DIAL_FINISHED:
                if (isInsideDialog()) {
                    dismissScreenHolderDialog();
                }
                break;
            // The list is refreshed before the suggestion background, because the background's
            // visibility depends on the adapter's item count and the list's view state.
            case DATA_CLEARED:
            case DATA_LOADED:
                refreshAdapter();
                updateSuggestionBackground();
                break;
            case SHOW_DND_DIALOG:
                showDialog(DIALOG_DND);
                break;
            default:
                break;
        }
    }

    /**
     * Setup order matters: key tags and the quick-search list must exist before the config
     * handlers, the debounced filter and initializeRecycler use them.
     */
    @Override
    @MainThread
    public void onCreate(@Nullable Bundle config) {
        super.onCreate(config);

        // Chromebook and the presenter's no-native-keyboard option both take raw text input, and
        // the latter also keeps the text selectable. Otherwise the email-address variation is
        // used.
        if (Utils.System.isChromebook(getActivity())) {
            mEditBox.setRawInputType(InputType.TYPE_CLASS_TEXT);
        } else if (getPresenter().disableNativeKeyboardOnDialpad()) {
            mEditBox.setRawInputType(InputType.TYPE_CLASS_TEXT);
            mEditBox.setTextIsSelectable(true);
        } else {
            mEditBox.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        mEditBox.addTextChangedListener(mPhoneNumberTextWatcher);

        mEditBox.setFocusable(true);
        mEditBox.setFocusableInTouchMode(true);
        if (getPresenter().disableEditMenuOnDialpad()) {
            // Consuming the long click stops the default text edit menu from appearing.
            mEditBox.setOnLongClickListener(v -> true);
        }
        // Phone formatting replaces the input type chosen above and adds the formatting watcher
        // after this screen's own watcher, so the two run in that order on each change.
        if (getPresenter().phoneNumberFormatting()) {
            mEditBox.setInputType(InputType.TYPE_CLASS_PHONE);
            mEditBox.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        }

        if (getPresenter().longPressOneForVoicemail()) {
            mBtn1.setLongClickable(true);
            mBtn1.setOnLongClickListener(this);
        } else {
            mBtn1.setIcon(null);
            mBtn1.setHideText(true);
        }
        setupKeyEvents();
        // Stored before onStart, which reads the transfer flag from it.
        mConfig = config;

        // auto-populate phone number
        handleIntentDial(config);
        // These run after handleIntentDial, so when a config carries both a number and an
        // add-call, transfer or DTMF flag, the later handler empties the box and the number is
        // lost.
        handleIntentAddCall(config);
        handleIntentTransferCall(config);
        handleIntentDtmfMode(config);

        // Creates the adapter and state-view helper that initializeRecycler,
        // updateMultiWindowLayout and the filter observer use.
        layoutQuickSearch();

        // With a 500 ms debounce, typing "1", "12" and "123" in quick succession filters contacts
        // only once, for "123", and delivers it on the main thread.
        mEditBoxObserver = RxTextView.textChangeEvents(mEditBox)
                .debounce(TYPING_DELAY, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(getEditBoxObserver());

        initializeRecycler();
        updateMultiWindowLayout();

        if (config != null) {
            // In a popup the fake toolbar is hidden, and the list's margins are zeroed so it fills
            // the freed space.
            if (config.getBoolean("shownInPopup")) {
                mFakeToolbar.setVisibility(View.GONE);
                ViewGroup.MarginLayoutParams msvLayoutParams = (ViewGroup.MarginLayoutParams) mMultiStateViewHelper.getMultiStateView().getLayoutParams();
                msvLayoutParams.setMargins(0, 0, 0, 0);
            }
            if (config.containsKey(SAVED_TYPED_NUMBER)) {
                String typedNumber = config.getString(SAVED_TYPED_NUMBER);
                // The saved number is restored only into an empty box and with non-empty text, and
                // the caret is placed after it.
                if (TextUtils.isEmpty(mEditBox.getText().toString()) && !TextUtils.isEmpty(typedNumber)) {
                    mEditBox.setText(typedNumber);
                    mEditBox.setSelection(typedNumber.length());
                }
            }
        }
    }

    /**
     * The mode must be set before super.onStart and the subscription below, so the presenter's
     * first answers already reflect dial or transfer.
     */
    @Override
    @MainThread
    public void onStart(@Nullable Bundle config) {
        if (mConfig != null && mConfig.getBoolean(KEY_TRANSFER_CALL, false)) {
            getPresenter().setTransfer();
        } else {
            getPresenter().setDial();
        }
        super.onStart(config);
        // Inside a dialog the company logo, which otherwise opens help, is hidden.
        if (isInsideDialog()) {
            mCompanyLogo.setVisibility(View.GONE);
        }

        // Paired with unsubscribe in onStop, so presenter events are delivered only while the
        // screen is started.
        getPresenter().subscribe(this);

        updateAccountInfo();
        updateVmIcon();

        // resize Recycler to make dialogs look better
        resizeRecyclerForDialogs();

        updateOverflowIcon();

        // Second dial-plan pass, run only after 4 s without edits, for plans flagged to use a
        // timer. A null editable maps to an empty string, which applyProvisioningDialPlan ignores,
        // and stream errors go to CrashInDebug.
        mStartStopDisposables.add(RxTextView.afterTextChangeEvents(mEditBox)
                .map(event -> {
                    Editable maybeEditable = event.editable();
                    return maybeEditable == null ? "" : maybeEditable.toString();
                })
                .debounce(4, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(text -> {
                    if (!getPresenter().isDtmfMode()) {
                        applyProvisioningDialPlan(text, true);
                    }
                }, e -> CrashInDebug.with(TAG, e)));
    }

    /**
     * Tries each enabled SIP account that has a non-empty dial plan, in the order the accounts
     * controller returns them. The first account whose plan matches with a timer flag equal to
     * startTimer dials through that account and stops the loop; a match with the other flag moves
     * on to the next account.
     */
    private void applyProvisioningDialPlan(String update, Boolean startTimer) {
        if (update.isEmpty()) return;

        List<Account> accounts = Controllers.get().accounts.getAccounts((account) ->
                account.getType() == EAccountType.Sip &&
                        !TextUtils.isEmpty(account.getStr(EAccountSetting.ProvisioningDialPlan)) && account.isEnabled()
        );

        for (Account account : accounts) {
            String dialPlan = account.getStr(EAccountSetting.ProvisioningDialPlan);
            ProvisioningDialPlan provisioningDialPlan = new ProvisioningDialPlan(dialPlan);
            Optional<ProvisioningDialPlan.AppliedPlan> appliedPlan = provisioningDialPlan.apply(update);
            if (appliedPlan.getHasValue()) {
                // Example: a timed plan matching "5551234" is skipped by the watcher call
                // (startTimer false), then dialed by the 4 s debounced call if the text stays
                // unchanged.
                if (((appliedPlan.getValue().useTimer)) && (startTimer)) {
                    getPresenter().dial(appliedPlan.getValue().number, account);
                    Log.d(TAG, "dialPlan: number to dial: " + appliedPlan.getValue().number +
                            " with sip acc " + account.getNickname() + " auto calling use timer: " + appliedPlan.getValue().useTimer);
                    break;
                } else if (((!appliedPlan.getValue().useTimer)) && (!startTimer)) {
                    Log.d(TAG, "dialPlan: number to dial: " + appliedPlan.getValue().number +
                            " with sip acc " + account.getNickname() + " auto calling use timer: " + appliedPlan.getValue().useTimer);
                    getPresenter().dial(appliedPlan.getValue().number, account);
                    break;
                }
            }
        }
    }

    /**
     * initializeRecycler is retried here because it does nothing until contacts permission is
     * granted, so a permission given while the screen was away takes effect on return.
     */
    @Override
    @MainThread
    public void onResume() {
        super.onResume();
        refreshAdapter();
        updateSuggestionBackground();

        initializeRecycler();

        // With this option the cursor stays hidden until the box is tapped while it holds text.
        if (getPresenter().hideInitialCursorOnDialpad()) {
            mEditBox.setCursorVisible(false);
            mEditBox.setOnClickListener(view -> mEditBox.setCursorVisible(mEditBox.getText().length() > 0));
        }

        // Chromebook keeps focus in the box for hardware keyboard input; elsewhere focus moves to
        // the dummy view so no soft keyboard opens.
        if (Utils.System.isChromebook(getActivity())) {
            mEditBox.requestFocus();
        } else {
            clearEditBoxFocus();
        }
        updateDialButton();
        // Refreshes the balance for the primary account on each resume, not only when account info
        // changes.
        updateAccountBalancePoints(getPresenter().getPrimaryAccount());
    }

    @Override
    @MainThread
    public void onNewConfig(@Nullable Bundle config) {
        super.onNewConfig(config);
        // A new config replaces the saved one and reruns the same handlers as onCreate, so the
        // number, add-call, transfer and DTMF flags apply to a screen that is already running.
        mConfig = config;
        handleIntentDial(config);
        handleIntentAddCall(config);
        handleIntentTransferCall(config);
        handleIntentDtmfMode(config);
    }

    /** The account chooser shows over the dialer, in the dialog it closes once it answers. */
    @Nullable
    @Override
    public ScreenHolderDialog createDialogForResult(@NonNull IScreenEnum whichScreen, @NonNull Bundle data) {
        if (whichScreen == EScreenList.ACCOUNT_SELECT) {
            return ScreenHolderDialog.builder(getActivity()).screen(whichScreen).bundle(data).build();
        }
        return super.createDialogForResult(whichScreen, data);
    }

    @Override
    @MainThread
    public void onNewMessage(@NonNull Bundle data, @NonNull IScreenEnum sender) {
        super.onNewMessage(data, sender);

        if (sender == EScreenList.ACCOUNT_SELECT) { // returning from account select
            // A missing id reaches the presenter as -1.
            int accountId = data.getInt("ACCOUNT_ID", -1);
            getPresenter().finishAccountSelection(accountId);
        } else if (sender == EScreenList.QUICK_START) { // returning from Quick Start
            // On failure the Quick Start result's title and message are shown through the
            // notification dialog, with generic error strings when either is absent.
            if (data.getBoolean("KEY_QUICK_START_RESULT", false)) {
                Log.i(TAG, "Quick Start action successfully completed");
            } else {
                Log.e(TAG, "Quick Start failed.");
                String errorTitle = data.getString("KEY_ERROR_TITLE", getString(R.string.tUnknownError));
                String errorMessage = data.getString("KEY_ERROR_MESSAGE", getString(R.string.tErrorOnCall));

                Bundle b = new Bundle(1);
                b.putStringArray(getDialogPersistenceKey(DIALOG_NOTIFICATION), new String[]{errorTitle, errorMessage});

                showDialog(DIALOG_NOTIFICATION, b);
            }
        }
    }

    @Override
    @MainThread
    public void onStop(boolean isFinishing) {
        super.onStop(isFinishing);
        // Unsubscribing after super.onStop means presenter events stop only once the base class
        // has handled the stop.
        getPresenter().unsubscribe();
    }

    @Override
    @MainThread
    public void onDestroy(boolean isFinishing) {
        // DTMF mode is switched off before cleanup, so the presenter is left in normal dial mode.
        getPresenter().setDtmfMode(false);
        getPresenter().cleanup();
        dispose(mEditBoxObserver);
        dispose(mAccountBalanceDisposable);
        dispose(mAccountBalanceTimerDisposable);
        super.onDestroy(isFinishing);
    }

    @Override
    @MainThread
    public void onSaveState(@NonNull Bundle outState) {
        // The raw box text, formatting included, is what onCreate restores into an empty box.
        outState.putString(SAVED_TYPED_NUMBER, mEditBox.getText().toString());
        super.onSaveState(outState);
    }

    @Override
    @MainThread
    public void onColorsChanged(@NonNull Set<ESetting> whatChanged) {
        super.onColorsChanged(whatChanged);
        // Only the phone number background color feeds the quick-search colors, so other color
        // changes skip the recolor.
        if (whatChanged.contains(ESetting.ColorPhoneNumberBackground)) {
            recolorQuickSearch();
        }
    }

    @Override
    @MainThread
    protected void onRecolorComplete() {
        super.onRecolorComplete();
        // Reapplied after each recolor, so the dial button keeps its outline and bottom margin
        // after the framework restyles it.
        setDialButtonOutline();
        setDialButtonBottomMargine();
    }

    private void setDialButtonBottomMargine() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mBtnDial.getLayoutParams();
        // Sets every margin except the bottom to zero, and the bottom to the small spacing
        // dimension.
        layoutParams.setMargins(0, 0, 0, getActivity().getResources().getDimensionPixelOffset(R.dimen.spacing_small));
        mBtnDial.setLayoutParams(layoutParams);
    }

    @Override
    public void onDialogDismissed(int id, @Nullable Object data, @NonNull DialogInterface dialog) {
        super.onDialogDismissed(id, data, dialog);
        // Whatever way the DND dialog closes, the number then in the box is dialed.
        if (id == DIALOG_DND) {
            getPresenter().dial(mEditBox.getText().toString());
        }
    }

    @Nullable
    @Override
    protected Dialog createDialog(int id, @Nullable Bundle data) {
        switch (id) {
            case DIALOG_NOTIFICATION:
                String title = null;
                String text = null;
                if (data != null) {
                    // The array holds the title then the text; an empty or missing value falls
                    // back to the app name or the unknown-error string below.
                    String[] stringArray = data.getStringArray(getDialogPersistenceKey(id));
                    if (stringArray != null) {
                        title = stringArray[0];
                    }
                    if (stringArray != null) {
                        text = stringArray[1];
                    }
                }

                if (TextUtils.isEmpty(title)) {
                    title = Utils.Build.getApplicationName(getActivity());
                }

                if (TextUtils.isEmpty(text)) {
                    text = getString(R.string.tUnknownError);
                }

                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(title)
                        .setMessage(text)
                        .setCancelable(true)
                        .setPositiveButton(R.string.tOk, (dialog1, which) -> dialog1.dismiss());
                return dialog.create();
            case DIALOG_GOOD_HELP:
                // A missing bundle gives a null URL to the browser handler; if no suitable handler
                // app is found, a not-found error dialog is returned instead.
                String url = (data != null) ? data.getString(getDialogPersistenceKey(id)) : null;
                try {
                    return AppKineticsHandler.createDialogForBrowserHandler(getActivity(), url);
                } catch (NoGoodServiceAppFoundException e) {
                    return AppKineticsHandler.createNotFoundErrorDialog(getActivity());
                }
            case DIALOG_DND:
                // The DND screen is hosted in a screen dialog; dismissing it dials through
                // onDialogDismissed.
                return ScreenHolderDialog.builder(getActivity())
                        .screen(EScreenList.DND)
                        .style(-1)
                        .bundle(data)
                        .build();

            default:
                return super.createDialog(id, data);
        }
    }

    @MainThread
    @Override
    public void onClick(@NonNull View v) {
        super.onClick(v);
        // Keypad buttons are recognized by their Integer tag from setupKeyEvents. The key event
        // edits the box at the caret, and backspace's DEL code goes through this same path.
        if (v.getTag() instanceof Integer) {
            int keyCode = (int) v.getTag();
            // The length is read before the key is inserted. At 62 characters a tap still plays
            // its sound and fills the box to 63; at 63 the key is dispatched but no sound plays.
            int currentLength = mEditBox.getText().length();
            mEditBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            // DTMF mode sends the key as a tone instead of playing the local button sound.
            if (getPresenter().isDtmfMode()) {
                getPresenter().sendDtmf(keyCode);
            } else if (currentLength < EDIT_BOX_MAX_SIZE) {
                getPresenter().playPressedButtonSound(keyCode);
            }
            hideKeyboard();
        } else {
            switch (v.getId()) {
                case R.id.dialer_button_vm:
                    // The Hidden status has no case here, so a tap then does nothing.
                    switch (getPresenter().getVMStatus()) {
                        case GrabCall:
                            getPresenter().grabCall();
                            break;
                        case QuickStartMenu:
                            Bundle data = new Bundle();
                            data.putString("KEY_PHONE_NUMBER", mEditBox.getText().toString().trim());
                            showScreenForResult(EScreenList.QUICK_START, 8, data);
                            break;
                        case VoiceMail:
                            getPresenter().processVoiceMail();
                            break;
                    }
                    break;
                case R.id.dialer_button_dial:
                    String numberToDial = mEditBox.getText().toString();
                    // An empty box is reported as a redial and still passed to the presenter's
                    // dial, while the BI click is reported only for a typed number.
                    Analytics.send(TextUtils.isEmpty(numberToDial) ? "dialer_redial" : "dialer_call_attempt");
                    if (!TextUtils.isEmpty(numberToDial)) {
                        BIAnalytics.get().reportUIClick("dialer_call_attempt");
                    }

                    getPresenter().dial(numberToDial);
                    break;
                case R.id.dialer_clear:
                    clearEditBox();
                    break;
                case R.id.dialer_account_icon:
                    showScreenForResult(EScreenList.ACCOUNT_SELECT, 8, getPresenter().getAccountSelectData(false, null));
                    break;
                case R.id.dialer_company_logo:
                    // Inside a dialog the logo acts as a close button; outside it opens help, if a
                    // help URL exists.
                    if (isInsideDialog()) {
                        dismissScreenHolderDialog();
                    } else {
                        String helpUrl = Utils.getHelpUrl(getActivity(), Controllers.get().settings);
                        if (!TextUtils.isEmpty(helpUrl)) {
                            // Good Dynamics builds open help through the dialog backed by
                            // AppKineticsHandler; other builds open the in-app web view with
                            // Settings as its parent screen.
                            if (Utils.Build.isGoodDynamicsBuild(getActivity())) {
                                Bundle b = new Bundle(1);
                                b.putString(getDialogPersistenceKey(DIALOG_GOOD_HELP), helpUrl);
                                showDialog(DIALOG_GOOD_HELP, b);
                            } else {
                                Bundle b = new Bundle(1);
                                b.putString("webview_url", helpUrl);
                                b.putString("webview_title", getString(R.string.tHelp));
                                EScreenList.WEBVIEW.setParent(EScreenList.SETTINGS);
                                mCoordinator.flow(b).goTo(EScreenList.WEBVIEW);
                            }
                        }
                    }
                    break;
                case R.id.dialer_overflow:
                    // Inside a dialog the overflow icon closes the dialog; otherwise it opens the
                    // default menu, when the screen manager has a provider.
                    if (isInsideDialog()) {
                        dismissScreenHolderDialog();
                        return;
                    } else {
                        IDefaultMenuProvider defaultMenuProvider = getScreenManager().getDefaultMenuProvider();
                        if (defaultMenuProvider != null) {
                            showPopupMenu(defaultMenuProvider.getMenuId(), mOverflowAnchor, Gravity.TOP);
                        }
                    }
                    break;
            }
        }
    }

    @MainThread
    @Override
    public boolean onLongClick(@NonNull View v) {
        if (v.getId() == R.id.dialer_button_dial) {
            // With an empty box or no choice of dial-out account, the long press is not consumed.
            if (mEditBox.getText().length() == 0 || !getPresenter().canChooseDialOutAccount()) {
                return false;
            }
            // The account chooser gets the typed number so the call can go out through the chosen
            // account.
            Bundle b = getPresenter().getAccountSelectData(true, mEditBox.getText().toString());
            showScreenForResult(EScreenList.ACCOUNT_SELECT, 8, b);
            return true;
        } else if (v.getId() == mBtn0.getId()) {
            int currentLength = mEditBox.getText().length();
            // Long press on 0 inserts a plus sign only below the length limit, but the press is
            // consumed either way, so a full box simply ignores it.
            if (currentLength < EDIT_BOX_MAX_SIZE) {
                mEditBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS));
                getPresenter().playPressedButtonSound(KeyEvent.KEYCODE_PLUS);
            }
            return true;
        } else if (v.getId() == mBtnBackspace.getId()) {
            // Long press on backspace empties the whole box instead of deleting one character.
            clearEditBox();
            return true;
        } else if (v.getId() == mBtn1.getId()) {
            // Reached only when onCreate made button 1 long-clickable for voicemail.
            getPresenter().callVoiceMail();
            return true;
        } else if (v.getId() == mCompanyLogo.getId()) {
            Log.d(TAG, "Long clicked company logo!");
            showToolTip(v, getString(R.string.tHelp));
            return true;
        } else if (v.getId() == mOverflowIcon.getId()) {
            // The tooltip matches the icon's role: cancel inside a dialog, more options elsewhere.
            if (isInsideDialog()) {
                showToolTip(v, getString(R.string.cancel));
            } else {
                showToolTip(v, getString(R.string.tMoreOptions));
            }
            return true;
        } else if (v.getId() == mAccountIcon.getId()) {
            showToolTip(v, getString(R.string.tAccChooserDialog));
            return true;
        }
        Log.e(TAG, "Unexpected id: v.getId() = " + v.getId());
        return super.onLongClick(v);
    }

    private void handleIntentAddCall(@Nullable Bundle config) {
        if (config != null && config.getBoolean(KEY_ADD_CALL, false)) {
            // Add call switches the presenter to dial mode and empties the box for the second
            // number.
            debug("Add call requested");
            getPresenter().setDial();
            mEditBox.setText("");
        }
    }

    private void handleIntentTransferCall(@Nullable Bundle config) {
        if (config != null && config.getBoolean(KEY_TRANSFER_CALL, false)) {
            debug("Transfer call requested");
            // Transfer switches the presenter to transfer mode, which also changes the dial button
            // icon, and empties the box.
            getPresenter().setTransfer();
            mEditBox.setText("");
        }
    }

    private void handleIntentDtmfMode(@Nullable Bundle config) {
        if (config != null && config.getBoolean(KEY_DTMF_MODE, false)) {
            debug("DTMF mode requested");
            // DTMF mode leaves only the digit, star and hash keys: the box is not focusable, and
            // account, toolbar, voicemail, backspace and dial controls are hidden. Nothing here
            // makes them visible again.
            getPresenter().setDtmfMode(true);
            mEditBox.setText("");
            mEditBox.setFocusable(false);

            mFakeToolbar.setVisibility(View.GONE);
            mAccountStatusContainer.setVisibility(View.GONE);
            mCompanyLogo.setVisibility(View.GONE);
            mAccountIcon.setVisibility(View.GONE);
            mAccountName.setVisibility(View.GONE);
            mOverflowIcon.setVisibility(View.GONE);
            mBtnVoicemail.setVisibility(View.GONE);
            mBtnBackspace.setVisibility(View.GONE);
            mBtnDial.setVisibility(View.GONE);
        }
    }

    private void handleIntentDial(@Nullable Bundle config) {
        if (config != null) {
            String dialNumber = config.getString(KEY_DIAL_NUMBER);
            // Only a present number replaces the box text; a config without the key leaves it
            // untouched.
            if (dialNumber != null) {
                mEditBox.setText(dialNumber);
                mEditBox.setSelection(mEditBox.length());
            }
        }
    }

    void updateAccountInfo() {
        // Skipped in DTMF mode, where the account views are hidden.
        if (!getPresenter().isDtmfMode()) {
            AccountInfo info = getPresenter().getAccountInfo();
            Log.d(TAG, "updateAccountInfo(), name=" + info.accountName + ", status=" + info.accountStatus);
            mAccountStatus.setText(info.accountStatus);
            mAccountName.setText(info.accountName);
            mAccountIcon.setImageResource(info.accountStatusIconResId);
            // The account icon, which opens the chooser, is shown only when the presenter says
            // selection is possible.
            mAccountIcon.setVisibility(info.isAccountSelectionPossible ? View.VISIBLE : View.GONE);
            updateAccountBalancePoints(getPresenter().getPrimaryAccount());
        }
    }

    private void updateDialButton() {
        boolean isTransfer = getPresenter().isTransfer();
        mBtnDialIcon.setImageResource(isTransfer
                ? R.drawable.btn_transfer_add_call
                : R.drawable.btn_dialpad_call_normal
        );
        // Disabled and dimmed whenever the presenter says dialing is not possible.
        boolean enabled = getPresenter().canDial();
        mBtnDial.setEnabled(enabled);
        mBtnDial.setAlpha(enabled ? ALPHA_FULL : ALPHA_DIMMED);
    }

    private void updateVmIcon() {
        // Reset to visible first, because an earlier Hidden status leaves it invisible.
        mBtnVoicemailIcon.setVisibility(View.VISIBLE);
        switch (getPresenter().getVMStatus()) {
            case VoiceMail:
                mBtnVoicemailIcon.setImageResource(R.drawable.ic_baseline_voicemail_24px);
                break;
            case GrabCall:
            case QuickStartMenu:
                mBtnVoicemailIcon.setImageResource(R.drawable.btn_dialer_quick_menu);
                break;
            // Invisible rather than gone, so the button keeps its place in the grid.
            case Hidden:
                mBtnVoicemailIcon.setVisibility(View.INVISIBLE);
                break;
        }

        // make icon color change work (which requires setting an image source)
        if (mBtnVoicemailIcon.getVisibility() == View.VISIBLE) {
            final Drawable src = mBtnVoicemailIcon.getDrawable();
            final int idle = Coloring.decodeColor(Controllers.get().settings.getStr(ESetting.ColorPhoneText));
            final int selected = Coloring.decodeColor(Controllers.get().settings.getStr(ESetting.ColorPhoneSelection));
            mBtnVoicemailIcon.setImageDrawable(BriaGraph.INSTANCE.getColoring().createContrastStateDrawable(idle, selected, src));
        }
    }

    private void updateOverflowIcon() {
        // The overflow icon is hidden in dialogs and in non-debug builds; nothing in this screen
        // shows it again.
        if (isInsideDialog() || !Utils.Build.isDebug(getActivity())) {
            mOverflowIcon.setVisibility(View.GONE);
        }
    }

    private void clearEditBox() {
        mEditBox.setText("");
        hideKeyboard();

        Drawable editBoxBg = mEditBox.getBackground();

        if (editBoxBg instanceof RippleDrawable) {
            // The ripple hotspot is placed at the clear button's horizontal center along the
            // bottom edge. With a 400 px box and a 48 px clear button it sits at x 376.
            editBoxBg.setHotspot(mEditBox.getWidth() - mEditClear.getWidth() / 2, mEditBox.getHeight());
        }
        // Pressing and releasing at once plays the ripple at that hotspot as feedback for the
        // clear.
        mEditBox.setPressed(true);
        mEditBox.setPressed(false);
        clearEditBoxFocus();
    }

    private void clearEditBoxFocus() {
        mEditBox.clearFocus();
        mDummyFocus.requestFocus();
    }

    @MainThread
    @Override
    public void onSoftKeyboardClosed() {
        super.onSoftKeyboardClosed();
        // In split-screen the box keeps focus after the keyboard closes.
        if (!AndroidUtils.isInMultiWindowMode(getActivity())) {
            clearEditBoxFocus();
        }
    }

    @MainThread
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            // 103 is the request code used by the permission button in layoutPermissionErrorView.
            if (requestCode == 103) {
                initializeRecycler();

                // re-apply the text so the quick search filter runs again
                mEditBox.setText(mEditBox.getText());
            }
        }
    }

    private void updateMultiWindowLayout() {
        boolean isLandscape = AndroidUtils.isLandscape(getActivity());
        boolean isMultiWindow = AndroidUtils.isInMultiWindowMode(getActivity());

        // get size of free space below dialpad
        int screenHeight = AndroidUtils.Screen.getScreenSize(getActivity()).y;
        int statusBarHeight = AndroidUtils.getStatusBarHeight(getActivity());
        int navBarHeight = AndroidUtils.getNavigationBarHeight(getActivity());
        int overflowSize = mFakeToolbar.getHeight();
        int landscapeHeightOffset = isLandscape ? 0 : getResources().getDimensionPixelSize(R.dimen.list_item_size);
        // Example: a 1920 px screen minus a 72 px status bar, 144 px navigation bar, 168 px
        // toolbar and, in portrait, a 192 px list item leaves 1344 px. With a 1300 px grid panel
        // the 44 px remainder is under round(192 / 2) = 96, so the space counts as too small.
        int freeSpaceBelowDialpad = screenHeight - statusBarHeight - navBarHeight - overflowSize - (landscapeHeightOffset);
        boolean freeSpaceTooSmall = Math.round(freeSpaceBelowDialpad
                - getResources().getDimensionPixelSize(R.dimen.dialer_grid_panel_height)) <
                Math.round(getResources().getDimensionPixelSize(R.dimen.list_item_size) / 2.f);
        boolean resizeMSV = false;
        Context context = getActivity();
        // Split-screen or a cramped screen right-aligns the number without start padding and puts
        // the adapter in its multi-window mode.
        if (isMultiWindow || freeSpaceTooSmall) {
            mEditBox.setPadding(0, 0, mEditBox.getPaddingEnd(), 0);
            mEditBox.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

            mAdapter.setMultiWindowMode(true);
        } else {
            mEditBox.setPadding(mEditBox.getPaddingEnd(), 0, mEditBox.getPaddingEnd(), 0);
            mEditBox.setGravity(Gravity.CENTER);

            mAdapter.setMultiWindowMode(false);
        }

        // Reads the orientation from the application-level configuration rather than the activity.
        // The short input row is used only when AndroidUtils reports landscape, the window is
        // split and this configuration reports portrait.
        boolean isPortrait = context.getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isLandscape && isMultiWindow && isPortrait) {
            // Split window in landscape: use a smaller input row.
            mDialerGridInputRow.getLayoutParams().height = getResources().getDimensionPixelOffset(R.dimen.actionBarHeight);
        } else {
            mDialerGridInputRow.getLayoutParams().height = getResources().getDimensionPixelOffset(R.dimen.dialer_grid_panel_input_height);
        }


        // In portrait with too little room, the list is hidden and the grid panel takes the whole
        // free height; a layout pass is posted so the new heights apply.
        if (!isLandscape && freeSpaceTooSmall) {
            // hide the list and let the dialpad take the free space
            if (mMultiStateViewHelper != null) {
                mMultiStateViewHelper.getMultiStateView().setVisibility(View.GONE);
            }
            mGridPanel.getLayoutParams().height = freeSpaceBelowDialpad;
            resizeMSV = true;
        }

        if (resizeMSV) {
            post(() -> getLayout().requestLayout());
        }
    }

    /**
     * Does nothing in a dialog or in DTMF mode.
     */
    private void updateSuggestionBackground() {
        if (isInsideDialog() || getPresenter().isDtmfMode()) return;

        boolean contactsVisible;
        int editSize = mEditBox.getText().length();

        // The background shows, and the list hides, when the box is empty, or when the list has no
        // items while in the content state. For example, "12" with no matches and the empty state
        // shows the list with its no-matches text, while "12" with no items in the content state
        // shows the background.
        contactsVisible = !((editSize > 0) &&
                (mMultiStateViewHelper.getRecyclerView().getAdapter().getItemCount() > 0 ||
                        mMultiStateViewHelper.getMultiStateView().getViewState() != MultiStateView.VIEW_STATE_CONTENT));

        mSuggestionBackgroundImage.setVisibility(contactsVisible ? View.VISIBLE : View.GONE);
        mMultiStateViewHelper.getMultiStateView().setVisibility(contactsVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * The adapter must exist before the no-data and error views are set up. The list starts in the
     * content state without alphabet index letters.
     */
    private void layoutQuickSearch() {
        mMultiStateViewHelper = new MultiStateViewHelper(getLayout());
        int backgroundColor = getPresenter().getBackgroundColor();

        setAdapter(backgroundColor);
        layoutNoDataView(backgroundColor);
        mMultiStateViewHelper.hideIndexLetters();
        mMultiStateViewHelper.getFastScrollerRecyclerView().setAlphabetIndexerVisibility(false);

        mMultiStateViewHelper.getMultiStateView().setBackgroundColor(backgroundColor);
        mMultiStateViewHelper.getMultiStateView().setAnimateLayoutChanges(true);
        layoutPermissionErrorView(mMultiStateViewHelper.getMultiStateView(), backgroundColor);

        layoutSuggestionBackground();
    }

    private void layoutSuggestionBackground() {
        // Skipped in a dialog, in DTMF mode and in landscape, where the background keeps its
        // layout height.
        if (isInsideDialog() || getPresenter().isDtmfMode() || AndroidUtils.isLandscape(getActivity()))
            return;

        int screenHeight = AndroidUtils.Screen.getScreenSize(getActivity()).y;
        int statusBarHeight = AndroidUtils.getStatusBarHeight(getActivity());
        int navBarHeight = AndroidUtils.getNavigationBarHeight(getActivity());
        int overflowSize = mFakeToolbar.getHeight();

        // The background gets what remains below the toolbar, one list item and the grid panel.
        // Using the figures from updateMultiWindowLayout, 1344 minus a 1300 px panel gives 44 px.
        int availableHeight = screenHeight - statusBarHeight - navBarHeight - overflowSize
                - getResources().getDimensionPixelSize(R.dimen.list_item_size)
                - getResources().getDimensionPixelSize(R.dimen.dialer_grid_panel_height);
        mSuggestionBackgroundImage.getLayoutParams().height = availableHeight;
    }

    private void setAdapter(int backgroundColor) {
        AbstractActivity activity = getActivity();
        RecyclerView recyclerView = mMultiStateViewHelper.getRecyclerView();

        RecyclerView.LayoutManager recyclerViewLayoutManager = new LinearLayoutManager(activity);

        mAdapter = new T9ContactAdapter(recyclerView);
        mAdapter.setViewHolderBackgroundColor(backgroundColor);

        recyclerView.setLayoutManager(recyclerViewLayoutManager);

        recyclerView.setAdapter(mAdapter);
    }

    private void layoutNoDataView(int backgroundColor) {
        TextView noDataView = mMultiStateViewHelper.getNoDataView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) noDataView.getLayoutParams();
        // The no-matches text sits at the top center with large spacing above it, colored to
        // contrast with the list background.
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.spacing_large);
        noDataView.setLayoutParams(params);
        noDataView.setText(R.string.tNoMatchesFound);
        noDataView.setTextColor(Coloring.getContrastColor(backgroundColor));
    }

    private void layoutPermissionErrorView(MultiStateView multiStateView, int backgroundColor) {
        // In DTMF mode no error state is set up, so the list has no permission error view.
        if (getPresenter().isDtmfMode()) return;

        // set the layout for the error state
        multiStateView.setViewForState(R.layout.missing_permission_error_state, MultiStateView.VIEW_STATE_ERROR);

        // The list starts in the content state; the filter observer and refreshAdapter switch to
        // the error state when contacts permission is missing.
        multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
        View errorView = multiStateView.getView(MultiStateView.VIEW_STATE_ERROR);
        if (errorView != null && Settings.get(getActivity()).getBool(ESetting.FeatureShowPermissionCustomButton)) {
            TextView textView = errorView.findViewById(R.id.missing_permission_error_state_text_view);
            textView.setTextColor(Coloring.getContrastColor(backgroundColor));

            Button permissionRequestButton = errorView.findViewById(R.id.missing_permission_error_state_request_button);
            // The custom button requests contacts with code 103, which onRequestPermissionsResult
            // uses to finish list setup.
            permissionRequestButton.setOnClickListener(v -> requestPermission("android.permission.READ_CONTACTS", 103, getString(R.string.tQuickSearchPermissionRequestExplanation)));
        }
    }

    private void recolorQuickSearch() {
        // Color changes can arrive before onCreate has built the list, and then there is nothing
        // to recolor.
        if (mMultiStateViewHelper == null || mAdapter == null) {
            return;
        }

        int backgroundColor = getPresenter().getBackgroundColor();

        mMultiStateViewHelper.getMultiStateView().setBackgroundColor(backgroundColor);
        mAdapter.setViewHolderBackgroundColor(backgroundColor);

        View errorView = mMultiStateViewHelper.getMultiStateView().getView(MultiStateView.VIEW_STATE_ERROR);
        if (errorView != null) {
            TextView textView = errorView.findViewById(R.id.missing_permission_error_state_text_view);
            textView.setTextColor(Coloring.getContrastColor(backgroundColor));
        }
        mMultiStateViewHelper.getNoDataView()
                .setTextColor(Coloring.getContrastColor(backgroundColor));
    }

    /**
     * Initialize the data provider for the content list and set item click listener.
     */
    protected void initializeRecycler() {
        // Without contacts permission the flag stays false, so a later call from onResume or a
        // permission grant completes the setup.
        if (!checkPermission("android.permission.READ_CONTACTS")) {
            return;
        }
        if (mRecyclerInitialized) {
            return;
        }

        mRecyclerInitialized = true;
        mAdapter.setDataProvider(getPresenter().getQuickSearchDataProvider());

        // Tablets count as portrait here, so they also get the slide-away keypad.
        boolean portrait = isInTabletMode() || AndroidUtils.isPortrait(getActivity());

        if (portrait) {
            // Hide the grid layout to give more space to the list when scrolling down.
            mMultiStateViewHelper.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(android.support.v7.widget.RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (recyclerView.getAdapter().getItemCount() == 0) { // ignore scrolling when list is empty
                        return;
                    }

                    // Dragging or settling slides the grid down by its own height, giving the list
                    // the full area, and closes the keyboard. An empty list never moves the
                    // keypad.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        int buttonPanelHeight = mGridPanel.getHeight();
                        mGridPanel.animate()
                                .translationY(buttonPanelHeight)
                                .setDuration(KEYPAD_ANIMATION_DURATION);
                        hideKeyboard();
                    }
                }
            });
        }

        mFab.setOnClickListener(view -> mGridPanel.animate()
                .translationY(0)
                .setDuration(KEYPAD_ANIMATION_DURATION));

        mAdapter.setOnItemClickListener((view, position) -> {
            // Clicks are ignored once the adapter's provider is missing or destroyed, so a stale
            // position is never read.
            if (!isDataProviderValid(mAdapter.getAdvancedDataProvider())) {
                return;
            }
            // report suggestion clicks
            Analytics.send("smart_dial_match_clicked");
            BIAnalytics.get().reportUIClick("smart_dial_match_clicked");
            getPresenter().dial(((T9ListItem) mAdapter.getDataProvider().getItemAt(position)).getNumber());

            // After dialing a match, a keypad that was slid away snaps back without animation.
            if (mGridPanel.getTranslationY() > 0) {
                mGridPanel.setTranslationY(0);
            }
        });
    }


    @Override
    @NonNull
    public Class<Presenter> getPresenterClass() {
        // Unchecked cast through the raw Class type, since DialerPresenter.class cannot be typed
        // as Class of the generic parameter.
        return (Class<Presenter>) (Class) DialerPresenter.class;
    }

    private DisposableObserver<TextViewTextChangeEvent> getEditBoxObserver() {
        return new DisposableObserver<TextViewTextChangeEvent>() {
            @Override
            public void onNext(TextViewTextChangeEvent textViewAfterTextChangeEvent) {
                // Late events after the controllers are torn down are dropped with a debug note
                // instead of reaching the presenter.
                if (Controllers.isDestroyed()) {
                    debug("Something went wrong, Controllers is destroyed here");
                    return;
                }

                if (getPresenter().isDtmfMode()) {
                    return;
                }

                String filter = textViewAfterTextChangeEvent.text().toString().trim();

                // With permission the presenter's provider filters by the trimmed text. Without
                // it, the list state is chosen here instead, and the background is updated at
                // once.
                if (checkPermission("android.permission.READ_CONTACTS")) {
                    getPresenter().getQuickSearchDataProvider().filterData(filter);
                } else {
                    // Empty text, or a permission the user will not be asked for again, keeps the
                    // plain content state. Otherwise the error state with its request button is
                    // shown, if that feature is enabled.
                    if (filter.isEmpty() || isPermissionNeverAskChecked("android.permission.READ_CONTACTS")) {
                        mMultiStateViewHelper.getMultiStateView().setViewState(MultiStateView.VIEW_STATE_CONTENT);
                    } else if (Settings.get(getActivity()).getBool(ESetting.FeatureShowPermissionCustomButton)) {
                        mMultiStateViewHelper.getMultiStateView().setViewState(MultiStateView.VIEW_STATE_ERROR);
                    }

                    updateSuggestionBackground();
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "An error has occurred while listening for user input.", e);
            }

            @Override
            public void onComplete() {

            }
        };
    }

    @SuppressLint("RxSubscribeOnError")
    private void updateAccountBalancePoints(Account account) {
        // Returns without changes for no account, no balance module, an account without full
        // airtime sharing, or a screen shown in a dialog.
        if (account == null) {
            return;
        }

        if (BriaGraph.INSTANCE.getAccountBalanceModule() == null
                || !BriaGraph.INSTANCE.getAccountBalanceModule().isFullEnabledAirtimesharing(account)) {
            return;
        }

        if (isInsideDialog()) {
            return;
        }

        // Only a registered account is queried. Any old balance is hidden first, and each emission
        // then shows the formatted amount and stores it for the account.
        if (account.getState() == ERegistrationState.Registered) {
            hideAccountBalanceStatus();
            dispose(mAccountBalanceDisposable);
            mAccountBalanceDisposable = BriaGraph
                    .INSTANCE
                    .getAccountBalanceModule()
                    .getAirTimeSharingObservable(account)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((data) -> {
                        String amount = data.getAmount();
                        String isoCurrency = data.getCurrency();

                        mAccountBalance.setVisibility(View.VISIBLE);
                        mAccountBalance.setText(
                                BriaGraph.INSTANCE.getAccountBalanceModule().getFormattedPoints(amount, isoCurrency)
                        );

                        BriaGraph.INSTANCE.getAccountBalanceModule().storeAccountPoints(account, amount, isoCurrency);
                    }, e -> setupAccountBalanceStatusError());
        } else {
            hideAccountBalanceStatus();
        }
    }

    private void hideAccountBalanceStatus() {
        mAccountBalance.setVisibility(View.GONE);
        mAccountBalance.setText("");
    }

    private void setupAccountBalanceStatusError() {
        dispose(mAccountBalanceTimerDisposable);
        // The error text stays for the presenter's interval in seconds, then hides. The callback
        // runs whether the timer succeeds or fails.
        int seconds = getPresenter().getAccountBalanceTimeInterval();
        mAccountBalance.setVisibility(View.VISIBLE);
        mAccountBalance.setText(getString(R.string.tUnableRetrieveBalance));
        mAccountBalanceTimerDisposable = Single.timer(seconds, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((value, err) -> hideAccountBalanceStatus());
    }

    private void refreshAdapter() {
        // Without contacts permission and with typed text, only the list state is set and the
        // adapter is left alone. With an empty box the method falls through and refreshes as
        // usual.
        if (!checkPermission("android.permission.READ_CONTACTS") && !mEditBox.getText().toString().isEmpty()) {
            if (isPermissionNeverAskChecked("android.permission.READ_CONTACTS")) {
                mMultiStateViewHelper.getMultiStateView().setViewState(MultiStateView.VIEW_STATE_CONTENT);
            } else if (Settings.get(getActivity()).getBool(ESetting.FeatureShowPermissionCustomButton)) {
                mMultiStateViewHelper.getMultiStateView().setViewState(MultiStateView.VIEW_STATE_ERROR);
            }
            return;
        }

        // After the presenter has been cleaned, its provider is attached to the adapter again
        // before notifying it.
        if (getPresenter().isCleaned()) {
            mAdapter.setDataProvider(getPresenter().getQuickSearchDataProvider());
        }
        mAdapter.notifyDataChanged();

        // The state follows whether the presenter holds quick-search data, not the adapter's
        // current item count.
        if (getPresenter().isQuickSearchDataPresent()) {
            mMultiStateViewHelper.getMultiStateView().setViewState(MultiStateView.VIEW_STATE_CONTENT);
        } else {
            mMultiStateViewHelper.getMultiStateView().setViewState(MultiStateView.VIEW_STATE_EMPTY);
        }
    }

    private boolean isDataProviderValid(@Nullable IFilterableDataProvider dataProvider) {
        return dataProvider != null && !dataProvider.isDestroyed();
    }

    /**
     * Empty text shows nothing.
     */
    private void showToolTip(View v, CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        int[] screenPos = new int[2];
        Rect displayFrame = new Rect();
        v.getLocationOnScreen(screenPos);
        v.getWindowVisibleDisplayFrame(displayFrame);

        final Context context = v.getContext();
        final int width = v.getWidth();
        final int height = v.getHeight();
        // The horizontal offset is relative to the screen center. A 100 px view at x 900 on a 1080
        // px screen has midx 950, giving an offset of 410.
        final int midx = screenPos[0] + width / 2;

        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        final int toastHeightEstimate = (int) (ESTIMATED_TOAST_HEIGHT_DIPS * context.getResources().getDisplayMetrics().density);

        final Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // A view closer to the top than the estimated toast height gets its tooltip below. At
        // density 2 the estimate is 96 px, so a view at y 40 qualifies.
        boolean showBelow = screenPos[1] < toastHeightEstimate;
        if (showBelow) {
            // Show below
            // Offsets are after decorations (e.g. status bar) are factored in
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, midx - screenWidth / 2, screenPos[1] - displayFrame.top + height);
        } else {
            // Show above
            // Offsets are after decorations (e.g. status bar) are factored in
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, midx - screenWidth / 2, screenPos[1] - displayFrame.top - toastHeightEstimate);
        }
        toast.show();
    }

    private void setDialButtonOutline() {
        mBtnDial.setOutlineProvider(DialerButtonCustomizer
                .createOutlineProvider(getActivity(), R.dimen.spacing_nano));
    }

    private void resizeRecyclerForDialogs() {
        // Applies only to a portrait dialog outside DTMF mode; full screens keep the layout
        // height.
        if (!isInsideDialog() ||
                getPresenter().isDtmfMode() ||
                !AndroidUtils.isPortrait(getActivity())) {
            return;
        }

        // on portrait orientations, dialpad takes too much space in fullscreen dialogs
        // and the recycler becomes almost invisible, so let's make it a bit more bigger
        mMultiStateViewHelper.getMultiStateView().getLayoutParams().height =
                getResources().getDimensionPixelSize(R.dimen.dialer_grid_panel_height)
                        + Math.round(LIST_MULTI_WINDOW_SIZE_RATIO * getResources().getDimensionPixelSize(R.dimen.list_item_size));
    }

    /**
     * Must run before any keypad tap, because onClick only treats tagged views as keys. Backspace
     * gets the delete code so it goes through the same key path.
     */
    private void setupKeyEvents() {
        //tag ,used by onClick keyCode,
        mBtn0.setTag(KeyEvent.KEYCODE_0);
        mBtn1.setTag(KeyEvent.KEYCODE_1);
        mBtn2.setTag(KeyEvent.KEYCODE_2);
        mBtn3.setTag(KeyEvent.KEYCODE_3);
        mBtn4.setTag(KeyEvent.KEYCODE_4);
        mBtn5.setTag(KeyEvent.KEYCODE_5);
        mBtn6.setTag(KeyEvent.KEYCODE_6);
        mBtn7.setTag(KeyEvent.KEYCODE_7);
        mBtn8.setTag(KeyEvent.KEYCODE_8);
        mBtn9.setTag(KeyEvent.KEYCODE_9);
        mBtnAsterisk.setTag(KeyEvent.KEYCODE_STAR);
        mBtnHash.setTag(KeyEvent.KEYCODE_POUND);
        mBtnBackspace.setTag(KeyEvent.KEYCODE_DEL);
    }

    @Override
    public String getTitle() {
        return "NO TITLE HERE - REPORT THIS BUG";
    }
}
