package com.lanvino.common.uireusable.datatypes

import com.lanvino.common.controller.presence.IPresenceMatcher
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.util.GlobalConstants

/**
 * Holds per-tab settings for the contacts screen. Only dataProvider and tagName must be given;
 * lastSearchString starts empty, and cleanSearchOnClose, hasSearchFromMenu, hasAlphabetIndexer,
 * isVisibility and isEditable default to true. String and icon ids default to zero.
 */
class ContactTabItem(
        var tagName: GlobalConstants.EContactsFilterType,
        var textNameId: Int = 0,
        var hasPermissionForCheck: Boolean = false,
        var hasSubFilter : Boolean = false,
        var loadingStringId : Int = 0,
        var errorDataStringId: Int = 0,
        var hasSearchFromMenu: Boolean = true,
        var presenceMatcher: IPresenceMatcher? = null,
        val dataProvider : IContactActionDataProvider<IPersonListItem>,
        var lastSearchString : String = "",
        val hasRemoteContact : Boolean = false,
        val cleanSearchOnClose:Boolean = true,
        val hasAlphabetIndexer : Boolean = true,
        var isVisibility: Boolean = true,
        var tabIcon: Int = 0,
        var isEditable: Boolean = true,
        val isFavorites: Boolean = false
   )
