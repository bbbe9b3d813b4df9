package com.lanvino.common.uiframework.screens;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.EActivityState;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Shows the screens of one activity in its container, one at a time, with a back stack, and
 * passes the activity's lifecycle on to the screen on top. It is also the activity's
 * coordinator: going to a screen already in the stack goes back to it with the new
 * configuration; going up leaves the top screen for the one below it, or for its parent.
 */
public class ScreenManager implements ICoordinator {
	private static final String TAG = "ScreenManager";
	private static final String KEY_STACK = "ScreenManager.stack";
	private static final String KEY_STATE = "ScreenManager.state.";
	/** Marks the configuration of a screen started again after its activity was stopped: it keeps what it holds. */
	private static final String KEY_SAVED_STATE = "KEY_SAVED_STATE";

	private final AbstractActivity mActivity;
	private final ViewGroup mContainer;
	private final LinkedList<AbstractScreen> mStack = new LinkedList<>();
	/** The screens this manager made for dialogs, the latest last. */
	private final LinkedList<AbstractScreen> mDialogScreens = new LinkedList<>();
	private EActivityState mActivityState = EActivityState.NONE;

	public ScreenManager(@NonNull AbstractActivity activity, @NonNull ViewGroup container) {
		mActivity = activity;
		mContainer = container;
	}

	@NonNull
	public EActivityState getActivityState() {
		return mActivityState;
	}

	/**
	 * The activity's menu, when it offers one to its screens.
	 */
	@Nullable
	public IDefaultMenuProvider getDefaultMenuProvider() {
		return mActivity instanceof IDefaultMenuProvider ? (IDefaultMenuProvider) mActivity : null;
	}

	@Nullable
	public AbstractScreen getCurrentScreen() {
		return mStack.peekLast();
	}

	@NonNull
	@Override
	public Flow flow() {
		return flow(null);
	}

	@NonNull
	@Override
	public Flow flow(@Nullable final Bundle bundle) {
		return new Flow() {
			private Bundle mBundle = bundle;

			@NonNull
			@Override
			public Flow withBundle(@Nullable Bundle b) {
				mBundle = b;
				return this;
			}

			@Override
			public void goTo(@NonNull IScreenEnum screen) {
				show(screen, mBundle, null);
			}

			@Override
			public void goUp() {
				ScreenManager.this.goUp();
			}
		};
	}

	/**
	 * Shows the screen on top with the configuration; the screen waiting for its result, if any,
	 * is the receiver.
	 */
	@MainThread
	void show(@NonNull IScreenEnum screenEnum, @Nullable Bundle config, @Nullable AbstractScreen resultReceiver) {
		AbstractScreen existing = find(screenEnum);
		if (existing != null) {
			boolean wasOnTop = mStack.peekLast() == existing;
			while (mStack.peekLast() != existing) {
				remove(mStack.removeLast());
			}
			existing.mConfig = config;
			existing.onNewConfig(config);
			if (!wasOnTop) {
				attachView(existing);
				enter(existing, config);
			}
			return;
		}

		AbstractScreen current = mStack.peekLast();
		AbstractScreen screen = create(screenEnum, config, null, resultReceiver);
		if (screen == null) {
			return;
		}
		if (current != null) {
			leave(current, false);
		}
		mStack.addLast(screen);
		attachView(screen);
		enter(screen, config);
	}

	/**
	 * Leaves the top screen: the one below it shows again; with none below, its parent screen
	 * shows, and without a parent the activity finishes.
	 */
	@MainThread
	public void goUp() {
		AbstractScreen top = mStack.pollLast();
		if (top == null) {
			mActivity.finish();
			return;
		}
		remove(top);
		AbstractScreen below = mStack.peekLast();
		if (below != null) {
			attachView(below);
			enter(below, below.mConfig);
		} else if (top.getParent() != null) {
			show(top.getParent(), null, null);
		} else {
			mActivity.finish();
		}
	}

	/**
	 * @return false when nothing is left to go back to, so the activity handles back itself
	 */
	@MainThread
	public boolean onBackPressed() {
		AbstractScreen top = mStack.peekLast();
		if (top == null) {
			return false;
		}
		if (top.onBackPressed(false)) {
			return true;
		}
		if (mStack.size() > 1 || top.getParent() != null) {
			goUp();
			return true;
		}
		return false;
	}

	/**
	 * Builds a screen of the enum's class and runs its onCreate; null when the screen aborted its
	 * creation.
	 */
	@Nullable
	public AbstractScreen create(@NonNull IScreenEnum screenEnum, @Nullable Bundle config, @Nullable ScreenHolderDialog dialog,
						  @Nullable AbstractScreen resultReceiver) {
		Class<? extends AbstractScreen> screenClass = screenEnum.getScreenClass();
		if (screenClass == null) {
			throw new IllegalArgumentException(screenEnum + " names no screen");
		}
		AbstractScreen screen;
		try {
			screen = screenClass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalStateException("Cannot create " + screenClass, e);
		}
		Log.d(TAG, "Creating " + screenEnum);
		screen.attach(mActivity, this, screenEnum, dialog, resultReceiver);
		screen.mConfig = config;
		screen.onCreate(config);
		if (screen.isCreationAborted()) {
			Log.w(TAG, "Creation aborted: " + screenEnum);
			screen.onDestroy(true);
			return null;
		}
		if (dialog != null) {
			getDialogScreen(); // lets go of the screens of dialogs gone
			mDialogScreens.addLast(screen);
		}
		return screen;
	}

