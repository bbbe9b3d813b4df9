package com.lanvino.common.controller.im.dataprovider

/**
 * One entry of the file picker: a folder (type 2, with its number of children) or a file (type 3,
 * with its size in bytes).
 */
data class FilePickerData(val path: String, val name: String, val type: Int, val size: Long, val childrenCount: Int) {
    companion object {
        const val TYPE_FOLDER = 2
        const val TYPE_FILE = 3
    }
}
