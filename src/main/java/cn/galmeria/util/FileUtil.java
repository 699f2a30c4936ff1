package cn.galmeria.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import cn.galmeria.ui.UIApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's files on external storage, all under getUserDirectory() + "/txguard/", where
 * TXFLService and LogWarpper also keep their logs.
 */
public class FileUtil {

	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");

	/**
	 * The external storage root, as TXFLService and ReOpenAppBroadcastReceiver use it.
	 */
	public static String getUserDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * Where ResourceCache keeps downloaded pictures. The folder is created if missing.
	 */
	public static String getImageDirectory() {
		return getDirectory("image");
	}

	/**
	 * A new, not yet existing JPEG file for the camera or the crop screen to write.
	 */
	public static File createImageFile() {
		return new File(getDirectory("photo"), "IMG_" + sdf.format(new Date()) + ".jpg");
	}

	/**
	 * The path of a new file for a recorded voice (3GPP container, AMR-NB).
	 */
	public static String createVoiceFile() {
		return new File(getDirectory("voice"), "VOICE_" + sdf.format(new Date()) + ".amr").getAbsolutePath();
	}

	/**
	 * The file path of a picked picture: a file Uri gives its path, a content Uri the DATA
	 * column of its row. null when the Uri leads to no file.
	 */
	public static String getPath(Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = UIApplication.getContext().getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
			int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (index >= 0 && cursor.moveToFirst()) {
				path = cursor.getString(index);
			}
			cursor.close();
		}
		return path;
	}

	private static String getDirectory(String name) {
		File dir = new File(getUserDirectory() + "/txguard/" + name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
