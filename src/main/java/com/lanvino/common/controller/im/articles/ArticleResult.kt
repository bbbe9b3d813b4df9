package com.lanvino.common.controller.im.articles

/**
 * The preview of a link found in a message: page title, details and photo, or a collaboration
 * (VCCS) invite.
 */
data class ArticleResult(val url: String, val title: String?, val details: String?, val photoUrl: String?, val isVccs: Boolean)
