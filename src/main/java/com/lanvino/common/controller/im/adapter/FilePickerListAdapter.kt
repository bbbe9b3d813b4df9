/*
 * Shows the file picker's items in a RecyclerView and relays taps to a listener. On construction
 * it subscribes to the data provider's source on the main thread and then asks the provider to
 * reload. Each emitted list replaces fileList, is reported to dataProviderEvents and redraws every
 * row. Selection state stays in the provider: binding asks it whether an item is selected, and
 * toggling goes through it before the row is redrawn.
 */
package com.lanvino.common.controller.im.adapter

import android.content.Context
import android.graphics.PorterDuff
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.lanvino.common.R
import com.lanvino.common.controller.im.dataprovider.FilePickerData
import com.lanvino.common.controller.im.dataprovider.FilePickerDataProvider
import com.lanvino.common.controller.im.filetransfer.FileTransferUtils
import com.lanvino.common.uiframework.lists.recycler.IOnRecyclerViewItemEventsListener
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class FilePickerListAdapter(val dataProvider: FilePickerDataProvider,
                            val options: RequestOptions,
                            val glide: RequestManager,
                            val eventsListener: IOnRecyclerViewItemEventsListener?,
                            val dataProviderEvents: IDataProviderEvents,
                            val context: Context) : RecyclerView.Adapter<FilePickerListAdapter.ViewHolder>() {
    /**
     * Replaced wholesale on each emission, and read by position in binding and toggling.
     */
    var fileList: MutableList<FilePickerData> = mutableListOf()
    private val mDisposable = CompositeDisposable()

    init {
        subscribeOnProvide()
    }

    val selectedCount: Int
        get() = dataProvider.selectedCount

    private fun subscribeOnProvide() {
        // Drops any earlier subscription before adding the new one, so only one observer stays
        // registered.
        mDisposable.clear()
        dataProvider.source
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<List<FilePickerData>> {
                    override fun onSubscribe(d: Disposable) {
                        mDisposable.add(d)
                    }

                    override fun onNext(t: List<FilePickerData>) {
                        // Copies the emitted list, so the adapter's list is not the same object as
                        // the provider's.
                        fileList = t.toMutableList()
                        dataProviderEvents.onListLoaded(t.size)
                        notifyDataSetChanged()
                    }

                    override fun onError(e: Throwable) {

                    }

                    override fun onComplete() {
                    }

                })
        // Reload runs only after the observer is attached, so it is in place when the provider
        // emits.
        dataProvider.reload()
    }

    class ViewHolder(itemView: View, val context : Context) : RecyclerView.ViewHolder(itemView) {
        val bigMargin : Int = context.resources.getDimensionPixelSize(R.dimen.spacing_small)
        val smallMargin : Int = context.resources.getDimensionPixelSize(R.dimen.spacing_nano)
        /**
         * The !! throws when the inflated layout lacks one of these ids.
         */
        val image = itemView.findViewById<ImageView>(R.id.file_picker_item_image)!!
        val selected = itemView.findViewById<FrameLayout>(R.id.file_picker_item_selected_container)!!
        val name = itemView.findViewById<TextView>(R.id.file_picker_item_name)!!
        val size = itemView.findViewById<TextView>(R.id.file_picker_item_size)!!
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = fileList[position]

        holder.selected.visibility = if(dataProvider.isSelected(data)) View.VISIBLE else View.GONE
        holder.name.text = data.name

        // Type 3 shows a file icon with its readable size, and type 2 a folder icon with a
        // pluralised child count, for example childrenCount 1 picks the singular string.
        if (data.type == 3) {
            holder.image.setColorFilter(holder.context.resources.getColor(R.color.primary_light), PorterDuff.Mode.SRC_ATOP)
            holder.size.text = FileTransferUtils.readableFileSize(data.size)
            holder.image.setImageResource(R.drawable.ic_file_24dp)
        } else if (data.type == 2) {
            holder.image.setColorFilter(holder.context.resources.getColor(R.color.primary_accent), PorterDuff.Mode.SRC_ATOP)
            holder.size.text = holder.context.resources.getQuantityString(R.plurals.items, data.childrenCount, data.childrenCount)
            holder.image.setImageResource(R.drawable.ic_folder_black_24dp)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.file_picker_item, parent, false)
        // The holder uses the adapter's context for resources, while inflation uses the parent's.
        val viewHolder = ViewHolder(itemView, context);
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // NO_POSITION means the holder no longer maps to an item, for example after a
                // removal that is still being laid out, so the tap is ignored.
                val adapterPosition = viewHolder.adapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    eventsListener?.onItemClick(itemView, adapterPosition)
                }
            }
        })
        itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View?): Boolean {
                val adapterPosition = viewHolder.adapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    eventsListener?.onItemLongClick(itemView, adapterPosition)
                }
                // Returning true consumes the long press, so no plain click follows it.
                return true;
            }
        })
        return viewHolder
    }

    override fun getItemCount(): Int = fileList.size

    /**
     * The index must lie within fileList; only that row is rebound, which updates its selection
     * overlay.
     */
    fun toggleSelectionByIndex(index: Int) {
        val data = fileList[index]
        dataProvider.toggleSelection(data)
        notifyItemChanged(index)
    }

    fun reload() {
        dataProvider.reload()
    }
}
