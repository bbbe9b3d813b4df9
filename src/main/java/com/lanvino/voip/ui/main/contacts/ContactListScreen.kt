/*
 * Shows a tabbed, filterable list of contacts, buddies, directory entries or favorites, and sends
 * every user action on it to a ContactListPresenter. The presenter's data provider feeds a
 * GenericPersonAdapter. The presenter reports changes as PresenterEvents, which onPresenterEvent
 * turns into adapter refreshes, visibility updates, dialogs or navigation. Tabs, the sub-filter
 * spinner, the search view, list clicks and menu items call back into the presenter, which then
 * sends further events. onCreate must build the list, adapter and data subscription before the
 * first reload. onStart subscribes to the presenter and onStop saves the scroll and search state
 * and then unsubscribes. Actions that need the contacts permission ask for it under a request code
 * that onRequestPermissionsResult uses to repeat the action.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.support.annotation.MainThread
import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialog
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.customelements.internal.AnimationUtils
import com.lanvino.common.customelements.internal.SpinnerUtils
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView
import com.lanvino.common.customelements.internal.views.undo.UndoActionView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.ColorView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.lists.array.ArrayListAdapter
import com.lanvino.common.uiframework.lists.array.ArrayListItem
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.uireusable.adapters.GenericPersonAdapter
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.lanvino.voip.ui.main.misc.EScreenList
import com.kennyc.view.MultiStateView

/**
 * The screen is generic so that subclasses can use a presenter derived from ContactListPresenter;
 * the layout and toolbar menu come from the annotations.
 */
@Layout(R.layout.contact_list_screen)
@Menu(R.menu.contact_list_menu)
open class ContactListScreen<Presenter : ContactListPresenter> : AbstractScreen<Presenter>() {
    private val TAG = "ContactsListScreen"
    /**
     * Dialog ids that createDialog matches; the favorite-call id is also passed to dismissDialog
     * from the dialog it builds.
     */
    private val SURE_DELETE_DIALOG_ID = 1
    private val FAVORITE_CALL_DIALOG_ID = 3
    /**
     * Dialog id for the contact-edit overlay that goToContactEditScreen shows in tablet mode;
     * createDialog builds a full-style ScreenHolderDialog for it.
     */
    private val CONTACT_EDIT_OVERLAY = 13500418
    /**
     * Duration passed to the undo bar shown after a favorite is removed.
     */
    private val UNDO_DELAY = 2500
    /**
     * Keys under which saveLayoutState stores state and restoreLayoutState reads it back.
     */
    private val SEARCH_STATE = "CONTACTS_SEARCH_STATE"
    private val LAYOUT_SAVE_STATE = "LAYOUT_SAVE_STATE"
    /**
     * Request code for the extra READ_CONTACTS request made after any grant on Android O and
     * later; no branch of the when in onRequestPermissionsResult matches it.
     */
    private val UNKNOWN_PERMISSION_CODE = 999

    /**
     * onClick routes a tap here to presenter.acceptAllBuddyRequests.
     */
    @Clickable
    @ColorView(back = ESetting.ColorBrandTint, inv = true, tag = 9)
    @InjectView(R.id.contacts_list_screen_accept_all)
    private val mButtonAcceptAll: TextView? = null
    @Clickable
    @ColorView(back = ESetting.ColorBrandTint, inv = true, tag = 9)
    @InjectView(R.id.contacts_list_screen_decline_all)
    private val mButtonDeclineAll: TextView? = null
    /**
     * Holds the accept-all and decline-all buttons; setVisibilities shows it only while
     * presenter.areRequestsButtonsVisible() is true.
     */
    @InjectView(R.id.contacts_list_screen_requests_buttons)
    private val mBuddyRequestsButtons: LinearLayout? = null
    @ColorView(back = ESetting.ColorBrandTint, inv = true, tag = 9)
    @InjectView(R.id.contacts_list_screen_touched_letter)
    private val mTouchedIndexLetter: TextView? = null
    @InjectView(R.id.contacts_list_screen_search_view)
    protected var mSearchView: CustomSearchView? = null
    /**
     * A single instance handles both clicks and long clicks, and reloadDataScreen attaches it to
     * the adapter again on each reload.
     */
    private val mPersonItemClickListener = PersonOnClickListener()
    /**
     * Created by initAdapter during onCreate, so an adapter event that arrives before that point
     * would throw for an uninitialized property.
     */
    protected lateinit var mAdapter: GenericPersonAdapter

    @ColorView
    @InjectView(R.id.contacts_list_screen_tabs)
    private lateinit var mTabWidget: TabLayout
    /**
     * Taken from the MultiStateViewHelper in onCreate rather than injected, so it is valid only
     * once onCreate has run.
     */
    protected lateinit var mPersonsList: FastScrollerRecyclerView
    protected lateinit var mLinearLayoutManager: LinearLayoutManager

