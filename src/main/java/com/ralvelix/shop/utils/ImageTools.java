package com.ralvelix.shop.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Photo file helpers: save as JPEG, delete, downsampled decode and size-capped re-encode.
 */
public class ImageTools {

	/** Re-encoding stops once the JPEG is at most this many KB. */
	private static final int MAX_KB = 100;

	/**
	 * Writes the bitmap as dir/photoName.jpg.
	 */
	public static void savePhotoToSDCard(Bitmap photoBitmap, String path, String photoName) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File photoFile = new File(path, photoName + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(photoFile);
			if (photoBitmap != null) {
				photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			}
		} catch (IOException e) {
			photoFile.delete();
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes dir/fileName; does nothing when the name is empty or the file is not there.
	 */
	public static void deletePhotoAtPathAndName(String path, String fileName) {
		if (CommonMethod.isEmpty(fileName)) {
			return;
		}
		File file = new File(path, fileName);
		if (file.isFile()) {
			file.delete();
		}
	}

	/**
	 * Decodes the image file, subsampled so that it is not much larger than ww x hh.
	 */
	public static Bitmap getimage(String srcPath, float ww, float hh) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, opts);
		int w = opts.outWidth;
		int h = opts.outHeight;
		int be = 1;
		if (w > h && w > ww) {
			be = (int) (w / ww);
		} else if (w < h && h > hh) {
			be = (int) (h / hh);
		}
		if (be <= 0) {
			be = 1;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = be;
		return BitmapFactory.decodeFile(srcPath, opts);
	}

	/**
	 * Re-encodes the bitmap as JPEG, lowering the quality until it is at most MAX_KB.
	 */
	public static Bitmap compressImage(Bitmap image) {
		if (image == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int options = 100;
		image.compress(Bitmap.CompressFormat.JPEG, options, baos);
		while (baos.toByteArray().length / 1024 > MAX_KB && options > 10) {
			baos.reset();
			options -= 10;
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		return BitmapFactory.decodeStream(isBm, null, null);
	}
}
