package com.lanvino.common.uiframework.screens;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.annotation.MainThread;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.customelements.internal.views.undo.UndoActionView;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.permission.PermissionExplanationDialogBuilder;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectByName;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * One screen: a layout named by {@link com.lanvino.common.uiframework.annotations.Layout}, its
 * views injected and coloured from the annotations, an optional toolbar menu, and a presenter of
 * {@link #getPresenterClass()}. Screens are built with their no-arg constructor and driven by the
 * {@link ScreenManager} (or a {@link ScreenHolderDialog}): onCreate, onStart, onResume, onPause,
 * onStop, onDestroy.
 */
public abstract class AbstractScreen<P extends AbstractPresenter>
		implements View.OnClickListener, View.OnLongClickListener, Toolbar.OnMenuItemClickListener {

	public static final String MENU_INFLATION_NORMAL = "MENU_INFLATION_NORMAL";
	public static final String MENU_INFLATION_UPDATE = "MENU_INFLATION_UPDATE";
	private static final String MENU_INFLATION_POPUP = "MENU_INFLATION_POPUP";

	@Nullable
	@ColorView
	@InjectByName("screen_toolbar")
	private Toolbar mToolbar;

	protected ICoordinator mCoordinator;
	/**
	 * Subscriptions that live from onStart to onStop; onStop disposes them.
	 */
	protected final CompositeDisposable mStartStopDisposables = new CompositeDisposable();

	private AbstractActivity mActivity;
	private ScreenManager mScreenManager;
	private IScreenEnum mScreenEnum;
	@Nullable
	private ScreenHolderDialog mScreenHolderDialog;
	@Nullable
	private AbstractScreen mResultReceiver;
	private View mLayout;
	private P mPresenter;
	private boolean mCreationAborted;
	/**
	 * The configuration the screen was last shown with; it goes to every onStart.
	 */
	@Nullable
	Bundle mConfig;
	@Nullable
	private Integer mExplainedRequestCode;
	/**
	 * The activity's default menu that the toolbar offers after the screen's own; 0 for none.
	 */
	@MenuRes
	private int mDefaultMenuId;
	private final SparseArray<Dialog> mDialogs = new SparseArray<>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final ISettingsObserver mColorObserver = new ISettingsObserver() {
		@Override
		public void onSettingsChanged(@NonNull final Set<ESetting> changed) {
			mHandler.post(() -> {
				if (mLayout != null) {
					onColorsChanged(changed);
				}
			});
		}
	};

	// ============================== contract ==============================

	@NonNull
	public abstract Class<? extends P> getPresenterClass();

	/**
	 * Events from the presenter, while the screen is subscribed to it.
	 */
	@MainThread
	public void onPresenterEvent(@NonNull PresenterEvent event) {
	}

	/**
	 * The toolbar title; null leaves the title empty.
	 */
	@Nullable
	public String getTitle() {
		return null;
	}

	/**
	 * The view that shows the title, when the layout has one of its own.
	 */
	@Nullable
	public TextView getTitleView() {
		return null;
	}

	// ============================== lifecycle ==============================

	/**
	 * Binds the screen; called once by its holder before {@link #onCreate}.
	 */
	@MainThread
	void attach(@NonNull AbstractActivity activity, @NonNull ScreenManager manager, @NonNull IScreenEnum screen,
				@Nullable ScreenHolderDialog dialog, @Nullable AbstractScreen resultReceiver) {
		mActivity = activity;
		mScreenManager = manager;
		mCoordinator = dialog != null && dialog.getCoordinator() != null ? dialog.getCoordinator() : manager;
		mScreenEnum = screen;
		mScreenHolderDialog = dialog;
		mResultReceiver = resultReceiver;

		Optional<Integer> layoutId = AnnotationParser.getLayoutId(getClass(), activity);
		if (!layoutId.getHasValue()) {
			throw new IllegalStateException(getClass().getSimpleName() + " has no layout");
		}
		mLayout = LayoutInflater.from(activity).inflate(layoutId.getValue(), null, false);
		AnnotationParser.injectViews(this, mLayout);
		if (mToolbar != null) {
			mToolbar.setOnMenuItemClickListener(this);
			mToolbar.setNavigationOnClickListener(this::onUpNavigationClicked);
			Optional<Integer> menuId = AnnotationParser.getMenuId(getClass(), activity);
			if (menuId.getHasValue()) {
				mToolbar.inflateMenu(menuId.getValue());
			}
		}
	}

	@MainThread
	@CallSuper
	public void onCreate(@Nullable Bundle config) {
		recolor();
		Controllers.get().settings.attachObserver(mColorObserver, colorSettings());
		updateTitle();
		if (mToolbar != null) {
			updateMenuItems(mToolbar.getMenu(), MENU_INFLATION_NORMAL);
		}
	}

	@MainThread
	@CallSuper
	public void onStart(@Nullable Bundle config) {
	}

	@MainThread
	@CallSuper
	public void onResume() {
	}

	@MainThread
	@CallSuper
	public void onPause(boolean isFinishing) {
	}

	@MainThread
	@CallSuper
	public void onStop(boolean isFinishing) {
		mStartStopDisposables.clear();
	}

	@MainThread
	@CallSuper
	public void onDestroy(boolean isFinishing) {
		Controllers.get().settings.detachObserver(mColorObserver);
		for (int i = 0; i < mDialogs.size(); i++) {
			mDialogs.valueAt(i).dismiss();
		}
		mDialogs.clear();
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Saves what the next instance gets back as the bundle of its onCreate.
	 */
	@MainThread
	@CallSuper
	public void onSaveState(@NonNull Bundle outState) {
	}

	/**
	 * The screen is shown again with a new configuration.
	 */
	@MainThread
	@CallSuper
	public void onNewConfig(@Nullable Bundle config) {
	}

	/**
	 * A result published by a screen that this one opened with showScreenForResult.
	 */
	@MainThread
	public void onNewMessage(@NonNull Bundle message, @NonNull IScreenEnum sender) {
	}

	/**
	 * @param up whether the toolbar's up button was pressed rather than back
	 * @return true when the screen handled it and must stay
	 */
	@MainThread
	public boolean onBackPressed(boolean up) {
		return false;
	}

	protected void onUpNavigationClicked(View view) {
		if (!onBackPressed(true)) {
			if (isInsideDialog()) {
				dismissScreenHolderDialog();
			} else {
				mCoordinator.flow().goUp();
			}
		}
	}

	public void onSoftKeyboardClosed() {
	}

	/**
	 * Called from onCreate: the screen cannot be shown and is removed once onCreate returns.
	 */
	protected void abortScreenCreation() {
		mCreationAborted = true;
	}

	boolean isCreationAborted() {
		return mCreationAborted;
	}

	// ============================== clicks and menus ==============================

	@Override
	public void onClick(@NonNull View view) {
	}

	@Override
	public boolean onLongClick(@NonNull View view) {
		return false;
	}

	/**
	 * Items the screen does not handle go to the activity (the items of its default menu).
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The activity hands its items to its current screen, which has no one further to ask.
		return mActivity.getNewScreenManager().getCurrentScreen() != this && mActivity.onOptionsItemSelected(item);
	}

	/**
	 * Adjusts a menu before it shows. The key says which: {@link #MENU_INFLATION_NORMAL} when the
	 * toolbar menu is built, {@link #MENU_INFLATION_UPDATE} on {@link #invalidateMenu()}; any other
	 * key is a popup menu.
	 */
	public void updateMenuItems(@NonNull Menu menu, String updateKey) {
	}

	/**
	 * Builds the toolbar menu again from the screen's menu resource (items an earlier update
	 * removed come back) and adjusts it with {@link #MENU_INFLATION_UPDATE}.
	 */
	public void invalidateMenu() {
		if (mToolbar != null) {
			Optional<Integer> menuId = AnnotationParser.getMenuId(getClass(), mActivity);
			if (menuId.getHasValue()) {
				mToolbar.getMenu().clear();
				mToolbar.inflateMenu(menuId.getValue());
				if (mDefaultMenuId != 0) {
					mToolbar.inflateMenu(mDefaultMenuId);
				}
			}
			updateMenuItems(mToolbar.getMenu(), MENU_INFLATION_UPDATE);
		}
	}

	/**
	 * The toolbar offers the activity's default menu after the screen's own, as the main screen's
	 * tabs do; its items go to the activity.
	 */
	public void offerDefaultMenu() {
		IDefaultMenuProvider provider = mScreenManager.getDefaultMenuProvider();
		if (mToolbar != null && provider != null && mDefaultMenuId == 0) {
			mDefaultMenuId = provider.getMenuId();
			mToolbar.inflateMenu(mDefaultMenuId);
		}
	}

	public void showPopupMenu(@MenuRes int menuId, @NonNull View anchor) {
		showPopupMenu(menuId, anchor, Gravity.NO_GRAVITY);
	}

	public void showPopupMenu(@MenuRes final int menuId, @NonNull final View anchor, int gravity) {
		PopupMenu popup = new PopupMenu(mActivity, anchor, gravity);
		popup.inflate(menuId);
		onBeforePopupMenuPops(menuId, popup.getMenu());
		updateMenuItems(popup.getMenu(), MENU_INFLATION_POPUP);
		popup.setOnMenuItemClickListener(item -> onPopupMenuItemClick(menuId, item, item.getItemId()));
		popup.show();
	}

	/**
	 * A popup whose clicks go to the given listener instead of {@link #onPopupMenuItemClick}.
	 */
	public void showPopupMenu(@MenuRes int menuId, @NonNull View anchor, @Nullable PopupMenu.OnDismissListener dismissListener,
			@NonNull PopupMenu.OnMenuItemClickListener clickListener) {
		PopupMenu popup = new PopupMenu(mActivity, anchor);
		popup.inflate(menuId);
		onBeforePopupMenuPops(menuId, popup.getMenu());
		popup.setOnMenuItemClickListener(clickListener);
		popup.setOnDismissListener(dismissListener);
		popup.show();
	}

	protected void onBeforePopupMenuPops(@MenuRes int menuId, @NonNull Menu menu) {
	}

	/**
	 * @param viewId id of the clicked item
	 */
	protected boolean onPopupMenuItemClick(@MenuRes int menuId, @NonNull MenuItem item, int viewId) {
		return onMenuItemClick(item);
	}

	public void updateTitle() {
		String title = getTitle();
		TextView titleView = getTitleView();
		if (titleView == null && mToolbar != null) {
			titleView = mToolbar.findViewById(R.id.screen_toolbar_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		} else if (mToolbar != null) {
			mToolbar.setTitle(title);
		}
	}

	// ============================== colours ==============================

	/**
	 * Some colour settings changed: the views are coloured again.
	 */
	@MainThread
	@CallSuper
	public void onColorsChanged(@NonNull Set<ESetting> whatChanged) {
		recolor();
	}

	/**
	 * Runs after every colouring of the views, for what the annotations cannot express.
	 */
	@MainThread
	protected void onRecolorComplete() {
	}

	private void recolor() {
		AnnotationParser.recolorViews(this);
		onRecolorComplete();
	}

	private static Set<ESetting> colorSettings() {
		Set<ESetting> colors = EnumSet.noneOf(ESetting.class);
		for (ESetting setting : ESetting.values()) {
			if (setting.name().startsWith("Color")) {
				colors.add(setting);
			}
		}
		return colors;
	}

	// ============================== presenter ==============================

	@NonNull
	public P getPresenter() {
		if (mPresenter == null) {
			mPresenter = BriaGraph.INSTANCE.getPresenterManager().getPresenter(getPresenterClass(), mScreenEnum);
		}
		return mPresenter;
	}

	/**
	 * Drops the presenter: the flow it kept is finished.
	 */
	public void destroyPresenter() {
		mPresenter = null;
		BriaGraph.INSTANCE.getPresenterManager().destroyPresenter(getPresenterClass());
	}

	// ============================== navigation and results ==============================

	@NonNull
	public AbstractActivity getActivity() {
		return mActivity;
	}

	@NonNull
	public ScreenManager getScreenManager() {
		return mScreenManager;
	}

	@NonNull
	public ICoordinator getCoordinator() {
		return mCoordinator;
	}

	@NonNull
	public IScreenEnum getScreenEnum() {
		return mScreenEnum;
	}

	@Nullable
	public IScreenEnum getParent() {
		return mScreenEnum.getParent();
	}

	public View getLayout() {
		return mLayout;
	}

	@Nullable
	public Toolbar getToolbar() {
		return mToolbar;
	}

	@Nullable
	public UndoActionView getUndoAction() {
		return mActivity.findViewById(R.id.screen_undo_action);
	}

	public boolean isInTabletMode() {
		return AndroidUtils.Screen.isTablet(mActivity);
	}

	public void showScreenForResult(@NonNull IScreenEnum screen) {
		showScreenForResult(screen, 0, new Bundle());
	}

	/**
	 * Opens the screen, in the dialog that {@link #createDialogForResult} gives or else through the
	 * coordinator; what it publishes comes back to {@link #onNewMessage}.
	 *
	 * @param requestCode kept for the log; the sender tells the results apart
	 */
	public void showScreenForResult(@NonNull IScreenEnum screen, int requestCode, @Nullable Bundle data) {
		Bundle config = data != null ? data : new Bundle();
		Log.d(getClass().getSimpleName(), "Show for result " + screen + " (" + requestCode + ")");
		ScreenHolderDialog dialog = createDialogForResult(screen, config);
		if (dialog != null) {
			dialog.setResultReceiver(this);
			dialog.show();
		} else {
			mScreenManager.show(screen, config, this);
		}
	}

	/**
	 * A dialog to show the screen in; null shows it as a normal screen.
	 */
	@Nullable
	public ScreenHolderDialog createDialogForResult(@NonNull IScreenEnum whichScreen, @NonNull Bundle data) {
		return null;
	}

	/**
	 * Whether a screen waits for this one's result.
	 */
	public boolean shouldPublishResult() {
		return mResultReceiver != null;
	}

	/**
	 * Hands the result to the screen that opened this one for a result.
	 */
	public void publishResult(@NonNull Bundle result) {
		if (mResultReceiver != null) {
			mResultReceiver.onNewMessage(result, mScreenEnum);
		} else {
			Log.w(getClass().getSimpleName(), "No screen waits for the result");
		}
	}

	public boolean isInsideDialog() {
		return mScreenHolderDialog != null;
	}

	@Nullable
	public ScreenHolderDialog getScreenHolderDialog() {
		return mScreenHolderDialog;
	}

	public void dismissScreenHolderDialog() {
		if (mScreenHolderDialog != null) {
			mScreenHolderDialog.dismiss();
		}
	}

	// ============================== dialogs ==============================

	/**
	 * The dialog for the id of {@link #showDialog}; null shows nothing.
	 */
	@Nullable
	protected Dialog createDialog(int id, @Nullable Bundle data) {
		return null;
	}

	/**
	 * A dialog of this screen closed, however it was closed.
	 */
	public void onDialogDismissed(int id, @Nullable Object data, @NonNull DialogInterface dialog) {
	}

	public void showDialog(int id) {
		showDialog(id, null);
	}

	public void showDialog(final int id, @Nullable final Bundle data) {
		dismissDialog(id);
		final Dialog dialog = createDialog(id, data);
		if (dialog == null) {
			return;
		}
		if (dialog instanceof ScreenHolderDialog) {
			((ScreenHolderDialog) dialog).setCoordinator(mCoordinator);
		}
		mDialogs.put(id, dialog);
		dialog.setOnDismissListener(d -> {
			if (mDialogs.get(id) == dialog) {
				mDialogs.remove(id);
			}
			onDialogDismissed(id, data, d);
		});
		dialog.show();
	}

	public void dismissDialog(int id) {
		Dialog dialog = mDialogs.get(id);
		if (dialog != null) {
			mDialogs.remove(id);
			dialog.dismiss();
		}
	}

	/**
	 * The key under which a dialog's data travel in its bundle.
	 */
	@NonNull
	public String getDialogPersistenceKey(int id) {
		return getClass().getName() + ".dialog." + id;
	}

	// ============================== permissions ==============================

	public boolean checkPermission(@NonNull String permission) {
		return BriaGraph.INSTANCE.getPermissionChecker().isPermissionGranted(permission);
	}

	private static final String PERMISSIONS_ASKED = "permissions_asked";

	/**
	 * Whether the user refused the permission for good: the app asked for it before, it is not
	 * granted and the system no longer lets the app explain it (as before the first ask).
	 */
	public boolean isPermissionNeverAskChecked(@NonNull String permission) {
		return !checkPermission(permission) && permissionsAsked().getBoolean(permission, false)
				&& !ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission);
	}

	/** The permissions the app has asked for, kept across starts. */
	private SharedPreferences permissionsAsked() {
		return mActivity.getSharedPreferences(PERMISSIONS_ASKED, Context.MODE_PRIVATE);
	}

	public void requestPermission(@NonNull String permission, int requestCode, @NonNull String explanation) {
		requestPermissions(new String[]{permission}, requestCode, explanation);
	}

	/**
	 * Asks for the permissions; those the system wants explained are explained first in a
	 * dialog. The result comes to {@link #onRequestPermissionsResult}, or, when the user declines
	 * the explanation, to {@link #explanationDialogCancelled}.
	 */
	public void requestPermissions(@NonNull String[] permissions, final int requestCode, @NonNull String explanation) {
		List<String> toExplain = new ArrayList<>();
		SharedPreferences.Editor asked = permissionsAsked().edit();
		for (String permission : permissions) {
			asked.putBoolean(permission, true);
			if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
				toExplain.add(permission);
			}
		}
		asked.apply();
		if (toExplain.isEmpty()) {
			ActivityCompat.requestPermissions(mActivity, permissions, requestCode);
			return;
		}
		Bundle args = new Bundle();
		args.putStringArray(PermissionExplanationDialogBuilder.PERMISSIONS_TO_EXPLAIN, toExplain.toArray(new String[0]));
		args.putStringArray(PermissionExplanationDialogBuilder.PERMISSIONS_TO_REQUEST, permissions);
		args.putInt(PermissionExplanationDialogBuilder.REQUEST_CODE, requestCode);
		args.putString(PermissionExplanationDialogBuilder.MESSAGE, explanation);
		Dialog dialog = PermissionExplanationDialogBuilder.INSTANCE.build(mActivity, args);
		if (dialog != null) {
			mExplainedRequestCode = requestCode;
			dialog.setOnDismissListener(d -> mExplainedRequestCode = null);
			dialog.show();
		}
	}

	/**
	 * Routes a permission result: a refusal given in the explanation dialog (it is still up)
	 * goes to {@link #explanationDialogCancelled}, any other result to
	 * {@link #onRequestPermissionsResult}.
	 */
	void dispatchPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (mExplainedRequestCode != null && mExplainedRequestCode == requestCode) {
			explanationDialogCancelled(requestCode);
		} else {
			onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@CallSuper
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		getPresenter().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * The result of an activity this screen started for a result goes to its presenter.
	 */
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		getPresenter().onActivityResult(mActivity, requestCode, resultCode, data);
	}

	/**
	 * The user declined the explanation of the permissions asked with this request code.
	 */
	public void explanationDialogCancelled(int requestCode) {
	}

	// ============================== helpers ==============================

	@NonNull
	public Resources getResources() {
		return mActivity.getResources();
	}

	@NonNull
	public String getString(@StringRes int id) {
		return mActivity.getString(id);
	}

	@NonNull
	public String getString(@StringRes int id, Object... args) {
		return mActivity.getString(id, args);
	}

	public void toastLong(@NonNull String text) {
		Toast.makeText(mActivity, text, Toast.LENGTH_LONG).show();
	}

	public void toastLong(@StringRes int text) {
		toastLong(getString(text));
	}

	public void toastShort(@NonNull String text) {
		Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
	}

	public void toastShort(@StringRes int text) {
		toastShort(getString(text));
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		if (imm != null && mLayout != null) {
			imm.hideSoftInputFromWindow(mLayout.getWindowToken(), 0);
		}
	}

	public void post(@NonNull Runnable runnable) {
		mHandler.post(runnable);
	}

	public void dispose(@Nullable Disposable disposable) {
		if (disposable != null && !disposable.isDisposed()) {
			disposable.dispose();
		}
	}

	public void debug(@NonNull String message) {
		Log.d(getClass().getSimpleName(), message);
	}

	/**
	 * Keeps a value for a later screen (or a later instance of this one), under the key.
	 */
	public void save(@NonNull String key, @Nullable Object value) {
		UiStorage.get().save(key, value);
	}

	@Nullable
	public Object restore(@NonNull String key) {
		return UiStorage.get().restore(key);
	}
}
