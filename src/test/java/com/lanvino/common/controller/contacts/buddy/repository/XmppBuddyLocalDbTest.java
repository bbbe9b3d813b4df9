/*
 * Checks the Room buddy database on an in-memory instance built for each test and closed after it.
 * Buddies are looked up by account and JID, and the phone and email rows point to a buddy by the
 * row id that insert returns. Two buddies are stored under different accounts, a phone and an
 * email are attached to one, and everything is read back before the name is updated and rows are
 * deleted.
 */
package com.lanvino.common.controller.contacts.buddy.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.arch.persistence.room.Room;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

/**
 * Job E12: the first commit's XmppBuddyLocalDb classes store buddies with their vCard phones and
 * emails, looked up by account and jid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XmppBuddyLocalDbTest {
    /**
     * allowMainThreadQueries lets the DAO calls run directly on the test thread, which Room
     * otherwise refuses.
     */
    private final XmppBuddyLocalDb db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), XmppBuddyLocalDb.class)
            .allowMainThreadQueries().build();

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Inserts pass id 0 and keep the id insert returns; the update passes that id back so it
     * replaces the stored row, and the two avatar bytes make the blob round trip checkable.
     */
    private static XmppBuddyEntity buddy(long id, String account, String jid, String name) {
        return new XmppBuddyEntity(id, account, jid, name, null, null, null, null, null, null, null, null, new byte[]{1, 2});
    }

    @Test
    public void buddiesAndTheirVCardEntriesAreStoredPerAccount() {
        long ann = db.buddyDao().insert(buddy(0, "acc1", "ann@example.com", "Ann"));
        db.buddyDao().insert(buddy(0, "acc2", "bob@example.com", "Bob"));
        // The true flags mark the number as preferred and of type cell, as the reads below
        // confirm.
        db.phoneDao().insertAll(Collections.singletonList(new VCardPhoneEntity(0, ann, "5551234", true,
                true, false, false, false, false, false, false, false, false, false, false)));
        db.emailDao().insertAll(Collections.singletonList(new VCardEmailEntity(0, ann, "ann@mail.example.com", false, false, true, false, false)));

        XmppBuddyEntity stored = db.buddyDao().getBuddy("acc1", "ann@example.com");
        assertEquals("Ann", stored.getDisplayName());
        assertTrue(Arrays.equals(new byte[]{1, 2}, stored.getVcardAvatar()));
        // The JID alone does not find Ann under another account.
        assertNull(db.buddyDao().getBuddy("acc2", "ann@example.com"));
        assertEquals(1, db.buddyDao().getAllBuddies(Collections.singletonList("acc2")).size());
        // The list query returns only rows of the accounts passed in: one for acc2, both for acc1
        // and acc2.
        assertEquals(2, db.buddyDao().getAllBuddies(Arrays.asList("acc1", "acc2")).size());
        VCardPhoneEntity phone = db.phoneDao().getAllPhonesForBuddy(ann).get(0);
        assertEquals("5551234", phone.getPhoneNumber());
        assertTrue(phone.isPreferred() && phone.getTypeCell() && !phone.getTypeHome());
        assertTrue(db.emailDao().getAllEmailsForBuddy(ann).get(0).getTypeWork());

        db.buddyDao().update(buddy(ann, "acc1", "ann@example.com", "Annie"));
        assertEquals("Annie", db.buddyDao().getBuddy("acc1", "ann@example.com").getDisplayName());
        db.phoneDao().deleteForBuddy(ann);
        db.buddyDao().delete(stored);
        // The phone rows were deleted explicitly before the buddy, leaving the phone table empty
        // and Bob as the one remaining buddy.
        assertTrue(db.phoneDao().getAllPhones().isEmpty());
        assertEquals(1, db.buddyDao().getAllBuddies().size());
    }
}
