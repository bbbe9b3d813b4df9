package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.buddy.BuddyAvailability;
import com.lanvino.common.controller.buddy.BuddyAvailabilityKt;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.BuddyComparator;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.kotlin.ListUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Generic list data provider for Presence buddies.
 */
public class BuddyPickerProvider extends AbstractFilterableListDataProvider<Buddy> {
    private static String TAG = "BuddyPickerProvider";

    private BuddyAvailability mAvailability = BuddyAvailability.All;
    private final IBuddyCtrlEvents mBuddyCtrl;
    private final BuddyComparator mBuddyComparator;
    private List<String> mAlreadyPresentParticipantKeys = new ArrayList<>();
    private Buddy mFirstSelectedBuddy;
    private Optional<Class<? extends Buddy>> mBuddyClass =  Optional.missing(); //allows only specific Buddy to be retrieved.

    public BuddyPickerProvider(IBuddyCtrlEvents buddyCtrl, BuddyComparator buddyComparator) {
        mBuddyCtrl = buddyCtrl;
        mBuddyComparator = buddyComparator;
    }

    @Override
    @NonNull protected List<Buddy> provideFullDataSet() {
        // If the seed key is available, then the user already initiated a group chat (or picker
        // was opened from group chat context from within the active chat view). Otherwise
        // all buddies are offered.
        final boolean isGroupChat = getSeedParticipantKey() != null;

        // Checked before the group chat branch because a SIP seed, or an XMPP seed without group
        // chat support, also sets a seed key; such a picker offers only the seed buddy, or nothing
        // when its key resolves to no buddy.
        if (isGroupChatNotCapable()) {
            return soleBuddy(getSeedParticipantKey());
        } else if (isGroupChat) {
            return groupChatBuddies(mAvailability);
        }
        // else
        return allBuddies(mAvailability);
    }

    /**
     * A buddy passes only when every whitespace-separated query token is a prefix of at least one
     * of its lowercased first or last name tokens. Query "jo sm" matches "John Smith" but not
     * "John Brown".
     */
    @Override
    @NonNull protected List<Buddy> provideFilteredDataSet(@NonNull List<Buddy> allData, @NonNull String filter) {
        List<Buddy> filtered = new ArrayList<>();
        for (Buddy buddy : allData) {
            List<String> nameTokens = getNameTokens(buddy);
            boolean isHit = true;
            // Query tokens are rebuilt for every buddy. A filter with leading whitespace yields an
            // empty first token, which is a prefix of every name token and so matches anything.
            for (String queryToken : getQueryTokens(filter)) {
                boolean queryTokenHit = false;
                // Check if query token matches the prefix of any of the name tokens
                for (String nameToken : nameTokens) {
                    if (nameToken.startsWith(queryToken)) {
                        queryTokenHit = true;
                        break;
                    }
                }
                // If the query token was not a match, then the buddy is filtered out.
                if (!queryTokenHit) {
                    isHit = false;
                    break;
                }
            }

            if (isHit) {
                filtered.add(buddy);
            }
        }

        return filtered;
    }

    /**
     * Return list of buddies that can be added to a group chat.
     * If this is a second group chat (when one was already started before with given buddies),
     * then only eligible buddies will be displayed.
     * @param availability requested availability mode
     * @return buddies that can be added to the current chat session.
     */
    @NonNull
    private List<Buddy> groupChatBuddies(@NonNull final BuddyAvailability availability) {
        debug("Getting group chat buddies");
        final BuddyPickerProvider eligibleForGroupChatTest = this;
        // Only XMPP buddies are considered here, and the buddy class set through setBuddyClass is
        // not applied on this path.
        @NonNull List<XmppBuddy> buddies = ListUtils.filter(mBuddyCtrl.getXmppBuddies(),
                buddy -> BuddyAvailabilityKt.accept(availability, buddy));
        buddies = ListUtils.filter(buddies,
                buddy -> eligibleForGroupChatTest.isEligibleForGroupChat(buddy));

        Collections.sort(buddies, mBuddyComparator);

        // Widens the list from XmppBuddy to Buddy, since the generic list types do not convert
        // directly.
        return ListUtils.map(buddies, b -> b);
    }

    /**
     * Get all buddies matching requested criteria
     * @param availability - requested presence availability
     * @return all buddies of the requested class and availability, sorted.
     */
    @NonNull
    private List<Buddy> allBuddies(BuddyAvailability availability) {
        debug("Retrieving all buddies");
        final BuddyPickerProvider classTest = this;
        // Copied so the filtering and the in-place sort never touch the controller's list.
        List<Buddy> buddies = new ArrayList<>(mBuddyCtrl.getAllBuddies());
         buddies = ListUtils.filter(buddies,
                 buddy -> !classTest.mBuddyClass.getHasValue() || classTest.mBuddyClass.getValue()==buddy.getClass());
         buddies = ListUtils.filter(buddies,
                 buddy -> BuddyAvailabilityKt.accept(availability, buddy));

        Collections.sort(buddies, mBuddyComparator);
        return buddies;
    }

    /**
     * Only stores the value. The annotation marks that the caller must trigger refiltering for it
     * to take effect.
     */
    @IFilterableDataProvider.RefilteringNeeded
    public void setAvailabilityQuery(final BuddyAvailability availability) {
        mAvailability = availability;

    }

    public BuddyAvailability getAvailabilityQuery() {
        return mAvailability;
    }

