package com.lanvino.voip.ui.main.calllog

import android.app.Dialog
import android.content.Context
import android.support.annotation.StringRes
import android.support.v7.app.AlertDialog
import android.widget.ArrayAdapter
import com.lanvino.common.controller.Observables
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.dataprovider.ContactDataProviderV2
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider

/**
 * Picks one of the phone book's contacts: a dialog listing their names, as the contacts tab's
 * provider (ContactDataProviderV2) reads them; a tap hands the contact's id on and closes it.
 */
object ContactPickerDialog {

    fun create(context: Context, @StringRes title: Int, onPicked: (contactId: String) -> Unit): Dialog {
        val contacts = ContactDataProviderV2(context, BriaGraph.contactsApi.observable, BriaGraph.contactsApi, Observables.get().buddy)
        // the adapter listens to the provider (which holds its listeners weakly) and lives as long as the dialog
        val names = object : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1), IFilterableDataProvider.DataProviderListener {
            override fun onDataLoading() {}

            override fun onDataLoaded(isEmpty: Boolean) {
                clear()
                addAll((0 until contacts.itemsCount).map { contacts.getItemAt(it)?.displayName.orEmpty() })
            }
        }
        contacts.attachWeakListener(names)
        contacts.initializeLoadingData()
        return AlertDialog.Builder(context).setTitle(title)
                .setAdapter(names) { _, which ->
                    contacts.getItemAt(which)?.let { onPicked(it.uniqueIdentifier) }
                    contacts.clean()
                }
                .setOnCancelListener { contacts.clean() }
                .create()
    }
}
