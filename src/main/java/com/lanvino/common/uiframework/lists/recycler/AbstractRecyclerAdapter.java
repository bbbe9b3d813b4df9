package com.lanvino.common.uiframework.lists.recycler;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;

import java.lang.ref.WeakReference;

/**
 * A recycler adapter that reads its rows from an {@link ISimpleDataProvider} and inflates one
 * layout per view type (the type is the index into the layouts given).
 */
public abstract class AbstractRecyclerAdapter<DataType, VH extends AbstractRecyclerAdapter.AbstractViewHolder>
        extends RecyclerView.Adapter<VH> {

    public static class AbstractViewHolder extends RecyclerView.ViewHolder {
        public AbstractViewHolder(View itemView) {
            super(itemView);
        }
    }

    protected final WeakReference<Context> mContext;
    @Nullable
    protected ISimpleDataProvider<DataType> mDataProvider;
    @LayoutRes
    private final int[] mLayoutIds;
    @Nullable
    private OnRecyclerItemClickListener mOnItemClickListener;
    @Nullable
    private OnRecyclerItemLongClickListener mOnItemLongClickListener;

    public AbstractRecyclerAdapter(@NonNull RecyclerView recycler, @LayoutRes int layoutId) {
        this(recycler, null, layoutId);
    }

    public AbstractRecyclerAdapter(@NonNull RecyclerView recycler, @Nullable ISimpleDataProvider<DataType> dataProvider,
                                   @LayoutRes int... layoutIds) {
        mContext = new WeakReference<>(recycler.getContext());
        mDataProvider = dataProvider;
        mLayoutIds = layoutIds;
    }

    /**
     * Builds the holder for a freshly inflated row of the given view type.
     */
    protected abstract VH provideNewViewHolder(View view, int type);

    /**
     * Called once per new holder, for setup that does not depend on the row's data.
     */
    protected abstract void onNewViewHolderReady(VH holder, int type);

    /**
     * Binds the data at the position to the holder.
     */
    protected abstract void onUpdateNeeded(VH holder, int position);

    @Nullable
    public ISimpleDataProvider<DataType> getDataProvider() {
        return mDataProvider;
    }

    public void setDataProvider(@Nullable ISimpleDataProvider<DataType> dataProvider) {
        mDataProvider = dataProvider;
        notifyDataChanged();
    }

    public void setOnItemClickListener(@Nullable OnRecyclerItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(@Nullable OnRecyclerItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    public void notifyDataChanged(int position) {
        notifyItemChanged(position);
    }

    /**
     * -1: no row is selected. Selecting adapters say which row is.
     */
    public int getSelectedIndex() {
        return -1;
    }

    public void onItemClick(View view, int position) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(view, position);
        }
    }

    @Override
    public int getItemCount() {
        return mDataProvider == null ? 0 : mDataProvider.getItemsCount();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutIds[viewType], parent, false);
        final VH holder = provideNewViewHolder(view, viewType);
        // The position is read at click time, since rows move after updates; NO_POSITION means
        // the row is being removed, so the click is dropped.
        view.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                onItemClick(v, position);
            }
        });
        view.setOnLongClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION || mOnItemLongClickListener == null) {
                return false;
            }
            mOnItemLongClickListener.onItemLongClick(v, position);
            return true;
        });
        onNewViewHolderReady(holder, viewType);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        onUpdateNeeded(holder, position);
    }
}
