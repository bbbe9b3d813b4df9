/*
 * Drives a filterable provider whose query blocks on "a" until the test has already typed "ab".
 * Two latches order the threads: one shows that "a" is running, and the other frees it once "ab"
 * is sent. The test then expects "ab"'s row on show, "a"'s cursor closed and one item.
 */
package com.lanvino.common.uireusable.dataprovider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.annotation.NonNull;

import com.lanvino.common.AppStartSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/** The cursors of a filterable provider over a content provider, as a search is typed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AbstractFilterableCursorDataProviderTest {

	/** A letter typed while the query before it still runs: that query's cursor, never shown, is closed. */
	@Test
	public void aReplacedQuerysCursorIsClosed() throws InterruptedException {
		// Released when the "a" query starts, so "ab" is typed while it is known to be running.
		CountDownLatch sent = new CountDownLatch(1);
		CountDownLatch typedOn = new CountDownLatch(1);
		// Filled from the query threads and read from the test thread, hence a concurrent map.
		Map<String, Cursor> queried = new ConcurrentHashMap<>();
		AbstractFilterableCursorDataProvider<String> provider = new AbstractFilterableCursorDataProvider<String>(RuntimeEnvironment.getApplication()) {
			@NonNull
			@Override
			protected Cursor provideFullDataSet(@NonNull ContentResolver contentResolver) {
				// The full data set is the filtered query with an empty string.
				return provideFilteredDataSet(contentResolver, "");
			}

			@NonNull
			@Override
			protected Cursor provideFilteredDataSet(@NonNull ContentResolver contentResolver, @NonNull String query) {
				if (query.equals("a")) {
					sent.countDown();
				}
				// An interrupt is swallowed and the loop waits again, so "a" still returns a
				// cursor that someone must close.
				while (query.equals("a") && typedOn.getCount() > 0) {
					try {
						typedOn.await(); // a query, once sent, runs to its end
					} catch (InterruptedException replaced) {
					}
				}
				// One column, one row holding the query text, so the first item shows whose cursor
				// is current.
				MatrixCursor rows = new MatrixCursor(new String[]{"name"});
				rows.addRow(new Object[]{query});
				// Keeps every cursor by its query, so the test can check that "a"'s was closed.
				queried.put(query, rows);
				return rows;
			}

			@NonNull
			@Override
			protected String constructDataObject(@NonNull Cursor data, int position) {
				data.moveToPosition(position);
				return data.getString(0);
			}
		};

		provider.filterData("a");
		sent.await();
		// Typed while "a" is still blocked on the latch.
		provider.filterData("ab");
		// Frees "a" only after "ab" was sent, so "a" finishes second-to-last and its cursor is
		// replaced.
		typedOn.countDown();
		AppStartSupport.await("ab shown", () -> "ab".equals(provider.getItemAt(0)));
		AppStartSupport.await("a's cursor closed", () -> queried.containsKey("a") && queried.get("a").isClosed());
		// Only "ab"'s single row is counted.
		assertEquals(1, provider.getItemsCount());
	}
}
