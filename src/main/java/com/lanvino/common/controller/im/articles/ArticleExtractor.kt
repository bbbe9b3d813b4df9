package com.lanvino.common.controller.im.articles

/**
 * Link previews for the messages of one conversation, keeping at most cacheSize of them, in
 * memory and under cacheDirPath.
 */
class ArticleExtractor(val cacheSize: Int, val cacheDirPath: String)
