package com.lanvino.common.controller.remotesync;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The pending ids that remote sync keeps in the preferences until the server acknowledges them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RemoteSyncStorageTest {

	/** Two saves and a removal made one right after the other each change the list the one before stored. */
	@Test
	public void backToBackChangesKeepEachOther() {
		Context context = RuntimeEnvironment.getApplication();
		String pref = RemoteSyncStorage.Companion.getSYNC_LIST_PREF();
		RemoteSyncStorage.Companion.saveRemoteSyncPendingList(context, pref, new ArrayList<>(List.of(1L, 2L)));
		RemoteSyncStorage.Companion.saveRemoteSyncPendingList(context, pref, new ArrayList<>(List.of(3L)));
		RemoteSyncStorage.Companion.removeRemoteSyncItem(context, pref, new ArrayList<>(List.of(2L)));

		assertEquals(List.of(1L, 3L), RemoteSyncStorage.Companion.retrieveRemoteSyncPendingList(context, pref).blockingGet());
	}
}
