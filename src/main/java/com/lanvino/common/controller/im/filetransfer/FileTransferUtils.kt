package com.lanvino.common.controller.im.filetransfer

import java.text.DecimalFormat

object FileTransferUtils {

    private val UNITS = arrayOf("B", "KB", "MB", "GB", "TB")

    /**
     * A size for people, in steps of 1024: 0 gives "0 B", 1536 gives "1.5 KB".
     */
    fun readableFileSize(size: Long): String {
        if (size <= 0) return "0 B"
        val group = minOf((Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt(), UNITS.size - 1)
        return DecimalFormat("#,##0.#").format(size / Math.pow(1024.0, group.toDouble())) + " " + UNITS[group]
    }
}
