package com.lanvino.common.uireusable;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lanvino.common.R;
import com.lanvino.common.util.TextWatcherAdapter;

/**
 * A search bar that a screen opens from its menu: a text field and a close button, hidden while
 * closed. Typing reports the text to the {@link EventHandler} once it has rested for the delayed
 * search interval (0 reports every change at once).
 */
public class CustomSearchView extends LinearLayout {

	public interface EventHandler {
		void searchFor(String searchString);

		void onOpened();

		void onClosed();
	}

	private static final String KEY_OPEN = "search_open";
	private static final String KEY_TEXT = "search_text";
	private static final String KEY_CLEAN_ON_CLOSE = "search_clean_on_close";
	private static final int DEFAULT_DELAYED_SEARCH_INTERVAL = 300;

	private final EditText mText;
	@Nullable
	private EventHandler mEventHandler;
	private int mDelayedSearchInterval = DEFAULT_DELAYED_SEARCH_INTERVAL;
	private boolean mOpen;
	private boolean mCleanOnClose;
	/** True while the text is set by code, so that change is not reported as a search. */
	private boolean mMuted;
	private final Runnable mSearch = this::dispatchSearch;

	public CustomSearchView(Context context) {
		this(context, null);
	}

	public CustomSearchView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		mText = new EditText(context);
		mText.setHint(R.string.tSearch);
		mText.setSingleLine();
		ImageButton close = new ImageButton(context);
		close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		close.setBackground(null);
		close.setOnClickListener(v -> close());
		addView(mText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mText.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable s) {
				if (mMuted) {
					return;
				}
				removeCallbacks(mSearch);
				if (mDelayedSearchInterval <= 0) {
					dispatchSearch();
				} else {
					postDelayed(mSearch, mDelayedSearchInterval);
				}
			}
		});
		setVisibility(GONE);
	}

	public void setEventHandler(@Nullable EventHandler eventHandler) {
		mEventHandler = eventHandler;
	}

	/**
	 * How long, in milliseconds, the text must rest before it is reported.
	 */
	public void setDelayedSearchInterval(int intervalMs) {
		mDelayedSearchInterval = intervalMs;
	}

	@NonNull
	public String getSearchString() {
		return mText.getText().toString();
	}

	/**
	 * Sets the text without reporting it as a search.
	 */
	public void setSearchString(@NonNull String searchString) {
		mMuted = true;
		mText.setText(searchString);
		mText.setSelection(mText.length());
		mMuted = false;
	}

	public boolean isOpen() {
		return mOpen;
	}

	/**
	 * Shows the bar with the keyboard.
	 *
	 * @param cleanOnClose whether closing empties the text (and reports the empty search)
	 */
	public void open(boolean cleanOnClose) {
		mCleanOnClose = cleanOnClose;
		if (mOpen) {
			return;
		}
		mOpen = true;
		setVisibility(VISIBLE);
		mText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(mText, InputMethodManager.SHOW_IMPLICIT);
		}
		if (mEventHandler != null) {
			mEventHandler.onOpened();
		}
	}

	public void close() {
		if (!mOpen) {
			return;
		}
		mOpen = false;
		removeCallbacks(mSearch);
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(mText.getWindowToken(), 0);
		}
		setVisibility(GONE);
		if (mCleanOnClose && mText.length() > 0) {
			setSearchString("");
			dispatchSearch();
		}
		if (mEventHandler != null) {
			mEventHandler.onClosed();
		}
	}

	@NonNull
	public Bundle saveState() {
		Bundle state = new Bundle();
		state.putBoolean(KEY_OPEN, mOpen);
		state.putString(KEY_TEXT, getSearchString());
		state.putBoolean(KEY_CLEAN_ON_CLOSE, mCleanOnClose);
		return state;
	}

	/**
	 * Puts back the text and, if the bar was open, opens it again.
	 */
	public void restoreState(@NonNull Bundle state) {
		setSearchString(state.getString(KEY_TEXT, ""));
		mCleanOnClose = state.getBoolean(KEY_CLEAN_ON_CLOSE);
		if (state.getBoolean(KEY_OPEN)) {
			open(mCleanOnClose);
		}
	}

	private void dispatchSearch() {
		if (mEventHandler != null) {
			mEventHandler.searchFor(getSearchString());
		}
	}
}