    @InjectView(R.id.screen_toolbar_left_spinner)
    private lateinit var mSpinner: AppCompatSpinner

    private var mIndexLetterScroller: IndexLettersView? = null

    private lateinit var mMultiStateHelper: MultiStateViewHelper

    /**
     * Row view of the item last clicked or long-clicked, used as the anchor for popup menus; while
     * it is null, showOptionsDialog shows no popup.
     */
    var mActiveItemView: View? = null

    /**
     * Returns the base presenter class cast to the type parameter; the cast is unchecked.
     */
    override fun getPresenterClass(): Class<Presenter> {
        return ContactListPresenter::class.java as Class<Presenter>
    }

    /**
     * Only events whose type is ContactListPresenter.Events are handled; any other event passes
     * through without effect.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type is ContactListPresenter.Events) {
            val e = event.type as ContactListPresenter.Events
            Log.i(TAG, "Presenter Event: " + e.name)
            when (e) {
                ContactListPresenter.Events.SETUP_VISIBILITY -> setVisibilities()
                ContactListPresenter.Events.SETUP_SPINER -> setupSpinner()
                ContactListPresenter.Events.REINIT_TABS -> updateTabs()
                // A tab change rebinds the adapter to the new data provider. A tab that has remote
                // contacts also starts the directory process and opens search, but only while the
                // network is connected.
                ContactListPresenter.Events.FILTER_TYPE_CHANGED -> {
                    reloadDataScreen()
                    if (presenter.activeTab.hasRemoteContact && presenter.isNetworkConnected) {
                        presenter.startDirectoryProcess()
                        mSearchView?.open(presenter.activeTab.cleanSearchOnClose)
                    }
                    setVisibilities()
                }
                ContactListPresenter.Events.LIST_UPDATED -> mAdapter.notifyDataChanged()
                // The event data is the adapter position of the changed row.
                ContactListPresenter.Events.ITEM_UPDATED -> {
                    val position = event.data as Int
                    mAdapter.notifyItemChanged(position)
                }
                // Only the row at the given position is removed, so the adapter keeps its other
                // rows without a full refresh.
                ContactListPresenter.Events.REMOVED_ACTIVE_ITEM -> {
                    val pos = event.data as Int
                    mAdapter.notifyItemRemoved(pos)
                }
                // A details bundle whose CONTACT_SUB_TYPE is "XMPP" opens the buddy display; any
                // other value, including a missing one, opens the contact display.
                ContactListPresenter.Events.SHOW_DETAILS_SCREEN -> {
                    val detailsBundle = event.data as Bundle
                    val subType = detailsBundle.get("CONTACT_SUB_TYPE")
                    if (subType == "XMPP") {
                        mCoordinator.flow(detailsBundle).goTo(EScreenList.BUDDY_DISPLAY)
                    } else {
                        mCoordinator.flow(detailsBundle).goTo(EScreenList.CONTACT_DISPLAY)
                    }
                }
                ContactListPresenter.Events.SHOW_BUDDY_EDIT_SCREEN -> mCoordinator.flow(event.data as Bundle).goTo(EScreenList.BUDDY_DISPLAY)
                ContactListPresenter.Events.SHOW_CONTACT_EDIT_SCREEN -> goToContactEditScreen(event.data as Bundle)
                ContactListPresenter.Events.SHOW_IM_CONVERSATION -> mCoordinator.flow(event.data as Bundle).goTo(EScreenList.CONVERSATION)
                ContactListPresenter.Events.FAVORITE_CALL_OPTION_DIALOG -> showDialog(FAVORITE_CALL_DIALOG_ID, event.data as Bundle)
                // Shows an undo bar with the favorite's name; tapping undo asks the presenter to
                // restore that same favorite item.
                ContactListPresenter.Events.SHOW_UNDO_ACTION_FOR_REMOVE -> {
                    val favorite = event.data as FavoriteDataItem
                    val successText = getString(R.string.tFavoriteRemoveSuccess, favorite.name)
                    undoAction!!.setButtonText(R.string.undo_action).setDuration(UNDO_DELAY)
                            .setListener(object : UndoActionView.UndoActionAdapter() {
                                override fun onUndoClicked() {
                                    presenter.undoFavoriteRemove(favorite)
                                }
                            }).setMessageText(successText).show(2)
                }
                ContactListPresenter.Events.SHOW_TOAST -> toastShort(event.data as String)
            }
        }
    }

    /**
     * On tablets the edit screen opens as an overlay dialog over the list; on phones the
     * coordinator navigates to it with the same bundle.
     */
    fun goToContactEditScreen(bundle: Bundle) {
        if (isInTabletMode) {
            showDialog(CONTACT_EDIT_OVERLAY, bundle)
        } else {
            mCoordinator.flow(bundle).goTo(EScreenList.CONTACT_EDIT)
        }
    }

