package com.lanvino.common.controller.im.dataprovider

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.File

/**
 * Lists the entries of one folder for the file picker (folders first, then files, each by name)
 * and keeps the set of entries the user picked.
 */
class FilePickerDataProvider(private val folder: File) {
    private val subject = BehaviorSubject.create<List<FilePickerData>>()
    private val selected = LinkedHashSet<String>()

    /** The folder's entries, emitted again on each reload. */
    val source: Observable<List<FilePickerData>>
        get() = subject

    val selectedCount: Int
        get() = synchronized(selected) { selected.size }

    /** The picked entries' paths, in the order they were picked. */
    val selectedPaths: Array<String>
        get() = synchronized(selected) { selected.toTypedArray() }

    fun reload() {
        Observable.fromCallable { list() }
                .subscribeOn(Schedulers.io())
                .subscribe({ subject.onNext(it) }, { subject.onNext(emptyList()) })
    }

    fun isSelected(data: FilePickerData): Boolean = synchronized(selected) { selected.contains(data.path) }

    fun toggleSelection(data: FilePickerData) {
        synchronized(selected) {
            if (!selected.remove(data.path)) selected.add(data.path)
        }
    }

    private fun list(): List<FilePickerData> {
        val files = folder.listFiles() ?: return emptyList()
        return files.filter { !it.isHidden }
                .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.toLowerCase() }))
                .map {
                    if (it.isDirectory) {
                        FilePickerData(it.absolutePath, it.name, FilePickerData.TYPE_FOLDER, 0, it.listFiles()?.size ?: 0)
                    } else {
                        FilePickerData(it.absolutePath, it.name, FilePickerData.TYPE_FILE, it.length(), 0)
                    }
                }
    }
}