	/**
	 * The screen of the latest dialog on show over the activity, or null.
	 */
	@Nullable
	public AbstractScreen getDialogScreen() {
		for (Iterator<AbstractScreen> screens = mDialogScreens.iterator(); screens.hasNext(); ) {
			if (!screens.next().getScreenHolderDialog().isShowing()) {
				screens.remove();
			}
		}
		return mDialogScreens.peekLast();
	}

	// ============================== activity lifecycle ==============================

	/**
	 * The activity moved to the state; the top screen follows it. Started again after a stop, the
	 * screen gets its configuration marked as saved state.
	 */
	@MainThread
	public void setActivityState(@NonNull EActivityState state, boolean isFinishing) {
		boolean restarted = mActivityState == EActivityState.STOPPED;
		mActivityState = state;
		AbstractScreen top = mStack.peekLast();
		switch (state) {
			case STARTED:
				if (top != null && restarted && top.mConfig != null) {
					Bundle saved = new Bundle(top.mConfig);
					saved.putBoolean(KEY_SAVED_STATE, true);
					top.onStart(saved);
				} else if (top != null) {
					top.onStart(top.mConfig);
				}
				break;
			case RESUMED:
				if (top != null) {
					top.onResume();
				}
				break;
			case PAUSED:
				if (top != null) {
					top.onPause(isFinishing);
				}
				break;
			case STOPPED:
				if (top != null) {
					top.onStop(isFinishing);
				}
				break;
			case DESTROYED:
				while (!mStack.isEmpty()) {
					AbstractScreen screen = mStack.removeLast();
					screen.onDestroy(isFinishing);
				}
				mContainer.removeAllViews();
				break;
			default:
				break;
		}
	}

	public void onSaveInstanceState(@NonNull Bundle outState) {
		ArrayList<String> stack = new ArrayList<>();
		for (AbstractScreen screen : mStack) {
			IScreenEnum screenEnum = screen.getScreenEnum();
			String key = screenEnum.getClass().getName() + "#" + ((Enum<?>) screenEnum).name();
			Bundle state = new Bundle();
			screen.onSaveState(state);
			outState.putBundle(KEY_STATE + key, state);
			stack.add(key);
		}
		outState.putStringArrayList(KEY_STACK, stack);
	}

	/**
	 * Builds again the stack saved by {@link #onSaveInstanceState}, each screen getting its saved
	 * state as its onCreate bundle.
	 *
	 * @return whether a stack was restored
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public boolean restore(@Nullable Bundle savedState) {
		ArrayList<String> stack = savedState != null ? savedState.getStringArrayList(KEY_STACK) : null;
		if (stack == null || stack.isEmpty()) {
			return false;
		}
		for (String key : stack) {
			int hash = key.indexOf('#');
			IScreenEnum screenEnum;
			try {
				screenEnum = (IScreenEnum) Enum.valueOf((Class<Enum>) Class.forName(key.substring(0, hash)), key.substring(hash + 1));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			AbstractScreen screen = create(screenEnum, savedState.getBundle(KEY_STATE + key), null, null);
			if (screen != null) {
				mStack.addLast(screen);
			}
		}
		AbstractScreen top = mStack.peekLast();
		if (top != null) {
			attachView(top);
		}
		return top != null;
	}

	/**
	 * Hands a permission result to the screens, the top one first.
	 */
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		Iterator<AbstractScreen> screens = mStack.descendingIterator();
		if (screens.hasNext()) {
			screens.next().dispatchPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	// ============================== helpers ==============================

	@Nullable
	private AbstractScreen find(@NonNull IScreenEnum screenEnum) {
		for (AbstractScreen screen : mStack) {
			if (screen.getScreenEnum() == screenEnum) {
				return screen;
			}
		}
		return null;
	}

	private void attachView(@NonNull AbstractScreen screen) {
		mContainer.removeAllViews();
		mContainer.addView(screen.getLayout());
	}

	/**
	 * Brings the screen up to the activity's state.
	 */
	private void enter(@NonNull AbstractScreen screen, @Nullable Bundle config) {
		if (mActivityState == EActivityState.STARTED || mActivityState == EActivityState.RESUMED
				|| mActivityState == EActivityState.PAUSED) {
			screen.onStart(config);
		}
		if (mActivityState == EActivityState.RESUMED) {
			screen.onResume();
		}
	}

	/**
	 * Takes the screen down from the activity's state.
	 */
	private void leave(@NonNull AbstractScreen screen, boolean isFinishing) {
		if (mActivityState == EActivityState.RESUMED) {
			screen.onPause(isFinishing);
		}
		if (mActivityState == EActivityState.STARTED || mActivityState == EActivityState.RESUMED
				|| mActivityState == EActivityState.PAUSED) {
			screen.onStop(isFinishing);
		}
	}

	private void remove(@NonNull AbstractScreen screen) {
		leave(screen, true);
		screen.onDestroy(true);
	}
}
