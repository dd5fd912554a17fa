// Stand-in for the gallery: a MediaStore provider for the `media` authority. It keeps each row in
// memory and writes the bytes to a file under the build folder, target/gallery/RELATIVE_PATH/
// DISPLAY_NAME, so that an album copy can be found there.
package standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class MediaStoreProvider : ContentProvider() {
    private val rows = ConcurrentHashMap<Long, ContentValues>()
    private val ids = AtomicLong()

    companion object {
        val root = File(System.getProperty("gallery.dir", "target/gallery"))
    }

    fun fileOf(uri: Uri): File? {
        val row = rows[ContentUris.parseId(uri)] ?: return null
        val folder = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: ""
        return File(File(root, folder), row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
    }

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = ids.incrementAndGet()
        rows[id] = ContentValues(values ?: ContentValues())
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileOf(uri) ?: throw FileNotFoundException(uri.toString())
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * The selection and its arguments are ignored here; only the id in the uri picks the row.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        values?.let { row.putAll(it) }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val file = fileOf(uri) ?: return 0
        file.delete()
        rows.remove(ContentUris.parseId(uri))
        return 1
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null

    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)
}
