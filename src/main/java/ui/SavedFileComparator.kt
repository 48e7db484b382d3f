/*
 * A Comparator over DocumentFile that uses only lastModified and name.
 */
package ui

import androidx.documentfile.provider.DocumentFile

/**
 * Orders saved files oldest first (last modified time, then name), so the last one is the newest.
 */
class SavedFileComparator : Comparator<DocumentFile> {
    override fun compare(a: DocumentFile, b: DocumentFile): Int {
        val byTime = a.lastModified().compareTo(b.lastModified())
        // Equal times fall back to the name. A missing name compares as an empty string, so it
        // sorts first.
        return if (byTime != 0) byTime else (a.name ?: "").compareTo(b.name ?: "")
    }
}
