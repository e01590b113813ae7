/*
 * Maps a picked image between its Uri and a file path using MediaStore's DATA column. For a path
 * lookup, the Uri scheme and the document authority choose the branch. Each branch either builds a
 * path directly or queries the content resolver through queryData. The reverse lookup queries the
 * images table by DATA. When no row matches, the result is "" or null.
 */
package com.syrirex.ui.view.avatar

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

/**
 * Maps picked images between content URIs and file paths through MediaStore's _data column.
 */
object IOUtils {

    /**
     * The file path behind a gallery [uri] (plain content, document or file URI); "" when none.
     */
    @JvmStatic
    fun getPhotoPathFromContentUri(context: Context?, uri: Uri): String {
        // A null context yields "" without touching the resolver.
        if (context == null) return ""
        // File URIs already carry the path.
        if ("file".equals(uri.scheme, ignoreCase = true)) return uri.path ?: ""
        if (DocumentsContract.isDocumentUri(context, uri)) {
            val docId = DocumentsContract.getDocumentId(uri)
            when (uri.authority) {
                "com.android.externalstorage.documents" -> {
                    // Here the document id has the form "volume:relative/path". Only the primary
                    // volume maps to the external storage directory; any other volume falls
                    // through to the generic query at the end.
                    val split = docId.split(":")
                    if ("primary".equals(split[0], ignoreCase = true) && split.size > 1) {
                        @Suppress("DEPRECATION")
                        return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                    }
                }
                "com.android.providers.downloads.documents" -> {
                    // The downloads provider's document id is expected to be numeric; a
                    // non-numeric id falls through to the generic query.
                    val id = docId.toLongOrNull()
                    if (id != null) {
                        val contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), id
                        )
                        return queryData(context, contentUri, null, null)
                    }
                }
                "com.android.providers.media.documents" -> {
                    // The id has the form "type:number", and only the number is matched against
                    // _ID in the images table, so the type prefix is not checked.
                    val split = docId.split(":")
                    if (split.size > 1) {
                        return queryData(
                            context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media._ID + "=?", arrayOf(split[1])
                        )
                    }
                }
            }
        }
        // The fallback asks the Uri itself for the DATA column, which covers plain content URIs.
        return queryData(context, uri, null, null)
    }

    /**
     * The MediaStore image URI whose file is [path], or null when MediaStore has no such image.
     */
    @JvmStatic
    fun getMediaUriFromPath(context: Context, path: String): Uri? {
        val mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // A null cursor skips the block; use closes the cursor on every path out.
        context.contentResolver.query(
            mediaUri, arrayOf(MediaStore.Images.Media._ID),
            MediaStore.Images.Media.DATA + "=?", arrayOf(path), null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Only the first matching row counts when several images share a path.
                return ContentUris.withAppendedId(mediaUri, cursor.getLong(0))
            }
        }
        return null
    }

    @Suppress("DEPRECATION")
    private fun queryData(context: Context, uri: Uri, selection: String?, args: Array<String>?): String {
        context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), selection, args, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // A null DATA value in the row is reported as "".
                    return cursor.getString(0) ?: ""
                }
            }
        return ""
    }
}
