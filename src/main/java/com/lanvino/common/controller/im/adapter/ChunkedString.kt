package com.lanvino.common.controller.im.adapter

/**
 * Immutable String which is broken into parts.
 * Each part has a String content and TTag (whatever it is, can be Nothing)
 */
data class ChunkedString<TTag>(
        private val chunks: List<Chunk<TTag>>
) : Iterable<ChunkedString.Chunk<TTag>> {

    /**
     * Iterates chunks in stored order; concatenating their text gives the full string.
     */
    override fun iterator(): Iterator<Chunk<TTag>> {
        return chunks.iterator()
    }

    /**
     * The tag is nullable, so a chunk may carry no tag.
     */
    data class Chunk<TTag>(
            val text: String,
            val tag: TTag?
    )
}
