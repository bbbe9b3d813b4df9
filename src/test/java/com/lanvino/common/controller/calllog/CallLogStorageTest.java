/*
 * Every DAO call goes through the io helper, which wraps it in a Single on Schedulers.io and
 * blocks for the result. Entries are kept under an owner string. Entries put before
 * Settings.setOwner read back under the empty owner, and those put after it read back under "bob".
 * Each query and delete takes the owner it works on. The second test subscribes to the unread
 * missed-call count stream and polls the values it emits.
 */
package com.lanvino.common.controller.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanvino.common.controller.calllog.db.CallLogDao;
import com.lanvino.common.controller.calllog.db.CallLogDatabase;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.controller.settings.core.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.TestSubscriber;

/**
 * Job B1 on the local call log, through CallLogDatabase.get(context).callLogDao() as CallLogApiImpl
 * reaches it (the API itself waits for BroadworksModule). Room refuses the main thread, so each
 * call runs on the io scheduler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CallLogStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final CallLogDao dao = CallLogDatabase.get(context).callLogDao();

    @After
    public void tearDown() {
        CallLogDatabase.destroy();
    }

    /**
     * A Callable lets void DAO calls pass through the helper too, by returning 0, as the delete
     * lambdas do.
     */
    private static <T> T io(Callable<T> call) {
        return Single.fromCallable(call).subscribeOn(Schedulers.io()).blockingGet();
    }

    /**
     * Uses id 0 so that put assigns ids, which it returns; the test uses them later. The other
     * fields are fixed.
     */
    private static CallLogEntity entry(String number, CallType type, long date) {
        return new CallLogEntity(0, number, type, date, 0, "", -1, "", "", "", "", "", "", false, "", true);
    }

    /**
     * Takes the first emission of getAll for the owner and keeps the row order in the list of
     * numbers.
     */
    private List<String> numbers(String owner) {
        return io(() -> dao.getAll(owner).blockingFirst()).stream().map(CallLogEntity::getNumber).collect(Collectors.toList());
    }

    @Test
    public void entriesAreKeptPerOwnerNewestFirstAndDeleted() {
        // The dates 1, 3 and 2 are out of order on purpose, so the read order shows the sort.
        List<Long> ids = io(() -> dao.put(entry("100", CallType.MISSED, 1), entry("200", CallType.INCOMING, 3), entry("300", CallType.OUTGOING, 2)));
        Settings.get(context).setOwner(context, "bob");
        io(() -> dao.put(entry("900", CallType.MISSED, 4)));

        // Newest first by date: 200 (date 3), 300 (date 2), then 100 (date 1).
        assertEquals(Arrays.asList("200", "300", "100"), numbers(""));
        assertEquals(Arrays.asList("900"), numbers("bob"));
        // getLast for MISSED under the empty owner finds the only missed entry, 100.
        assertEquals("100", io(() -> dao.getLast(CallType.MISSED, "").blockingGet()).getNumber());

        // Deleting by type removes only the MISSED entries of the given owner.
        io(() -> { dao.delete(CallType.MISSED, ""); return 0; });
        assertEquals(Arrays.asList("200", "300"), numbers(""));
        // ids.get(0) belonged to the deleted missed entry 100, so looking it up finds nothing.
        assertTrue(io(() -> dao.get(ids.get(0), "").isEmpty().blockingGet()));
        // Only the id matches the stored 300 entry; every other field differs, and the row is
        // still removed.
        io(() -> { dao.delete(new CallLogEntity(ids.get(2), "", CallType.OUTGOING, 0, 0, "", -1, "", "", "", "", "", "", false, "", false)); return 0; });
        assertEquals(Arrays.asList("200"), numbers(""));
        // deleteAll("") empties only the empty owner, so bob's entry is still counted below.
        io(() -> { dao.deleteAll(""); return 0; });
        assertEquals(0, (int) io(() -> dao.getCount("").blockingGet()));
        assertEquals(1, (int) io(() -> dao.getCount("bob").blockingGet()));
    }

    @Test
    public void unreadMissedCountFollowsNewEntriesAndMarkAllRead() throws InterruptedException {
        // Subscribing before the puts lets the stream emit after each change.
        TestSubscriber<Integer> counts = dao.getCountOfUnreadMissedCalls("").subscribeOn(Schedulers.io()).test();
        // Two missed entries and one incoming entry give an unread missed count of 2.
        io(() -> dao.put(entry("100", CallType.MISSED, 1), entry("100", CallType.MISSED, 2), entry("200", CallType.INCOMING, 3)));
        awaitLast(counts, 2);
        io(() -> { dao.markAllRead(""); return 0; });
        awaitLast(counts, 0);
        // After markAllRead, no entry is new any longer.
        assertFalse(io(() -> dao.getAll("").blockingFirst()).stream().anyMatch(CallLogEntity::isNew));
        // Disposing ends the subscription, so no emissions arrive after the test.
        counts.dispose();
    }

    /** The count stream emits again after each change, from Room's invalidation thread. */
    private static void awaitLast(TestSubscriber<Integer> counts, int expected) throws InterruptedException {
        // Waits up to 5 seconds in 10 ms steps, then asserts and shows every value emitted.
        long end = System.currentTimeMillis() + 5000;
        while (!lastIs(counts, expected) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("last count " + counts.values(), lastIs(counts, expected));
    }

    /**
     * Returns false until something has been emitted; the Integer is unboxed for the comparison.
     */
    private static boolean lastIs(TestSubscriber<Integer> counts, int expected) {
        List<Integer> values = counts.values();
        return !values.isEmpty() && values.get(values.size() - 1) == expected;
    }
}
