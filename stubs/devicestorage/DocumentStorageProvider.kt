// Stand-in for the device's document storage, which the system picker returns content:// URIs of:
// serves files from disk, content://devicestorage.documents/<absolute path>.
package devicestorage

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File

/**
 * Answers a document URI with the file's name, MIME type and bytes.
 */
class DocumentStorageProvider : ContentProvider() {
  companion object {
    const val AUTHORITY = "devicestorage.documents"

    /**
     * The URI under which this provider serves the file.
     */
    fun uriOf(file: File): Uri = Uri.Builder().scheme("content").authority(AUTHORITY)
      .path(file.absolutePath).build()
  }

  override fun onCreate(): Boolean = true

  override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                     selectionArgs: Array<String>?, sortOrder: String?): Cursor =
    MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(File(uri.path!!).name)) }

  /**
   * text/plain for .txt, the wordprocessingml type for .docx, none for other files.
   */
  override fun getType(uri: Uri): String? = when (File(uri.path!!).extension.lowercase()) {
    "txt" -> "text/plain"
    "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    else -> null
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
