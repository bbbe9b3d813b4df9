/*
 * Adds single and multiple item selection to AbstractRecyclerAdapter, tracked as a list of
 * (identifier, optional index) entries. The identifier is authoritative and the index is a cache,
 * rebuilt by searching the data each time the whole list is notified. Clicks go through
 * selectByIndex and reach the base click handling only when the selection is accepted. The
 * selections, mode and limit can be saved to and restored from a Bundle. It also builds check-mark
 * bitmaps in brand colors.
 */
package com.lanvino.common.uiframework.lists.recycler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.kotlin.ListUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A class providing more complex adapter for {@link RecyclerView.Adapter} including features like:
 * <ul>
 *     <li>Multi item selection</li>
 *     <li>Single item selection</li>
 *     <li>Saving and restoring adapter state</li>
 * </ul>
 *
 * @param <DataType>    - A type implementing {@link IdentifiableDataItem} and holding the data for an item.
 * @param <VH>          - A derivative of {@link AbstractRecyclerAdapter.AbstractViewHolder} for the items in this adapter.
 */
public abstract class AbstractMultiSelectRecyclerAdapter<
        DataType extends IdentifiableDataItem,
        VH extends AbstractRecyclerAdapter.AbstractViewHolder
        > extends AbstractRecyclerAdapter<DataType, VH> {

    private static final String TAG = "AbstractMultiSelectRecyclerAdapter";

    /**
     * Bundle keys shared by saveState and restoreState. Renaming one breaks restoring state saved
     * earlier.
     */
    private static final String SELECTED_STATE_INDEXES = "adapter_selected_state_indexes";
    private static final String SELECTED_STATE_IDS = "adapter_selected_state_ids";
    private static final String SELECTION_MODE = "adapter_selection_mode_";
    private static final String MAXIMUM_NUMBER_OF_SELECTIONS = "adapter_max_number";

    /**
     * Read once per adapter from settings. Later setting changes are not picked up.
     */
    private int mBrandColor = Coloring.decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));

    /**
     * Sentinel for "no limit". setMaximumNumberOfSelections maps any value of zero or less to it.
     */
    private static final int UNLIMITED_NUMBER_OF_SELECTIONS = -1;

    private int mSelectionsMaximum = UNLIMITED_NUMBER_OF_SELECTIONS;

    private SelectionMode mSelectionMode = SelectionMode.None;

    /**
     * Kept in selection order. In Single mode selectByIndex leaves at most one entry, but
     * setSelectedIds and restoreState can add more.
     */
    private List<RecyclerSelectedItem> mSelectedIds = new ArrayList<>();

    /**
     * The default text is fetched from the superclass context while the instance is being
     * constructed.
     */
    private String mMaximumReachedMessage = mContext.get().getString(R.string.tMaxGCParticipantsReached);

    public AbstractMultiSelectRecyclerAdapter(RecyclerView aRecycler, int aHolderId) {
        this(aRecycler, null, aHolderId);
    }

    public AbstractMultiSelectRecyclerAdapter(
        RecyclerView aRecycler,
        ISimpleDataProvider<DataType> aDataProvider,
        int... aHolderIds) {

        super(aRecycler, aDataProvider, aHolderIds);
    }

    /**
     * selectByIndex returns false only when the multi-select limit is hit. For example, with a
     * limit of 3 and three items selected, clicking a fourth shows the toast and the base click
     * handling is skipped.
     */
    @Override
    public final void onItemClick(View view, int position) {
        if (selectByIndex(position)) {
            super.onItemClick(view, position);
        }
    }

    // ================================================
    // Selection mode API
    // ================================================

    public void setSelectionMode(SelectionMode aNewMode) {
        // Runs before the field changes because it compares against the old mode.
        deselectAllUponExitingSelectableMode(aNewMode);
        mSelectionMode = aNewMode;
    }

    public SelectionMode getSelectionMode() {
        return mSelectionMode;
    }

    public boolean isSelectable() {
        return mSelectionMode == SelectionMode.Multi || mSelectionMode == SelectionMode.Single;
    }

    // ================================================
    // Item select/deselect API
    // ================================================

    public boolean isSelected(int anIndex) {
        if (getDataProvider() == null) {
            LogUtils.debug(this, "The data provider is null. Cannot read whether item is selected.");
            return false;
        }

        int totalNumber = getItemCount();
        if (anIndex < 0 || anIndex >= totalNumber) {
            LogUtils.debug(this, "The index [" + anIndex + "] is out of bounds [0, " + (totalNumber - 1) + "]. Cannot read whether item is selected.");
            return false;
        }

        if (!isSelectable()) {
            return false;
        }

        // A match needs a cached index equal to anIndex. Entries whose index is missing never
        // count here until the indices are refreshed.
        RecyclerSelectedItem selected = ListUtils.firstOrNull(mSelectedIds,
            aIndex -> aIndex.getIndex().getHasValue()
                    && aIndex.getIndex().getValue() == anIndex);

        if (selected == null) {
            return false;
        }

        // Also checks that the item now at this index still carries the stored identifier, so a
        // stale cached index after the data shifts reads as unselected.
        return TextUtils.equals(getDataProvider().getItemAt(anIndex).getUniqueIdentifier(), selected.getIdentifier());
    }

    /**
     * Returns true for every no-op case, such as no provider, a non-selectable mode or a bad
     * index, so a click still proceeds.
     */
    public boolean selectByIndex(int anIndex) {
        if (getDataProvider() == null || !isSelectable()) {
            LogUtils.debug(this, "The data provider is null. Cannot mark item as selected.");
            return true;
        }

        int totalNumber = getItemCount();
        if (anIndex < 0 || anIndex >= totalNumber) {
            LogUtils.debug(this, "The index [" + anIndex + "] is out of bounds [0, " + (totalNumber - 1) + "]. Cannot mark item as selected.");
            return true;
        }

        String identifier = getDataProvider().getItemAt(anIndex).getUniqueIdentifier();

        // Single mode never toggles off. Clicking the selected row again changes nothing.
        if (mSelectionMode == SelectionMode.Single) {
            if (isSelected(anIndex)) {
                return true;
            }

            // Uses per-row notification so the previously selected row is redrawn as unselected.
            deselectAll(true);
            mSelectedIds.add(new RecyclerSelectedItem(identifier, Optional.strict(anIndex)));

        } else {
            // Multi mode toggles, and deselecting is never blocked by the limit.
            if (isSelected(anIndex)) {
                deselectByIndex(anIndex);
                return true;
            }

            if (maximumReached()) {
                return false;
            }

            mSelectedIds.add(new RecyclerSelectedItem(identifier, Optional.strict(anIndex)));
        }

        // Only the clicked row is redrawn. In Single mode the old row was already notified by
        // deselectAll.
        notifyDataChanged(anIndex);

        return true;
    }

    public void selectById(String identifier) {
        // An unknown id gives -1, which selectByIndex rejects as out of bounds, so nothing
        // happens.
        selectByIndex(getItemIndex(identifier));
    }

    public void deselectByIndex(int anIndex) {
        // Removes only an entry whose cached index and identifier both match the current data.
        if (isSelected(anIndex)) {
            RecyclerSelectedItem selected = ListUtils.firstOrNull(mSelectedIds,
                integer -> integer.getIndex().getHasValue()
                        && integer.getIndex().getValue() == anIndex);
            if (selected != null) {
                mSelectedIds.remove(selected);
                notifyDataChanged(anIndex);
            }
        }
    }

    /**
     * Works by identifier alone, so it also removes entries whose index is unknown. Only the first
     * matching entry is removed, and a row is redrawn only if its index is known.
     */
    public void deselectById(String identifier) {
        RecyclerSelectedItem selected = ListUtils.firstOrNull(mSelectedIds,
            id -> TextUtils.equals(identifier, id.getIdentifier()));
        if (selected != null) {
            mSelectedIds.remove(selected);
            if (selected.getIndex().getHasValue())
                notifyDataChanged(selected.getIndex().getValue());
        }
    }

    // ================================================
    // Adapter's update API
    // ================================================

    @Override
    public void notifyDataChanged() {
        // Indices are re-derived before the base notification so that rebinding rows sees the
        // current positions.
        updateIndicesOfSelectedIds();
        super.notifyDataChanged();
    }

    public void setMaximumNumberOfSelections(int aMax) {
        // For example, 0 or -5 becomes unlimited and 3 stays 3. An existing selection larger than
        // the new limit is not trimmed.
        mSelectionsMaximum = aMax <= 0 ? UNLIMITED_NUMBER_OF_SELECTIONS : aMax;
    }

    public List<String> getSelectedIds() {
        return ListUtils.map(mSelectedIds, RecyclerSelectedItem::getIdentifier);
    }

    @Override
    public int getSelectedIndex() {
        // Returns -1 outside Single mode, with nothing selected, or when the selected id is not
        // currently in the data.
        if (mSelectionMode == SelectionMode.Single && mSelectedIds.size() != 0) {
            if(mSelectedIds.size() > 1) {
                CrashInDebug.with(TAG, "More than one item is selected in single select mode!");
            }

            Optional<Integer> selected = mSelectedIds.get(0).getIndex();
            if (!selected.getHasValue()) {
                return -1;
            }

            return selected.getValue();
        } else {
            return -1;
        }
    }

    /**
     * Appends with unknown indices and does not clear or deduplicate earlier entries. No rows are
     * redrawn, and indices are filled in on the next full notifyDataChanged.
     */
    public void setSelectedIds(String[] aIds) {
        if (aIds == null) {
            return;
        }

        for (int i=0; i<aIds.length; i++) {
            mSelectedIds.add(new RecyclerSelectedItem(aIds[i], Optional.missing()));
        }
    }

    public void clearSelections() {
        // Clears and then notifies the whole list rather than row by row.
        deselectAll(false);
    }

    // ================================================
    // Save/restore selections state API
    // ================================================

    @NonNull
    public Bundle saveState() {
        // The selections go into two parallel lists. A missing index is written as -1.
        Bundle aOutState = new Bundle();

        ArrayList<Integer> indices = new ArrayList<>(mSelectedIds.size());
        ArrayList<String> ids = new ArrayList<>(mSelectedIds.size());

        for(int i=0; i<mSelectedIds.size(); i++) {
            RecyclerSelectedItem selected = mSelectedIds.get(i);
            indices.add(selected.getIndex().getHasValue() ? selected.getIndex().getValue() : -1);
            ids.add(selected.getIdentifier());
        }

        aOutState.putIntegerArrayList(SELECTED_STATE_INDEXES, indices);
        aOutState.putStringArrayList(SELECTED_STATE_IDS, ids);
        aOutState.putSerializable(SELECTION_MODE, mSelectionMode);
        aOutState.putInt(MAXIMUM_NUMBER_OF_SELECTIONS, mSelectionsMaximum);

        return aOutState;
    }

    public void restoreState(@NonNull Bundle aInState) {
        // Null when the bundle lacks the key, which falls back to None.
        mSelectionMode = (SelectionMode) aInState.getSerializable(SELECTION_MODE);

        if (mSelectionMode == null) {
            mSelectionMode = SelectionMode.None;
        }

        mSelectionsMaximum = aInState.getInt(MAXIMUM_NUMBER_OF_SELECTIONS, UNLIMITED_NUMBER_OF_SELECTIONS);
        ArrayList<Integer> indices = aInState.getIntegerArrayList(SELECTED_STATE_INDEXES);
        ArrayList<String> ids = aInState.getStringArrayList(SELECTED_STATE_IDS);

        mSelectedIds.clear();

        int count = 0;
        // If either list is absent or their lengths differ, the selection restores as empty.
        if (indices != null && ids != null && indices.size() == ids.size()) {
            count = indices.size();
        }

        for (int i=0; i<count; i++) {
            // -1 turns back into a missing index.
            mSelectedIds.add(new RecyclerSelectedItem(ids.get(i), indices.get(i) >= 0 ? Optional.strict(indices.get(i)) : Optional.<Integer>missing()));
        }

        // The full notify re-derives every index from its identifier, so saved indices are
        // corrected against the current data.
        notifyDataChanged();
    }

    /**
     * If the context is gone, the previous message stays.
     */
    public void setMaximumReachedMessage(@StringRes int resId) {
        Context context = mContext.get();
        if (context != null) {
            mMaximumReachedMessage = context.getString(resId);
        }
    }

    protected int getBrandColor() {
        return mBrandColor;
    }

    protected Bitmap createCheckMark(int aSize) {
        return createCheckMark(aSize, aSize);
    }

    /**
     * Uses the tint color, read fresh on every call, rather than the cached brand default.
     */
    protected Bitmap createCheckMark(int width, int height) {
        int color = Coloring.decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandTint));
        Drawable checkMark = AppCompatResources.getDrawable(mContext.get(), R.drawable.ic_checkmark);
        Drawable colored = BriaGraph.INSTANCE.getColoring().colorDrawable(checkMark, color);
        return AndroidUtils.drawableToBitmap(colored, width, height);
    }

    // ================================================
    // Private API
    // ================================================

    private void deselectAllUponExitingSelectableMode(SelectionMode aNewMode) {
        // Only a move from another mode into None clears the selection. Switching between Single
        // and Multi keeps it.
        if (aNewMode != mSelectionMode && aNewMode == SelectionMode.None) {
            deselectAll(false);
        }
    }

    /**
     * With notification, the entries are copied before clearing so each formerly selected row can
     * be redrawn on its own. Rows with unknown indices are skipped. Without it, one full notify
     * redraws everything.
     */
    private void deselectAll(boolean aMustNotifyItems) {
        if (aMustNotifyItems) {
            List<RecyclerSelectedItem> copy = ListUtils.copy(mSelectedIds);
            mSelectedIds.clear();
            for (int i=0; i<copy.size(); i++) {
                Optional<Integer> index = copy.get(i).getIndex();
                if (index.getHasValue()) {
                    notifyDataChanged(index.getValue());
                }
            }

        } else {
            mSelectedIds.clear();
            notifyDataChanged();
        }
    }

    /**
     * Linear scan, so refreshing indices costs selected count times item count comparisons. Null
     * items are skipped, and -1 means the id is not present.
     */
    private int getItemIndex(String identifier) {
        int total = getItemCount();
        for (int i=0; i<total; i++) {
            DataType data = mDataProvider.getItemAt(i);
            if (data != null && data.getUniqueIdentifier().equals(identifier)) {
                return i;
            }
        }

        return -1;
    }

    private boolean maximumReached() {
        // A list that is at or over the limit (for example after setSelectedIds) is treated as
        // full. With no limit (-1), this never matches.
        if (mSelectionsMaximum == UNLIMITED_NUMBER_OF_SELECTIONS || mSelectedIds.size() < mSelectionsMaximum) {
            return false;
        }

        // The limit holds even without a context. Only the toast is skipped.
        Context context = mContext.get();
        if (context == null) {
            return true;
        }

        Toast.makeText(context, mMaximumReachedMessage, Toast.LENGTH_SHORT).show();

        return true;
    }

    /**
     * Rebuilds the list in its original order. Ids no longer in the data keep a missing index, so
     * they still appear in getSelectedIds and become selected again if their item returns.
     */
    private void updateIndicesOfSelectedIds() {
        List<RecyclerSelectedItem> copy = ListUtils.copy(mSelectedIds);
        mSelectedIds.clear();

        for (int i = 0; i<copy.size(); i++) {
            String selectedId = copy.get(i).getIdentifier();
            int index = getItemIndex(selectedId);
            if (index != -1) {
                mSelectedIds.add(new RecyclerSelectedItem(selectedId, Optional.strict(index)));
            } else {
                mSelectedIds.add(new RecyclerSelectedItem(selectedId, Optional.missing()));
            }
        }
    }

    /**
     * None disables selection, so isSelected always returns false and clicks pass straight
     * through.
     */
    public enum SelectionMode {
        None,
        Single,
        Multi
    }

}
