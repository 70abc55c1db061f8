package jp.co.garvebex.sdk.push.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * ImageStorage.
 */
public class ImageStorage {

	/**
	 * Gets the path save image.
	 *
	 * @param context the context
	 * @return the path save image
	 */
	public static String getPathSaveImage(Context context) {
		// This is the app's internal files directory; mkdirs covers the case where it does not
		// exist yet.
		File sdcard = context.getFilesDir();
		if (!sdcard.exists()) {
			sdcard.mkdirs();
		}
		return sdcard.getPath();
	}

	/**
	 * Save bitmap.
	 *
	 * @param context the context
	 * @param b the b
	 * @param picName the pic name
	 * @return the string
	 */
	public static String saveBitmap(Context context, Bitmap b, String picName) {
		String sucess = null;
		// picName may contain subdirectories, so its parent directory is created first.
		File f = new File(getPathSaveImage(context), picName);
		File nf = new File(f.getParent());
		if (!nf.exists())
			nf.mkdirs();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			// The image is written as JPEG at quality 100, and any alpha channel is lost. The
			// method returns "success", or null on failure.
			b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
			sucess = "success";
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return sucess;
	}

	/**
	 * Gets the image in sdcard.
	 *
	 * @param context the context
	 * @param fileName the file name
	 * @return the image in sdcard
	 */
	public static Bitmap getImageInSdcard(Context context, String fileName) {
		Bitmap bitmap = null;

		// The path is built by plain concatenation, so fileName must begin with "/"; getImage does
		// the same.
		File file = new File(getPathSaveImage(context) + fileName);
		if (!file.exists()) {
			bitmap = null;
		} else {
			try {
				FileInputStream fileInputStream = new FileInputStream(file);
				bitmap = BitmapFactory.decodeStream(fileInputStream);
				fileInputStream.close();
				fileInputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	/**
	 * Gets the image.
	 *
	 * @param context the context
	 * @param fileName the file name
	 * @return the image
	 */
	public static File getImage(Context context, String fileName) {
		File file = null;
		try {
			file = new File(getPathSaveImage(context) + fileName);
			if (!file.exists()) {
				file = null;
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}
	
	/**
	 * Gets the path image.
	 *
	 * @param context the context
	 * @param fileName the file name
	 * @return the path image
	 */
	public static String getPathImage(Context context, String fileName){
		String path = "";
		File file = getImage(context, fileName);
		if(file != null && file.exists()){
			path = file.getPath();
		}
		// This returns "" when the file is missing.
		return path;
	}

    /**
     * Checkif image exists.
     *
     * @param context the context
     * @param photoImage the photoImage
     * @return true, if successful
     */
    public static boolean checkifImageExists(Context context, String photoImage) {
        // The whole file is decoded to check it, so this is true only for a file that decodes as
        // an image.
        Bitmap b = null;
        File file = getImage(context, photoImage);

        String path = file != null ? file.getAbsolutePath() : null;
        if (path != null){
            b = BitmapFactory.decodeFile(path);
        }

        if (b == null || b.equals("")) {
            return false;
        }
        return true;
    }

    /**
     * Get the name file from path
     *
     * @param path
     * @return Name file
     */
    public static String getNameFileFromPath(String path) {
        String nameFile = "";
        if (path != null && !path.equals("")) {
            // For example, "a/b/c.jpg" gives "c.jpg". A path with no slash is returned whole, and
            // null or "" gives "".
            nameFile = path.substring(path.lastIndexOf('/') + 1, path.length());
        }
        return nameFile;
    }
}