    @MainThread
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.contacts_list_screen_accept_all -> presenter.acceptAllBuddyRequests()
            R.id.contacts_list_screen_decline_all -> presenter.declineAllBuddyRequests()
        }
    }

    /**
     * Picks the popup menu from the active tab's filter type and anchors it under the clicked row,
     * centered horizontally. A buddy row in the requests sub-filter opens the request-actions
     * screen with the active item's data instead. A tab type not matched here shows nothing.
     */
    open fun showOptionsDialog() {
        if (presenter.activeTab.tagName == GlobalConstants.EContactsFilterType.CONTACTS) {
            mActiveItemView?.let {
                showPopupMenu(R.menu.contact_list_operations, it, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            }
        } else if (presenter.activeTab.tagName == GlobalConstants.EContactsFilterType.BUDDIES) {
            if (presenter.isRequestSubFilter) {
                showScreenForResult(EScreenList.BUDDY_REQUEST_ACTIONS, 8, presenter.getActiveItemData())
            } else {
                mActiveItemView?.let {
                    showPopupMenu(R.menu.buddy_list_operations, it, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                }
            }
        } else if (presenter.activeTab.tagName == GlobalConstants.EContactsFilterType.LDAP) {
            mActiveItemView?.let {
                showPopupMenu(R.menu.ldap_contact_list_operations, it, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            }
        } else if (presenter.activeTab.tagName == GlobalConstants.EContactsFilterType.FAVORITES) {
            mActiveItemView?.let {
                showPopupMenu(R.menu.favorite_list_operations, it, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            }
        }
    }

    @SuppressLint("RxSubscribeOnError", "RxLeakedSubscription")
    fun reloadDataScreen() {
        setDataProvider()
        mPersonsList.setAdapter(mAdapter)
        mAdapter.setOnItemClickListener(mPersonItemClickListener)
        mAdapter.setOnItemLongClickListener(mPersonItemClickListener)
        mAdapter.notifyDataChanged()
        mAdapter.setPresenceMatcher(presenter.presenceMatcher)
    }

    /**
     * The presenter's provider is cast to a person-item provider without a check, so the adapter
     * assumes every tab supplies IPersonListItem rows.
     */
    private fun setDataProvider() {
        val dataProvider = presenter.dataProvider
        mAdapter.setDataProvider(dataProvider as ISimpleDataProvider<IPersonListItem>)
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // Presenter events arrive only between this subscribe and the unsubscribe in onStop.
        presenter.subscribe(this)
        // The list and item updates fired while stopped were dropped, so the rows are drawn again
        // from the data as it is now.
        mAdapter.notifyDataChanged()
    }

    /**
     * Stores the layout manager's scroll state and the search view state under fixed keys, so that
     * restoreLayoutState can apply them when the screen is created again.
     */
    fun saveLayoutState(isScreenFinishing: Boolean) {
        save(LAYOUT_SAVE_STATE, mLinearLayoutManager.onSaveInstanceState())
        save(SEARCH_STATE, mSearchView?.saveState())
    }

    /**
     * Each piece of state is applied only if it was saved, so on a first start both restores are
     * skipped.
     */
    fun restoreLayoutState() {
        if (restore(LAYOUT_SAVE_STATE) != null) {
            mLinearLayoutManager.onRestoreInstanceState(restore(LAYOUT_SAVE_STATE) as Parcelable)
        }

        if (restore(SEARCH_STATE) != null) mSearchView?.restoreState(restore(SEARCH_STATE) as Bundle)
    }

    /**
     * The state is saved before unsubscribing, so it captures the list as last shown.
     */
    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        saveLayoutState(finishing)
        presenter.unsubscribe()
    }

    override fun getTitle(): String? {
        return getString(R.string.tContacts)
    }

    /**
     * The order matters here. The multi-state helper supplies the recycler view, which needs a
     * layout manager before binding. Tabs are built from the presenter's tab list, and the adapter
     * must exist and the data subscription must be set up before reloadDataScreen binds them. The
     * saved scroll state is restored last, onto a list that is already bound.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        this.mMultiStateHelper = MultiStateViewHelper(this.layout, activity)
        this.mPersonsList = mMultiStateHelper.fastScrollerRecyclerView

        this.mLinearLayoutManager = LinearLayoutManager(activity)
        this.mPersonsList.setLayoutManager(this.mLinearLayoutManager)

        updateTabs()

        initAdapter()
        presenter.setupDataProviderSubscription()
        reloadDataScreen()

        setupSpinner()

        initSearchView()
        restoreLayoutState()
    }

    /**
     * In tablet mode only one row can be selected at a time.
     */
    private fun initAdapter() {
        mAdapter = GenericPersonAdapter(mPersonsList)

        if (isInTabletMode) {
            mAdapter.selectionMode = AbstractMultiSelectRecyclerAdapter.SelectionMode.Single
        }
    }

    /**
     * Connects the search view to the presenter. Opening search hides the tabs and closing it
     * shows them again. Remote-contact tabs also open and close the directory process around the
     * search.
     */
    private fun initSearchView() {
        mSearchView?.setEventHandler(object : CustomSearchView.EventHandler {
            // Each query is stored in the presenter before the search starts. Remote tabs refresh
            // the visibilities right away because a remote search changes the loading state.
            override fun searchFor(searchString: String) {
                presenter.setSearchQuery(searchString)
                presenter.initSearch(searchString)
                if (presenter.activeTab.hasRemoteContact) setVisibilities()
            }

            override fun onClosed() {
                // A non-empty query is kept in the presenter so that opening search again can
                // refill it; an empty field leaves the stored query as it was.
                if (!TextUtils.isEmpty(mSearchView!!.searchString)) presenter.setSearchQuery(mSearchView!!.searchString)
                showTabWidget()
                if (presenter.activeTab.hasRemoteContact) presenter.closeDirectoryProcess()
                setVisibilities()
            }

            // Refills the field with the stored query. Remote tabs always search, even with an
            // empty query, and set a delayed-search interval of 700. Local tabs search only when
            // the stored query is non-empty.
            override fun onOpened() {
                val searchQuery = presenter.searchQuery
                mSearchView!!.searchString = searchQuery
                if (presenter.activeTab.hasRemoteContact) {
                    presenter.initSearch(searchQuery)
                    mSearchView?.setDelayedSearchInterval(700)
                } else if (searchQuery.isNotEmpty()) {
                    presenter.initSearch(searchQuery)
                }
                setVisibilities()
                hideTabWidget()
            }
        })
    }

    /**
     * Slides the tabs up by their own height; the flag makes them invisible when the animation
     * ends.
     */
    protected fun hideTabWidget() {
        val options = Bundle()
        options.putBoolean(AnimationUtils.FLAG_MAKE_INVISIBLE_AFTER_ANIMATION, true)
        AnimationUtils.animateViewUp(mTabWidget, -mTabWidget.height, options)
    }

    /**
     * Visibility is restored before sliding down, because hideTabWidget left the tabs invisible.
     */
    protected fun showTabWidget() {
        mTabWidget.visibility = View.VISIBLE
        AnimationUtils.animateViewDown(mTabWidget, -mTabWidget.height)
    }

    /**
     * The listener is removed while the tabs are rebuilt, so adding tabs and selecting the active
     * one does not send a filter change back to the presenter. Only visible tab items get a tab,
     * each tagged with its filter type, and each is added unselected. The listener is attached
     * again at the end.
     */
    open fun updateTabs() {
        mTabWidget.removeAllTabs()
        mTabWidget.removeOnTabSelectedListener(mTabListener)
        for (tabItem in presenter.allTabs) {
            if (tabItem!!.isVisibility) {
                val tab = mTabWidget.newTab().setTag(tabItem.tagName)
                // A tab gets its icon when tabIcon is non-zero. Otherwise it falls back to its
                // text label.
                if (tabItem.tabIcon != 0) {
                    tab.setIcon(tabItem.tabIcon)
                } else {
                    tab.text = getString(tabItem.textNameId)
                }
                mTabWidget.addTab(tab, false)
            }
        }
        recolorTabs()
        updateSelectedTab()
        mTabWidget.addOnTabSelectedListener(mTabListener)
    }

    /**
     * Applies the customizer for TabLayout to the rebuilt tabs.
     */
    private fun recolorTabs() {
        val customizer = BriaGraph.abstractCustomizerFactory.getCustomizer(TabLayout::class.java)
        customizer.setTarget(mTabWidget as View)
        customizer.applyChanges()
    }

    /**
     * The tab tag carries the filter type that updateTabs set; a tab without a tag is ignored, and
     * reselecting a tab does nothing.
     */
    private val mTabListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            if (tab.tag != null) presenter.changedFilterTab(tab!!.tag as GlobalConstants.EContactsFilterType)
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {}

        override fun onTabReselected(tab: TabLayout.Tab) {}
    }

    /**
     * Selects the tab whose tag equals the presenter's active filter type; if no tab matches, the
     * selection is left as it is. When called from setVisibilities the listener is attached, so a
     * change here passes the active filter type back to changedFilterTab.
     */
    private fun updateSelectedTab() {
        val tabItem = presenter.activeTab
        val count = mTabWidget.tabCount
        for (i in 0 until count) {
            val tab = mTabWidget.getTabAt(i)
            if (tab?.tag == tabItem.tagName) tab!!.select()
        }
    }

    override fun onResume() {
        super.onResume()
        setVisibilities()
    }

    /**
     * Brings the whole screen in line with the presenter's current state: spinner, list state,
     * selected tab and spinner item, letter indexer, request buttons and menu. It is called after
     * tab changes, searches and resume, so it must be safe to repeat.
     */
    open fun setVisibilities() {
        val tagItem = presenter.activeTab

        // INVISIBLE rather than GONE keeps the spinner's space in the toolbar.
        if (tagItem.hasSubFilter) {
            mSpinner.visibility = View.VISIBLE
        } else {
            mSpinner.visibility = View.INVISIBLE
        }

        //Select Multistateview view
        if (tagItem.hasPermissionForCheck && !checkPermission(Manifest.permission.READ_CONTACTS)) {
            // A missing READ_CONTACTS permission takes priority over the loading, empty and
            // content states. The error button requests WRITE_CONTACTS under code 103, and a grant
            // there resubscribes and reloads the list.
            mMultiStateHelper.multiStateView.viewState = MultiStateView.VIEW_STATE_ERROR
            mMultiStateHelper.permissionErrorButton?.setOnClickListener { v ->
                requestPermission(Manifest.permission.WRITE_CONTACTS, 103,
                        getString(R.string.tContactsListPermissionRequestExplanation))
            }
        } else if (presenter.isDataProviderLoading) {
            // The list state is picked in order: loading shows presenter.loadingString, an empty
            // provider shows presenter.errorDataString, and anything else shows the content.
            mMultiStateHelper.multiStateView.viewState = MultiStateView.VIEW_STATE_LOADING
            mMultiStateHelper.noDataView.text = presenter.loadingString
        } else if (presenter.isDataProviderEmpty) {
            mMultiStateHelper.multiStateView.viewState = MultiStateView.VIEW_STATE_EMPTY
            mMultiStateHelper.noDataView.text = presenter.errorDataString
        } else {
            mMultiStateHelper.multiStateView.viewState = MultiStateView.VIEW_STATE_CONTENT
        }

        updateSelectedTab()
        updateSelectedSpinerPosition()

        // The letter indexer appears only for tabs that support it, while search is closed, and
        // when the alphabet string has more than 10 letters. For example, a size of 10 keeps it
        // hidden and a size of 11 shows it.
        if (!presenter.activeTab.hasAlphabetIndexer || mSearchView!!.isOpen || mMultiStateHelper.fastScrollerRecyclerView.alphabetStringSize <= 10) {
            mMultiStateHelper.fastScrollerRecyclerView.setAlphabetIndexerVisibility(false)
        } else {
            mMultiStateHelper.fastScrollerRecyclerView.setAlphabetIndexerVisibility(true)
        }

        // invalidateMenu makes the toolbar menu rebuild through updateMenuItems, so its items
        // follow the active tab.
        mBuddyRequestsButtons?.visibility = if (!presenter.areRequestsButtonsVisible()) View.GONE else View.VISIBLE
        invalidateMenu()
    }

    /**
     * Builds the three dialogs this screen owns and passes any other id to the superclass.
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        if (which == CONTACT_EDIT_OVERLAY) {
            return ScreenHolderDialog.builder(activity).screen(EScreenList.CONTACT_EDIT)
                    .style(ScreenHolderDialog.STYLE_FULL).bundle(data).build()
        } else if (which == SURE_DELETE_DIALOG_ID) {
            // The dialog cannot be cancelled, so only Yes, which deletes the active item, or No
            // closes it.
            return AlertDialog.Builder(activity).setMessage(R.string.tAreYouSureDialog)
                    .setCancelable(false)
                    .setPositiveButton(R.string.tYes) { _, _ -> presenter.deleteActiveItem() }
                    .setNegativeButton(R.string.tNo) { _, _ -> }
                    .create()
        } else if (which == FAVORITE_CALL_DIALOG_ID) {
            // The presenter puts the favorite and its numbers in the bundle under these keys; if
            // either is missing, the non-null assertions below throw.
            val favoriteDataItem = data?.getParcelable<FavoriteDataItem>("KEY_FAVORITE_ITEM")
            val numbersList = data?.getParcelableArrayList<Parcelable>("KEY_FAVORITE_NUMBERS")
            return createFavoritesDialog(favoriteDataItem!!, numbersList!! as List<ArrayListItem>)
        }

        return super.createDialog(which, data)
    }

    /**
     * Builds the call-options dialog for a favorite, with one row per number and a remember
     * checkbox.
     */
    private fun createFavoritesDialog(favorite: FavoriteDataItem, numbers: List<ArrayListItem>): Dialog {
        val dialog = AppCompatDialog(activity)
        dialog.setTitle(R.string.tFavoriteCallOptions)
        dialog.setContentView(R.layout.dialog_favorites_call_options)
        dialog.setCancelable(true)
        // Dismissing the dialog in any way releases its id through dismissDialog, so it can be
        // shown again later.
        dialog.setOnDismissListener { _ -> dismissDialog(FAVORITE_CALL_DIALOG_ID) }

        val rememberChoice = dialog.findViewById<CheckBox>(R.id.fav_call_options_remember)
        // The remember box starts checked when the favorite already has a preferred action other
        // than ACTION_TYPE_NONE.
        if (favorite.preferredAction != FavoriteDataItem.ACTION_TYPE_NONE && rememberChoice != null) rememberChoice.isChecked = true

        val recyclerView = dialog.findViewById<RecyclerView>(R.id.fav_call_options_list)
        recyclerView?.layoutManager = LinearLayoutManager(activity)

        val adapter = ArrayListAdapter(recyclerView!!, numbers)
        // The dialog is dismissed before the call starts. The clicked row's secondaryText is the
        // number; the choice is stored with the remember flag and then that number is called.
        adapter.setOnItemClickListener(OnRecyclerItemClickListener { view, position ->
            dismissDialog(FAVORITE_CALL_DIALOG_ID)
            val phoneNumber = numbers[position].secondaryText
            presenter.updateFavoriteCallChoice(favorite, phoneNumber, rememberChoice!!.isChecked)
            presenter.directlyCallFavorite(favorite, phoneNumber!!)
        })
        recyclerView.adapter = adapter
        return dialog
    }

    /**
     * Routes toolbar and popup items to the presenter or to local handlers; the superclass still
     * gets every click.
     */
    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
        when (menuItem!!.itemId) {
            R.id.mi_search -> mSearchView!!.open(presenter.activeTab.cleanSearchOnClose)
            R.id.mi_add_contact -> handleAddPerson()
            R.id.mi_favorites_clear -> presenter.clearAllFavorites()
            R.id.contact_option_call -> presenter.handleFavoriteView()
            R.id.contact_option_add_favorite -> presenter.addContactToFavorite()
            R.id.contact_option_remove_favorite -> presenter.deleteActiveItemFromFavorite()
            R.id.contact_option_view -> presenter.viewDetailsScreen()
            R.id.contact_option_delete -> handleDeleteDialog()
            R.id.contact_option_edit -> presenter.viewEditScreen()
            // IM is sent only if the presenter can send it for the active item; otherwise a toast
            // says no account is active.
            R.id.contact_option_im -> {
                if (presenter.canSendImActiveItem()) presenter.sendIm()
                else toastLong(getString(R.string.tNoAccountActive))
            }
        }
        return super.onMenuItemClick(menuItem)
    }

    /**
     * Tabs that need a permission check ask for WRITE_CONTACTS first under code 143, and a grant
     * repeats this method; otherwise the delete confirmation is shown.
     */
    fun handleDeleteDialog() {
        if (presenter.activeTab.hasPermissionForCheck && !checkPermission(Manifest.permission.WRITE_CONTACTS)) {
            requestPermission(Manifest.permission.WRITE_CONTACTS, 143,
                    activity.getString(R.string.tPermissionContacts))
        } else {
            showDialog(SURE_DELETE_DIALOG_ID)
        }
    }

    /**
     * Asks for WRITE_CONTACTS under code 144 when the tab needs it; a grant calls this method
     * again. With the permission, the action depends on the tab, and tabs other than contacts,
     * buddies and favorites do nothing.
     */
    open fun handleAddPerson() {
        if (presenter.activeTab.hasPermissionForCheck && !checkPermission(Manifest.permission.WRITE_CONTACTS)) {
            if (!checkPermission(Manifest.permission.WRITE_CONTACTS)) {
                requestPermission(Manifest.permission.WRITE_CONTACTS, 144,
                        activity.getString(R.string.tPermissionContacts))
            }
        } else {
            when (presenter.activeTab.tagName) {
                EContactsFilterType.CONTACTS -> addContact()
                EContactsFilterType.BUDDIES -> addBuddy()
                // The favorites picker is posted, so it opens after the current event has
                // finished.
                EContactsFilterType.FAVORITES -> post(Runnable { showScreenForResult(EScreenList.FAVORITES_PICKER) })
                else -> {}
            }
        }
    }

    /**
     * Builds the dialogs that host screens opened for a result; any other screen goes to the
     * superclass.
     */
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? {
        when (whichScreen as EScreenList) {
            EScreenList.FAVORITES_PICKER -> {
                // On tablets the picker opens as a popup anchored under the toolbar's add item,
                // with its arrow and background in the decoded toolbar color; on phones it opens
                // in full style.
                return if (isInTabletMode) {
                    val color = Coloring.decodeColor(presenter.toolbarColor)
                    ScreenHolderDialog.builder(activity)
                            .screen(EScreenList.FAVORITES_PICKER)
                            .anchorView(toolbar!!.findViewById(R.id.mi_add_contact))
                            .gravity(Gravity.BOTTOM)
                            .arrowColor(color)
                            .backgroundColor(color)
                            .bundle(data)
                            .build()
                } else {
                    ScreenHolderDialog.builder(activity)
                            .screen(EScreenList.FAVORITES_PICKER)
                            .style(ScreenHolderDialog.STYLE_FULL)
                            .bundle(data)
                            .build()
                }
            }
            // The account chooser too: it closes once it answers.
            EScreenList.ACCOUNT_SELECT ->
                return ScreenHolderDialog.builder(activity).screen(EScreenList.ACCOUNT_SELECT).bundle(data).build()
            // A request's actions show over the list, in the dialog they close once answered.
            EScreenList.BUDDY_REQUEST_ACTIONS, EScreenList.GENBAND_BUDDY_REQUEST_ACTIONS ->
                return ScreenHolderDialog.builder(activity).screen(whichScreen).bundle(data).build()
            else -> return super.createDialogForResult(whichScreen, data)
        }
    }

    @MainThread
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        if (sender === EScreenList.ACCOUNT_SELECT) {
            val accId = message.getInt("ACCOUNT_ID", -1)
            for (account in presenter.allBuddyAddableAccounts)
                if (account.id == accId) {
                    handleAddBuddyScreen(account)
                    break
                }
        }
    }

    /**
     * Opens the account chooser for the buddy to be added; its answer comes back through
     * onNewMessage.
     */
    fun handleAccountChooserScreen() {
        val accountBundle = Bundle(2)
        accountBundle.putInt("ACCOUNT_FILTER", 2)
        accountBundle.putString("SCREEN_TITLE", getString(R.string.tChooseAccountRecipient))
        showScreenForResult(EScreenList.ACCOUNT_SELECT, 8, accountBundle)
    }

    /**
     * SIP buddies are added through the contact edit screen with the BUDDIES type and need
     * WRITE_CONTACTS; without it the request goes out under code 145 and the method returns. XMPP
     * buddies open their own add screen unless the presence status is offline. Other account types
     * do nothing.
     */
    fun handleAddBuddyScreen(account: Account) {
        val detailsBundle = Bundle()
        if (account.type === EAccountType.Sip) {
            if (!checkPermission(Manifest.permission.WRITE_CONTACTS)) {
                requestPermission(Manifest.permission.WRITE_CONTACTS, 145,
                        activity.getString(R.string.tPermissionContacts))
                return
            }
            detailsBundle.putString("SCREEN_ACTION", "ACTION_ADD")
            detailsBundle.putSerializable("CONTACT_TYPE", EContactsFilterType.BUDDIES)
            detailsBundle.putString("ACCOUNT_NICKNAME", account.nickname)
            goToContactEditScreen(detailsBundle)
        } else if (account.type === EAccountType.Xmpp) {
            detailsBundle.putString("KEY_ACCOUNT_NICKNAME", account.nickname)
            if (presenter.isPresenceStatusOffline) {
                toastShort(getString(R.string.tAddXmppBuddyWhileOffline))
            } else {
                mCoordinator.flow(detailsBundle).goTo(EScreenList.XMPP_BUDDY_ADD)
            }
        }
    }

    /**
     * With no addable account the user is told so. With exactly one, the add flow opens for it
     * directly, and with two or more the user chooses first.
     */
    private fun addBuddy() {
        when (presenter.allBuddyAddableAccounts.size) {
            0 -> toastShort(R.string.tMissingXmppAndSipAccounts)
            1 -> handleAddBuddyScreen(presenter.allBuddyAddableAccounts[0])
            else -> handleAccountChooserScreen()
        }
    }

    /**
     * Opens the contact editor in add mode for a CONTACTS entry, as an overlay on tablets.
     */
    private fun addContact() {
        val args = Bundle()
        args.putString("SCREEN_ACTION", "ACTION_ADD")
        args.putSerializable("CONTACT_TYPE", EContactsFilterType.CONTACTS)
        goToContactEditScreen(args)
    }

    /**
     * A non-empty update key other than the two inflation keys marks an item popup menu; otherwise
     * this is the toolbar menu. Popups keep only the add-favorite or remove-favorite item that
     * fits, always drop SMS, and drop IM and delete when the presenter does not allow them.
     */
    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        val data = presenter.activeTab

        if (!TextUtils.isEmpty(updateKey) && "MENU_INFLATION_NORMAL" != updateKey
                && "MENU_INFLATION_UPDATE" != updateKey
        ) {
            if (data.tagName === EContactsFilterType.CONTACTS) {
                if (!presenter.isContactFavorite) {
                    menu.removeItem(R.id.contact_option_remove_favorite)
                } else {
                    menu.removeItem(R.id.contact_option_add_favorite)
                }
            }

            if (!presenter.canSendImActiveItem()) {
                menu.removeItem(R.id.contact_option_im)
            }

            menu.removeItem(R.id.contact_option_sms)

            if (!presenter.canDeleteActiveItem()) {
                menu.removeItem(R.id.contact_option_delete)
            }
        } else {
            // Clear-favorites stays only on a favorites tab that has data. Search stays only for
            // tabs that allow it, and the add item is removed on tabs that cannot be edited.
            if (data.tagName !== EContactsFilterType.FAVORITES) {
                menu.removeItem(R.id.mi_favorites_clear)
            } else if (presenter.isDataProviderEmpty) {
                menu.removeItem(R.id.mi_favorites_clear)
            }

            if (!data.hasSearchFromMenu) {
                menu.removeItem(R.id.mi_search)
            }

            if (presenter.activeTab.isEditable) {
                if (data.tagName === EContactsFilterType.BUDDIES) {
                    menu.findItem(R.id.mi_add_contact).setTitle(R.string.tAddBuddy)
                } else {
                    menu.findItem(R.id.mi_add_contact).setTitle(R.string.tAddContact)
                }
            } else {
                menu.removeItem(R.id.mi_add_contact)
            }
        }
    }

    /**
     * The spinner position is passed straight to the presenter as the sub-filter type. The third
     * option, requests only, is added only when requests are available.
     */
    fun setupSpinner() {

        if (presenter.isRequestAvailable) SpinnerUtils.populateSpinner(mSpinner, getString(R.string.tDisplayAllBuddies), getString(R.string.tDisplayOnlyOnlineBuddies), getString(R.string.tDisplayOnlyBuddyRequests))
        else SpinnerUtils.populateSpinner(mSpinner, getString(R.string.tDisplayAllBuddies), getString(R.string.tDisplayOnlyOnlineBuddies))

        SpinnerUtils.setSpinnerListener(mSpinner, object : SpinnerUtils.OnItemSelectedAdapter() {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                presenter.setSubFilterType(position)
            }
        })
        updateSelectedSpinerPosition()
    }

    /**
     * Selects the presenter's sub-filter only when it is a valid spinner position and differs from
     * the current one. For example, a sub-filter of 2 with only two options is left out.
     */
    private fun updateSelectedSpinerPosition() {
        val selectedSubFilter = presenter.subFilterType
        if (selectedSubFilter >= 0 && selectedSubFilter < mSpinner.adapter.count) {
            if (selectedSubFilter != mSpinner.selectedItemPosition) {
                mSpinner.setSelection(selectedSubFilter)
            }
        }
    }

    @MainThread
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                requestPermission(Manifest.permission.READ_CONTACTS, UNKNOWN_PERMISSION_CODE,
                        getString(R.string.tPermissionContacts))
            }
            when (requestCode) {
                103 -> {
                    presenter.setupDataProviderSubscription()
                    reloadDataScreen()
                }
                143 -> handleDeleteDialog()
                144 -> handleAddPerson()
                145 -> for (account in presenter.allBuddyAddableAccounts) {
                    if (account.type === EAccountType.Sip) {
                        handleAddBuddyScreen(account)
                    }
                }
            }
        }
        // A denial is only logged.
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            debug("CP_PERMISSION_WRITE_CONTACTS Not Granted")
        }
    }

    /**
     * Handles taps on list rows. Both kinds of tap record the row as active in the presenter and
     * keep its view as the popup anchor.
     */
    private inner class PersonOnClickListener : OnRecyclerItemClickListener, OnRecyclerItemLongClickListener {

        override fun onItemClick(item: View, index: Int) {
            presenter.setActiveItemPosition(index)
            this@ContactListScreen.mActiveItemView = item
            // In the requests sub-filter a tap opens the request actions; otherwise it opens the
            // details screen.
            if (presenter.isRequestSubFilter) {
                this@ContactListScreen.showOptionsDialog()
            } else {
                presenter.viewDetailsScreen()
            }
        }

        override fun onItemLongClick(item: View, index: Int) {
            // A long press opens the options on phones; on tablets it does so only on the
            // favorites tab.
            if (!this@ContactListScreen.isInTabletMode || presenter.activeTab.tagName === EContactsFilterType.FAVORITES) {
                presenter.setActiveItemPosition(index)
                this@ContactListScreen.mActiveItemView = item
                this@ContactListScreen.showOptionsDialog()
            }
        }
    }
}
