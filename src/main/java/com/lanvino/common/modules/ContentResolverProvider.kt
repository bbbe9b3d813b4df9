/*
 * Supplies the content resolver of the graph's application.
 */
package com.lanvino.common.modules

import android.content.ContentResolver

internal object ContentResolverProvider : () -> ContentResolver {
    override fun invoke(): ContentResolver = BriaGraph.application.contentResolver
}
