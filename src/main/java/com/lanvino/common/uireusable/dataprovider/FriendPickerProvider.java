/*
 * Supplies the friend list from the Genband contact module to a picker, narrowed by availability
 * and by a name search. provideFullDataSet reads the stored availability mode to fetch either all
 * friends or only online ones. provideFilteredDataSet then keeps the friends whose first or last
 * name words match every word typed in the query. The availability setter only changes the stored
 * mode, so the new mode applies the next time the full data set is built.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.buddy.BuddyAvailability;
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject;
import com.lanvino.common.modules.BriaGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FriendPickerProvider extends AbstractFilterableListDataProvider<GenbandFriendDataObject> {
    private BuddyAvailability mAvailability = BuddyAvailability.All;
    @Override
    protected @NonNull List<GenbandFriendDataObject> provideFullDataSet() {
        // Any mode other than All, not only Online, falls through to the online list.
        if (mAvailability == BuddyAvailability.All) {
            return showAllFriends();
        }
        return showOnlineFriends();
    }

    @Override
    protected @NonNull
    List<GenbandFriendDataObject> provideFilteredDataSet(@NonNull List<GenbandFriendDataObject> allData, @NonNull String filter) {
        List<GenbandFriendDataObject> filtered = new ArrayList<>();
        for (GenbandFriendDataObject friend : allData) {
            List<String> nameTokens = getNameTokens(friend);
            boolean isHit = true;
            // Every query token must be a prefix of some name token. For example, the filter "jo
            // sm" keeps "John Smith" ("jo" matches "john", "sm" matches "smith") but drops "John
            // Brown". A filter with a leading space splits into an empty first token, which is a
            // prefix of any name.
            for (String queryToken : getQueryTokens(filter)) {
                boolean queryTokenHit = false;
                // Check if query token matches the prefix of any of the name tokens
                for (String nameToken : nameTokens) {
                    if (nameToken.startsWith(queryToken)) {
                        queryTokenHit = true;
                        break;
                    }
                }
                // If the query token was not a match, then the friend is filtered out.
                if (!queryTokenHit) {
                    isHit = false;
                    break;
                }
            }

            if (isHit) {
                filtered.add(friend);
            }
        }
        return filtered;
    }

    @NonNull
    private List<String> getNameTokens(@NonNull GenbandFriendDataObject friend) {
        // Both names and the query are lowercased, so matching ignores case. Multi-word names
        // split into separate tokens.
        String[] firstName = friend.getFirstName().toLowerCase().split("\\s+");
        String[] lastName = friend.getLastName().toLowerCase().split("\\s+");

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

    @IFilterableDataProvider.RefilteringNeeded
    public void setAvailabilityQuery(final BuddyAvailability availability) {
        // Only stores the mode. Nothing is reloaded here.
        mAvailability = availability;

    }

    private List<GenbandFriendDataObject> showAllFriends() {
        // A missing module yields an empty list rather than null, which keeps the @NonNull result
        // of provideFullDataSet.
        if (BriaGraph.INSTANCE.getGenbandContactModule() == null) {
            return new ArrayList<>();
        }
        return BriaGraph.INSTANCE.getGenbandContactModule().getFriendList();
    }

    private List<GenbandFriendDataObject> showOnlineFriends() {
        if (BriaGraph.INSTANCE.getGenbandContactModule() == null) {
            return new ArrayList<>();
        }
        return BriaGraph.INSTANCE.getGenbandContactModule().getFriendList(BuddyAvailability.Online);
    }
}
