package com.sydetia.pos.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.sydetia.pos.data.T_TRANS_OBJECT;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 待上传的签购单: the slip pictures (picFolder) and the serialized transactions (objFolder). A
 * slip is saved as a pair under one name, so that index i of Getpic and Getobj is the same one.
 * initSdcard must run before the writers.
 */
public class UplodUtil {
	public static String picFolder;
	public static String objFolder;

	public static void initSdcard(Context context) {
		File root = context.getExternalFilesDir(null);
		if (root == null) {
			root = context.getFilesDir();
		}
		File pic = new File(root, "mpos/pic");
		File obj = new File(root, "mpos/obj");
		pic.mkdirs();
		obj.mkdirs();
		picFolder = pic.getAbsolutePath();
		objFolder = obj.getAbsolutePath();
	}

	public static List<String> Getpic(String folder) {
		return list(folder, ".jpg");
	}

	public static List<String> Getobj(String folder) {
		return list(folder, ".obj");
	}

	private static List<String> list(String folder, String suffix) {
		List<String> paths = new ArrayList<String>();
		File[] files = new File(folder).listFiles();
		if (files == null) {
			return paths;
		}
		Arrays.sort(files);
		for (File f : files) {
			if (f.getName().endsWith(suffix)) {
				paths.add(f.getAbsolutePath());
			}
		}
		return paths;
	}

	/** Saves the slip picture as picFolder/name.jpg. */
	public static boolean savePic(Bitmap bitmap, String name) {
		try {
			FileOutputStream out = new FileOutputStream(new File(picFolder, name + ".jpg"));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			return true;
		} catch (Exception e) {
			Log.e("lyj", "保存图片失败", e);
			return false;
		}
	}

	/** Saves the transaction as objFolder/name.obj. */
	public static boolean writeObjectToSDcard(T_TRANS_OBJECT object, String name) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(objFolder, name + ".obj")));
			out.writeObject(object);
			out.close();
			return true;
		} catch (Exception e) {
			Log.e("lyj", "保存交易失败", e);
			return false;
		}
	}

	public static T_TRANS_OBJECT readObjectFromSDcard(File file) {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			T_TRANS_OBJECT object = (T_TRANS_OBJECT) in.readObject();
			in.close();
			return object;
		} catch (Exception e) {
			Log.e("lyj", "读取交易失败", e);
			return null;
		}
	}
}
