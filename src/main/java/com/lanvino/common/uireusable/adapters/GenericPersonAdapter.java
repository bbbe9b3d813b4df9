/*
 * Binds person list items into contact list rows and serves as the section indexer behind an
 * alphabet fast-scroller. onUpdateNeeded reads the search query from the filterable data provider,
 * shows the avatar or a checkmark depending on selection, orders and bolds the name fields by the
 * display-order and sort-order settings, then highlights the query in the names. Rows for query
 * items get a labelled match line through fillAdditionalQueryInfo and colorAdditionalInfo. Other
 * rows fetch a presence icon and status off the main thread, cancelling the holder's previous
 * fetch first. The highlight helpers share the inherited spannable buffer and color span, clearing
 * the buffer before each use.
 */
package com.lanvino.common.uireusable.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contacts.ContactNamesArrangement;
import com.lanvino.common.controller.contacts.ContactsSortBy;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.presence.IPresenceMatcher;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.glide.GlideApp;
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.datatypes.ICommunityIcon;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;
import com.lanvino.common.uireusable.datatypes.IQueryPersonItem;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.t9.ContactDataItem;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class GenericPersonAdapter extends AbstractContactAdapter<IPersonListItem> implements SectionIndexer {

    private static final String TAG = GenericPersonAdapter.class.getSimpleName();

    /**
     * Null until setPresenceMatcher is called; while null, rows get no presence lookup, so the
     * icon and the status note stay hidden.
     */
    private IPresenceMatcher iPresenceMatcher;

    public GenericPersonAdapter(RecyclerView pRecyclerView) {
        super(pRecyclerView, null);
    }

    @Override
    protected void onUpdateNeeded(final ContactViewHolder pHolder, int pPosition) {
        // Stays null when there is no filterable provider, which turns off name highlighting and
        // the query-info branch below.
        String queryText = null;
        IFilterableDataProvider dataProvider = getAdvancedDataProvider();
        if(dataProvider != null) {
            queryText = dataProvider.getSearchQuery();
        }
        final IPersonListItem person = getDataProvider().getItemAt(pPosition);
        String firstName = person.getFirstName();
        String lastName = person.getLastName();
        String displayName = person.getDisplayName();

        // In single mode a selected row is marked by the brand background and keeps its avatar. In
        // multi mode the Glide request on the photo view is cleared before the checkmark is set,
        // so a late avatar load cannot replace it.
        if(isSelected(pPosition)) {
            if (getSelectionMode() == SelectionMode.Single) {
                pHolder.getContent().setBackgroundColor(getBrandColor());
                setAvatarToItemPhoto(person, pHolder);
            }
            else {
                GlideApp.with(mContext.get()).clear(pHolder.itemPhoto);
                pHolder.itemPhoto.setImageBitmap(mCheckMark);
            }
        }
        else {
            // Holders are recycled, so the background is reset to white in case this holder last
            // showed a selected row.
            if (getSelectionMode() == SelectionMode.Single) {
                pHolder.getContent().setBackgroundColor(Color.WHITE);
            }
            setAvatarToItemPhoto(person, pHolder);
        }

        // Hidden up front; later steps show it again only when there is match info or a presence
        // status.
        pHolder.itemAdditionalNote.setVisibility(View.GONE);

        // Last-name-first order puts the last name in itemName1, e.g. first "Ann", last "Lee"
        // gives "Lee" then "Ann". The field holding the sort key is bolded. Without a last name,
        // the first name, or the display name when that is also empty, goes in itemName1 in normal
        // weight.
        if(ContactNamesArrangement.Companion.fromRawIntValue(Controllers.get().settings.getInt(ESetting.ContactDisplayOrder)) == ContactNamesArrangement.LastNameThenFirstName) {
            if (TextUtils.isEmpty(lastName)) {
                pHolder.itemName1.setText(TextUtils.isEmpty(firstName) ? displayName : firstName);
                pHolder.itemName2.setText("");
                pHolder.itemName1.setTypeface(Typeface.create(pHolder.itemName1.getTypeface(), Typeface.NORMAL));
            } else {
                 pHolder.itemName1.setText(lastName);
                 pHolder.itemName2.setText(firstName);
                if (ContactsSortBy.Companion.fromRawIntValue(Controllers.get().settings.getInt(ESetting.ContactSortOrder)) == ContactsSortBy.FirstName) {
                    pHolder.itemName2.setTypeface(pHolder.itemName2.getTypeface(), Typeface.BOLD);
                } else {
                    pHolder.itemName1.setTypeface(pHolder.itemName1.getTypeface(), Typeface.BOLD);
                }
            }
        } else {
            // First-name-first order drops empty parts so a lone name always lands in itemName1,
            // and falls back to the display name when both parts are empty; names are trimmed in
            // this branch only.
            if (TextUtils.isEmpty(lastName) && TextUtils.isEmpty(firstName)) {
                pHolder.itemName1.setText(displayName);
                pHolder.itemName2.setText("");
            } else if (TextUtils.isEmpty(firstName)) {
                pHolder.itemName1.setText(lastName.trim());
                pHolder.itemName2.setText("");
            } else if (TextUtils.isEmpty(lastName)) {
                pHolder.itemName1.setText(firstName.trim());
                pHolder.itemName2.setText("");
            } else {
                pHolder.itemName1.setText(firstName.trim());
                pHolder.itemName2.setText(lastName.trim());
            }

            // Sorting by first name bolds itemName1, but resets it to normal when there is no last
            // name, since itemName1 then holds the only name or the display name; otherwise the
            // last name in itemName2 is bolded.
            if (ContactsSortBy.Companion.fromRawIntValue(Controllers.get().settings.getInt(ESetting.ContactSortOrder)) == ContactsSortBy.FirstName) {
                pHolder.itemName1.setTypeface(pHolder.itemName1.getTypeface(), Typeface.BOLD);
                if (TextUtils.isEmpty(lastName)) {
                    pHolder.itemName1.setTypeface(Typeface.create(pHolder.itemName1.getTypeface(), Typeface.NORMAL));
                }

            } else {
                pHolder.itemName2.setTypeface(pHolder.itemName2.getTypeface(), Typeface.BOLD);
            }
        }

        // Runs after the texts are set, because the highlighter reads the text back from the two
        // views.
        if (!TextUtils.isEmpty(queryText)) {
            colorContactNameForQuery(queryText, pHolder.itemName1, pHolder.itemName2);
        }
        // Any pending presence fetch is disposed so its result cannot overwrite the match line on
        // this recycled holder.
        if (person instanceof IQueryPersonItem && !TextUtils.isEmpty(queryText)) {
            if (pHolder.presenceIconDisposable != null)
                pHolder.presenceIconDisposable.dispose();
            fillAdditionalQueryInfo(queryText, pHolder, person);
        }
        else {
            // In case nothing matches
            pHolder.itemName1.setGravity(Gravity.CENTER);
            pHolder.itemName2.setGravity(Gravity.CENTER);
            pHolder.itemAdditionalNote.setVisibility(View.GONE);
            pHolder.itemAdditionalIcon.setVisibility(View.GONE);
            // Cancels the fetch from this holder's earlier binding before a new one is stored, so
            // stale icons and statuses never arrive here.
            if (pHolder.presenceIconDisposable != null)
                pHolder.presenceIconDisposable.dispose();
            if (getPresenceMatcher() != null) {
                // The lookup runs on the computation scheduler and is applied on the main thread.
                // The disposable is kept on the holder so the next binding can cancel it, and
                // errors go to CrashInDebug.
                pHolder.presenceIconDisposable = Single
                        .fromCallable(() -> getPresenceMatcher().getPresenceResources(person.getUniqueIdentifier()))
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(presenceValues -> {
                                    // The matcher's pair carries the icon first and the status
                                    // text second; a null icon hides the icon view.
                                    Drawable drawable = presenceValues.first;
                                    String buddyStatus = presenceValues.second;
                                    if(drawable == null) {
                                        pHolder.itemAdditionalIcon.setVisibility(View.GONE);
                                    }
                                    else {
                                        pHolder.itemAdditionalIcon.setVisibility(View.VISIBLE);
                                        // Fades from transparent to the new icon over 200 ms. The
                                        // old icon is moved to the background first, so it stays
                                        // visible under the fade instead of blinking out.
                                        TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {
                                                new ColorDrawable(pHolder.itemAdditionalIcon.getContext().getResources().getColor(android.R.color.transparent)), drawable});
                                        pHolder.itemAdditionalIcon.setBackground(pHolder.itemAdditionalIcon.getDrawable());
                                        pHolder.itemAdditionalIcon.setImageDrawable(transitionDrawable);
                                        transitionDrawable.startTransition(200);
                                    }
                                    // A status moves both names to bottom gravity to make room for
                                    // the note line; without one the names stay centered and the
                                    // note stays hidden.
                                    if(!TextUtils.isEmpty(buddyStatus)) {
                                        pHolder.itemAdditionalNote.setText(buddyStatus);
                                        pHolder.itemName1.setGravity(Gravity.BOTTOM);
                                        pHolder.itemName2.setGravity(Gravity.BOTTOM);
                                        pHolder.itemAdditionalNote.setVisibility(View.VISIBLE);
                                    }
                                },
                                throwable -> CrashInDebug.with(TAG, throwable));
            }
        }

        // INVISIBLE rather than GONE keeps the icon's space so names line up across rows; items
        // that are not ICommunityIcon leave the view as it was.
        if(person instanceof ICommunityIcon) {
            if (((Buddy)person).hasCommunityIcon()) {
                pHolder.itemCommunityIcon.setVisibility(View.VISIBLE);
            }
            else {
                pHolder.itemCommunityIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void fillAdditionalQueryInfo(@NonNull final String pQueryText, final ContactViewHolder pHolder, final IPersonListItem pBuddy) {
        // Empty query data gives index 0 so the label alone can still show. Otherwise this is the
        // case-insensitive position of the query, e.g. "123" in "555-1234" gives 4; -1 means no
        // match, and the note stays hidden.
        final int queryDataIndex = ((ContactDataItem) pBuddy).getQueryData().isEmpty()
                ? 0
                : ((ContactDataItem) pBuddy).getQueryData().toLowerCase().indexOf(pQueryText.toLowerCase());
        if (queryDataIndex >= 0) {
            final String queryDataName = ((ContactDataItem) pBuddy).getQueryDataType();
            // A match line is only built when the data has a non-empty type name to use as its
            // label.
            if (!queryDataName.isEmpty()) {
                colorAdditionalInfo(pQueryText, pHolder, pBuddy, queryDataIndex, queryDataName);
            }
        }
    }

    private void colorAdditionalInfo(final String pQueryText, final ContactViewHolder pHolder, final IPersonListItem pBuddy, final int pQueryDataIndex, final String pQueryDataName) {
        final String label = pQueryDataName+": ";
        mSpannableStringBuilderBuffer.clear();
        mSpannableStringBuilderBuffer.append(label);
        mSpannableStringBuilderBuffer.append(((ContactDataItem)pBuddy).getQueryData());
        // The match offset is shifted past the label, e.g. label "Phone: " (7 chars) and index 4
        // give a span of 11 to 14 for "123". The bounds check skips the span when it would run
        // past the end, as with empty query data and a non-empty query.
        final int startColorIndex = pQueryDataIndex+label.length();
        if(startColorIndex >= 0 && mSpannableStringBuilderBuffer.length() >= startColorIndex + pQueryText.length()) {
            mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, startColorIndex, startColorIndex + pQueryText.length(), 0);
        }
        pHolder.itemAdditionalNote.setText(mSpannableStringBuilderBuffer);
        pHolder.itemAdditionalNote.setVisibility(View.VISIBLE);
    }

    private void colorContactNameForQuery(final String pQueryName, TextView pItemName1, TextView pItemName2) {
        String query;
        // The query is split at the first space: the part before must be a prefix of itemName1 and
        // the rest is tried on itemName2. E.g. "jo sm" against "John" and "Smith" highlights "Jo"
        // and "Sm". If "jo" misses "John", itemName2 is tried with the whole "jo sm".
        int spaceIndex = pQueryName.indexOf(" ");
        if(spaceIndex >= 0) {
           query = pQueryName.substring(0, spaceIndex);
        } else {
            query = pQueryName;
        }
        // Without a space the remainder is the whole query, so a single word can match either
        // field.
        String query2 = spaceIndex >= 0 ? pQueryName.substring(query.length()+1) : pQueryName;
        // the second name is matched against the whole query unless the first part matched the first name
        String remainingQuery = pQueryName;

        // A query that starts with a space has an empty first part; itemName1 is skipped and the
        // remainder goes straight to itemName2.
        if(!query.isEmpty()) {
            String name = pItemName1.getText().toString();

            int startIndex = name.toLowerCase().indexOf(query.toLowerCase());
            if(startIndex == 0) {
                mSpannableStringBuilderBuffer.clear();
                mSpannableStringBuilderBuffer.append(name);
                mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, startIndex, startIndex + query.length(), 0);
                pItemName1.setText(mSpannableStringBuilderBuffer);
                remainingQuery = query2;
            }
        } else {
            remainingQuery = query2;
        }
        if(!remainingQuery.isEmpty()) {
            String name = pItemName2.getText().toString();
            int startIndex = name.toLowerCase().indexOf(remainingQuery.toLowerCase());
            // itemName2 matches at its start or at a word start after a space, e.g. "dy" in "van
            // Dyk" at index 4, but not in the middle of a word.
            if (startIndex == 0 || (startIndex > 0 && name.charAt(startIndex - 1) == ' ')) {
                mSpannableStringBuilderBuffer.clear();
                mSpannableStringBuilderBuffer.append(name);
                mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, startIndex, startIndex + remainingQuery.length(), 0);
                pItemName2.setText(mSpannableStringBuilderBuffer);
            }
        }
    }

    /**
     * Avatars with a URI bypass Glide's memory and disk caches, so each binding loads from the URI
     * again. Others load the item's preloaded bitmap with default caching; both show
     * default_avatar while loading.
     */
    private void setAvatarToItemPhoto(final IPersonListItem pPerson, final ContactViewHolder pHolder) {
        if(pPerson.getAvatarUri() != null) {
            GlideApp.with(mContext.get())
                    .load(pPerson.getAvatarUri())
                    .placeholder(R.drawable.default_avatar)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(pHolder.itemPhoto);
        }
        else {
            GlideApp.with(mContext.get())
                    .load(pPerson.getPreloadedBitmap(mContext.get()))
                    .placeholder(R.drawable.default_avatar)
                    .into(pHolder.itemPhoto);
        }
    }

    private IPresenceMatcher getPresenceMatcher() {
        return iPresenceMatcher;
    }

    /**
     * Returns the matcher it was given; rows bound after this call use it.
     */
    public IPresenceMatcher setPresenceMatcher(IPresenceMatcher pPresenceMatcher) {
        iPresenceMatcher = pPresenceMatcher;
        return pPresenceMatcher;
    }

    @Override
    @SuppressLint("RxLeakedSubscription")
    public Object[] getSections() {
        // Returns null when there is no provider or no alphabet; the cast requires the provider to
        // implement IContactActionDataProvider.
        if(getDataProvider() == null || ((IContactActionDataProvider)getDataProvider()).getAlphabetStrings() == null) {
            return null;
        }
        // The fetch runs on the io scheduler, but blockingSingle makes the calling thread wait for
        // the result.
        return Observable.fromCallable(() -> ((IContactActionDataProvider)getDataProvider()).getAlphabetStrings())
                .subscribeOn(Schedulers.io()).blockingSingle();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if(getDataProvider() == null || ((IContactActionDataProvider)getDataProvider()).getAlphabetPositions() == null)
            return 0;
        // sectionIndex is used directly as an index into the provider's list of positions; 0 is
        // returned when there is no such list.
        return ((IContactActionDataProvider<?>)getDataProvider()).getAlphabetPositions().get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports section 0.
        return 0;
    }
}
