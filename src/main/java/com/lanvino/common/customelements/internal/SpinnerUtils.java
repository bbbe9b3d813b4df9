package com.lanvino.common.customelements.internal;

import android.support.annotation.NonNull;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/**
 * Fills a spinner with plain text entries and listens to its selection.
 */
public final class SpinnerUtils {

	/**
	 * Selection listener with an empty "nothing selected", so users override only the selection.
	 */
	public abstract static class OnItemSelectedAdapter implements AdapterView.OnItemSelectedListener {
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	private SpinnerUtils() {
	}

	/**
	 * Replaces the spinner's entries with the given texts.
	 */
	public static void populateSpinner(@NonNull Spinner spinner, String... entries) {
		ArrayAdapter<String> adapter = new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_item, entries);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	public static void setSpinnerListener(@NonNull Spinner spinner, @NonNull OnItemSelectedAdapter listener) {
		spinner.setOnItemSelectedListener(listener);
	}
}
