/*
 * Registers MediaStoreProvider under the MediaStore authority. It checks that FileUtil.getPath
 * turns an image content URI into the file path the provider returns, or into null when the
 * provider has no row for it.
 */
package cn.galmeria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    /** The phone's media store, holding one picture (id 7). */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query returns a cursor with only the DATA column. Only a URI ending in 7 gets a
         * row, so id 8 yields an empty cursor.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            if ("7".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[] { "/sdcard/DCIM/cat.jpg" });
            }
            return cursor;
        }
        /**
         * The type and write operations return empty answers; the test only queries.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aPickedPictureGivesItsFilePathAndAnUnknownOneNone() {
        // Registering under MediaStore.AUTHORITY sends lookups on EXTERNAL_CONTENT_URI to this
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Uri pictures = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        assertEquals("/sdcard/DCIM/cat.jpg", FileUtil.getPath(Uri.withAppendedPath(pictures, "7")));
        assertNull(FileUtil.getPath(Uri.withAppendedPath(pictures, "8")));
    }
}