    @NonNull
    private List<Buddy> soleBuddy(String identifier) {
        debug("Returning sole buddy for: " + identifier);
        final List<Buddy> buddies = new ArrayList<>(1);
        Buddy buddy = Controllers.get().buddy.getBuddyByNewKey(identifier);
        if (buddy != null) {
            buddies.add(buddy);
        }
        return buddies;
    }

    /**
     * Determines if given buddy can be added to the chat based on the buddy that was initially
     * selected for chat and is already a group chat member.
     *
     * Given buddy must belong to the same account as the seed participant
     * AND it cannot already be present as a chat participant.
     * @param buddy -buddy to test for eligibility.
     * @return true if given buddy is eligible as group chat participant.
     */
    private boolean isEligibleForGroupChat(@NonNull XmppBuddy buddy) {
        // Without a seed there is no account to compare against; debug builds crash, and release
        // builds accept the buddy.
        if (getSeedParticipantKey() == null) {
            CrashInDebug.with(TAG, "Do not call isEligibleForGroupChat() without a valid FilteringCriteria!");
            return true;
        }

        String seedAccount = BuddyKeyUtils.getAccountFromNewBuddyKey(getSeedParticipantKey());
        String buddyBaseAccount = BuddyKeyUtils.getAccountFromNewBuddyKey(BuddyKeyUtils.getNewBuddyKey(buddy));

        // TextUtils.equals treats two null accounts as equal, so buddies with unparseable keys all
        // count as matching.
        if (!TextUtils.equals(seedAccount, buddyBaseAccount)) {
            // Buddy from a different account cannot be added.
            debug(buddy.getImAddress() + " does not match the account specified: " + seedAccount);
            return false;
        }

        for (String alreadyPresentAddr : mAlreadyPresentParticipantKeys) {
            if (buddy.getUniqueIdentifier().equals(alreadyPresentAddr)) {
                // Buddy is already present in the existing group chat.
                return false;
            }
        }

        return true;
    }

    /**
     * The name can be multi-part, separated by space, as well as labeled with first/last names.
     * Split every name into its white-space separate tokens for comparison.
     * @param buddy The buddy to retrieve name tokens from.
     * @return Each individual word that can be considered as one part of the name.
     */
    @NonNull
    private List<String> getNameTokens(@NonNull Buddy buddy) {
        // Assumes non-null names. A name with leading whitespace gives an empty first token, which
        // matches any query token.
        String[] firstName = buddy.getFirstName().toLowerCase().split("\\s+");
        String[] lastName = buddy.getLastName().toLowerCase().split("\\s+");

        List<String> nameTokens = new ArrayList<>();
        nameTokens.addAll(Arrays.asList(firstName));
        nameTokens.addAll(Arrays.asList(lastName));

        return nameTokens;
    }


    @NonNull
    private List<String> getQueryTokens(@NonNull String filter) {
        String[] tokens = filter.toLowerCase().split("\\s+");
        return new ArrayList<>(Arrays.asList(tokens));
    }

    private void debug(String msg) {
        if (ClientConfig.get().isDebugMode()) {
            Log.d(BuddyPickerProvider.class.getSimpleName() + "-DEBUG", msg);
        }
    }

    public void setAlreadyPresentParticipantKeys(@NonNull List<String> alreadyPresentParticipantKeys) {
        // The list is kept by reference, not copied. Its first entry becomes the seed key, which
        // takes priority over the first selected buddy.
        mAlreadyPresentParticipantKeys = alreadyPresentParticipantKeys;
        refilter();
    }

    /**
     * @return true if group chat cannot be used between selected participants.
     */
    public boolean isGroupChatNotCapable() {
        final boolean isSeedBuddy = getSeedParticipantKey() != null;
        final boolean isCurrentBuddySip = isSeedBuddy && BuddyKeyUtils.getAccountTypeFromBuddyKey(getSeedParticipantKey()) == EAccountType.Sip;
        // Queried even for SIP seeds, but only used for XMPP ones.
        final boolean isCurrentBuddyXmppGroupChatCapable =
                getSeedParticipantKey() != null
                && Controllers.get().im.getChatApi().isGroupChatCapable(getSeedParticipantKey());
        final boolean isCurrentBuddyXmppNoMuc = isSeedBuddy
                && BuddyKeyUtils.getAccountTypeFromBuddyKey(getSeedParticipantKey()) == EAccountType.Xmpp
                && !isCurrentBuddyXmppGroupChatCapable;

        // Any other account type, or no seed at all, counts as capable.
        return isCurrentBuddySip || isCurrentBuddyXmppNoMuc;
    }

    public void setFirstSelectedBuddy(Buddy firstSelectedBuddy) {
        mFirstSelectedBuddy = firstSelectedBuddy;
        refilter();
    }

    /**
     * Set class of Buddy type to filter retrieved buddies by.
     */
    public void setBuddyClass( Optional<Class<? extends Buddy>> buddyClass) {
        // Unlike the other setters, this does not call refilter, so the new class applies only
        // when the full data set is next built.
        mBuddyClass = buddyClass;
    }

    @Nullable
    private String getSeedParticipantKey() {
        // The existing chat's first participant defines the seed. Otherwise the picked buddy is
        // used, and null means no group chat context.
        if (!mAlreadyPresentParticipantKeys.isEmpty()) {
            return mAlreadyPresentParticipantKeys.get(0);
        }
        if (mFirstSelectedBuddy != null) {
            return mFirstSelectedBuddy.getUniqueIdentifier();
        }
        return null;
    }
}
