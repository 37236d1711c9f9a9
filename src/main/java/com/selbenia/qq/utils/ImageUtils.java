/*
 * Loads, caches, scales and writes bitmaps for avatars, large and small image variants and drafts.
 * It also provides helpers for rotation, flipping, sampled decoding, Base64 encoding and
 * content-URI path lookup. Disk reads share one RGB_565 options object. When a file cannot be
 * decoded or memory runs out, they fall back to placeholder bitmaps that are decoded on first use.
 * Avatars are looked up in the memory cache, then on disk, then over the network, and a network
 * reply is written back to both disk and cache.
 */
package com.selbenia.qq.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.Base64;
import android.util.Log;

import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
	/**
	 * Must be assigned before use: the placeholder getters read resources, readAvatar posts
	 * through httpRequest, and screenWidth bounds the avatar and draft sizes.
	 */
	public static Resources resources;
	public static HttpRequest httpRequest;
	public static int screenWidth;

	/**
	 * Without a sizeOf override the cache counts entries, so it holds at most 10 avatars and
	 * evicts the least recently used one.
	 */
	public static LruCache<String, Bitmap> avatarCache = new LruCache<>(10);
	private static Bitmap nullMax;
	private static Bitmap nullMin;
	private static Bitmap defaultAvatar;
	/**
	 * Shared by the disk reads below; RGB_565 stores 2 bytes per pixel instead of 4, which halves
	 * memory for opaque images but drops alpha.
	 */
	private static BitmapFactory.Options opt = new BitmapFactory.Options();
	static {
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
	}

	/**
	 * Decodes the large placeholder on the first call and reuses that bitmap afterwards.
	 */
	public static Bitmap getNullMax() {
		if (nullMax == null)
			nullMax = BitmapFactory.decodeResource(resources,R.drawable.null_max, opt);
		return nullMax;
	}

	public static Bitmap getNullMin() {
		if (nullMin == null)
			nullMin = BitmapFactory.decodeResource(resources, R.drawable.null_min, opt);
		return nullMin;
	}

	public static Bitmap getDefaultAvatar() {
		if (defaultAvatar == null)
			defaultAvatar = BitmapFactory.decodeResource(resources, R.drawable.avatar, opt);
		return defaultAvatar;
	}

	private static long lastClickTime;
	/**
	 * Returns true when called within 5000 ms of the last call that returned false; only a false
	 * result moves the window. Example, starting from 0: calls at 10000, 12000 and 15000 ms return
	 * false, true and false, since 15000−10000 is not below 5000.
	 */
	public static synchronized boolean isFastClick() {
		long time = System.currentTimeMillis();
		if (time - lastClickTime < 5000) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/**
	 * Writes three JPEG copies under the draft directory: id.raw at full size, id.max at most
	 * screenWidth wide and id.min at 128×128. Both scaled copies are square, so a 1080×1440 bitmap
	 * on a 720-pixel screen yields a 720×720 .max. An IOException is logged, and the files after
	 * the failing one are not written.
	 */
	public static void saveDraft(String id, Bitmap bitmap) {
		File dir = new File(FileUtiles.DRAFTPATH);
		if (!dir.exists())
			dir.mkdirs();
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(FileUtiles.DRAFTPATH + id + ".raw");
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();

			fileOutputStream = new FileOutputStream(FileUtiles.DRAFTPATH + id + ".max");
			int width = bitmap.getWidth();
			if (width > screenWidth) {
				Bitmap compressed = Bitmap.createScaledBitmap(bitmap, screenWidth, screenWidth, true);
				compressed.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			}else {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			}
			fileOutputStream.flush();
			fileOutputStream.close();

			fileOutputStream = new FileOutputStream(FileUtiles.DRAFTPATH + id + ".min");
			Bitmap compressed = Bitmap.createScaledBitmap(bitmap, 128, 128, true);
			compressed.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (IOException e) {
			Log.d("ImageUtils",e.getMessage());
		}
	}

	/**
	 * Returns the cached bitmap or a disk decode when one is available. Otherwise it returns the
	 * default avatar, and if no file exists it starts an asynchronous fetch that later fills disk
	 * and cache for the next call. A file that fails to decode or raises OutOfMemoryError also
	 * yields the default avatar, with no fetch.
	 */
	public static Bitmap readAvatar(final String id) {
		Bitmap bitmap = avatarCache.get(id);
		if (bitmap == null){
			File file = new File(FileUtiles.AVAPATH + id);
			if (file.exists()){
				try {
					bitmap = BitmapFactory.decodeFile(FileUtiles.AVAPATH + id, opt);
					if (bitmap != null){
						long fileSize = file.length()/1024;
						int memorySize = bitmap.getByteCount()/1024;
						int w=bitmap.getWidth(),h=bitmap.getHeight();
						Log.d("bitamp","头像：文件大小："+fileSize+"KB 占用内存："+memorySize+"KB "+w+","+h);
						avatarCache.put(id, bitmap);
						return bitmap;
					}
				}catch (OutOfMemoryError e){
					Log.d("bitamp","内存不够了");
				}
			}else {
				httpRequest.post(App.HOST + "/avatar/get", ImmutableMap.of("uid",id), new ObjectListener<Bitmap>() {
					@Override
					public void onResponse(Bitmap response) {
						// Shrinks the reply to a square of screenWidth/7, e.g. 154×154 on a
						// 1080-pixel screen; narrower replies are kept unchanged.
						if (response.getWidth() > screenWidth / 7)
							response = ThumbnailUtils.extractThumbnail(response, screenWidth / 7, screenWidth / 7);
						saveAvatar(response, id);
						// Must come after saveAvatar, which removes this id from the cache; in the
						// other order the fresh entry would be evicted at once.
						avatarCache.put(id, response);
					}
				});
			}
			if (defaultAvatar == null)
				defaultAvatar = BitmapFactory.decodeResource(resources, R.drawable.avatar, opt);
			bitmap = defaultAvatar;
		}
		return bitmap;
	}
	/**
	 * Overwrites the avatar file and drops the cached copy, so the next readAvatar decodes the new
	 * image from disk.
	 */
	public static void saveAvatar(Bitmap bitmap,String id) {
		File dir = new File(FileUtiles.AVAPATH);
		if (!dir.exists())
			dir.mkdirs();
		File file = new File(FileUtiles.AVAPATH + id);
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
			avatarCache.remove(id);
		} catch (IOException e) {
			Log.d("ImageUtils1",e.getMessage());
		}
	}

	/**
	 * Returns null when the file is absent, the large placeholder when decoding fails or memory
	 * runs out, and otherwise the decoded bitmap; the size logging does not change the result.
	 */
	public static Bitmap readMax(String id) {
		Bitmap bitmap = null;
		File file = new File(FileUtiles.MAXPATH + id);
		if (file.exists()){
			try {
				bitmap = BitmapFactory.decodeFile(FileUtiles.MAXPATH + id, opt);
				if (bitmap == null){
					Log.d("bitamp","图片文件错误");
					bitmap = getNullMax();
				}else {
					long fileSize = file.length()/1024;
					int memorySize = bitmap.getByteCount()/1024;
					int w=bitmap.getWidth(),h=bitmap.getHeight();
					Log.d("bitamp","文件大小："+fileSize+"KB 占用内存："+memorySize+"KB "+w+","+h);
				}
			}catch (OutOfMemoryError e){
				Log.d("bitamp","内存不够了");
				bitmap = getNullMax();
			}
		}
		return bitmap;
	}

	/**
	 * Same contract as readMax, using the small-variant directory and the small placeholder.
	 */
	public static Bitmap readMin(String id) {
		Bitmap bitmap = null;
		File file = new File(FileUtiles.MINPATH + id);
		if (file.exists()){
			try {
				bitmap = BitmapFactory.decodeFile(FileUtiles.MINPATH + id, opt);
				if (bitmap == null){
					Log.d("bitamp","图片文件错误");
					bitmap = getNullMin();
				}else {
					long fileSize = file.length()/1024;
					int memorySize = bitmap.getByteCount()/1024;
					int w=bitmap.getWidth(),h=bitmap.getHeight();
					Log.d("bitamp","文件大小："+fileSize+"KB 占用内存："+memorySize+"KB "+w+","+h);
				}
			}catch (OutOfMemoryError e){
				Log.d("bitamp","内存不够了");
				bitmap = getNullMin();
			}
		}
		return bitmap;
	}

	/**
	 * Creates the directory on demand and overwrites any existing file; no cache is touched.
	 */
	public static void saveMax(Bitmap bitmap,String id) {
		File dir = new File(FileUtiles.MAXPATH);
		if (!dir.exists())
			dir.mkdirs();
		File file = new File(FileUtiles.MAXPATH + id);
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (IOException e) {
			Log.d("ImageUtils2",e.getMessage());
		}
	}
	public static void saveMin(Bitmap bitmap,String id) {
		File dir = new File(FileUtiles.MINPATH);
		if (!dir.exists())
			dir.mkdirs();
		File file = new File(FileUtiles.MINPATH + id);
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (IOException e) {
			Log.d("ImageUtils1",e.getMessage());
		}
	}

	/**
	 * Returns null if compression or encoding throws.
	 */
	public static String bitmapToBase64(Bitmap bitmap) {
		// 要返回的字符串
		String reslut = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

			byte[] bitmapBytes = baos.toByteArray();

			baos.flush();
			baos.close();

			// URL-safe, matching the decode in ObjectRequest.
			reslut = Base64.encodeToString(bitmapBytes, Base64.URL_SAFE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return reslut;
	}

	/**
	 * 获取SD path
	 */
	public static String getSDPath() {
		File sdDir = null;
		// 判断sd卡是否存在
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
		} else {
			// When external storage is not mounted, the system root directory is returned instead.
			sdDir = Environment.getRootDirectory();
		}
		return sdDir.toString();
	}

	/**
	 * 旋转照片
	 */
	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		// 旋转图片 动作
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		Bitmap rotaingBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// The input is recycled, so callers must use only the returned bitmap afterwards.
		bitmap.recycle();
		return rotaingBitmap;
	}

	/**
	 * 翻转照片
	 */
	public static Bitmap reverseBitmap(int flag, Bitmap bmp) {
		// The values form a 3×3 matrix in row order: −1 in the first slot negates x (mirror left
		// to right), and −1 in the fifth negates y (mirror top to bottom). Only flags 0 and 1 fill
		// it.
		float[] flip = null;
		switch (flag) {
			// 水平翻转
			case 0: {
				flip = new float[]{-1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};
				break;
			}
			// 垂直翻转
			case 1: {
				flip = new float[]{1f, 0f, 0f, 0f, -1f, 0f, 0f, 0f, 1f};
				break;
			}
		}
		Matrix matrix = new Matrix();
		matrix.setValues(flip);
		// createBitmap moves the transformed image back into positive coordinates, so the result
		// keeps the source size.
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	}

	/**
	 * Reads the bounds first and picks a sample size from the shorter side. It then decodes and,
	 * if both sides still exceed 720, rescales so the shorter side becomes 720. Example: 3000×4000
	 * → sample 4 → 750×1000 → scale 750/720 ≈ 1.04 → about 720×960.
	 */
	public static Bitmap loadResizedBitmap(String filename) {
		BitmapFactory.Options ops = new BitmapFactory.Options();
		ops.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, ops);
		// 取宽高中较短的一边计算采样率
		float shorter = ops.outWidth;
		float height = ops.outHeight;
		if (!(height > shorter)) {
			shorter = height;
		}
		// Truncating division gives 0 or 1 for short sides under 1440, and either becomes 1;
		// BitmapFactory also rounds the sample size down to a power of two.
		int sampleSize = (int) (shorter / 720.0f);
		if (sampleSize <= 0) {
			sampleSize = 1;
		}
		ops.inJustDecodeBounds = false;
		ops.inDither = false;
		ops.inScaled = false;
		ops.inSampleSize = sampleSize;
		ops.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap resizedBmp = BitmapFactory.decodeFile(filename, ops);

		if ((resizedBmp.getWidth() > 720) && (resizedBmp.getHeight() > 720)) {
			float scale;
			if (resizedBmp.getHeight() > resizedBmp.getWidth()) {
				scale = resizedBmp.getWidth() * 1.0f;
			} else {
				scale = resizedBmp.getHeight() * 1.0f;
			}
			scale = scale / 720.0f;
			resizedBmp = ThumbnailUtils.extractThumbnail(resizedBmp, (int) (resizedBmp.getWidth() / scale), (int) (resizedBmp.getHeight() / scale));
		}
		return resizedBmp;
	}

	/**
	 * Uses the same two-pass decode as loadResizedBitmap, but the target is the dip size converted
	 * to pixels and the output uses RGB_565.
	 */
	public static Bitmap loadThumbnail(String filename, int dip,Context context) {
		int wd = ScreenUtils.dip2px(context, dip);
		BitmapFactory.Options ops = new BitmapFactory.Options();
		ops.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, ops);
		// 取宽高中较短的一边计算采样率
		float shorter = ops.outWidth;
		float height = ops.outHeight;
		if (!(height > shorter)) {
			shorter = height;
		}
		int sampleSize = (int) (shorter / wd);
		if (sampleSize <= 0) {
			sampleSize = 1;
		}
		ops.inJustDecodeBounds = false;
		ops.inDither = false;
		ops.inScaled = false;
		ops.inSampleSize = sampleSize;
		ops.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap resizedBmp = BitmapFactory.decodeFile(filename, ops);

		if ((resizedBmp.getWidth() > wd) && (resizedBmp.getHeight() > wd)) {
			float scale;
			if (resizedBmp.getHeight() > resizedBmp.getWidth()) {
				scale = resizedBmp.getWidth() * 1.0f;
			} else {
				scale = resizedBmp.getHeight() * 1.0f;
			}
			scale = scale / wd;
			resizedBmp = ThumbnailUtils.extractThumbnail(resizedBmp, (int) (resizedBmp.getWidth() / scale), (int) (resizedBmp.getHeight() / scale));
		}
		return resizedBmp;
	}

	/**
	 * Decodes any path with the shared options; a missing file gives null, and an undecodable file
	 * or lack of memory gives the small placeholder.
	 */
	public static Bitmap read(String path) {
		File file = new File(path);
		Bitmap bitmap = null;
		if (file.exists()){
			try {
				bitmap = BitmapFactory.decodeFile(path, opt);
				if (bitmap == null){
					Log.d("bitamp","图片文件错误");
					bitmap = getNullMin();
				}else {
					long fileSize = file.length()/1024;
					int memorySize = bitmap.getByteCount()/1024;
					int w=bitmap.getWidth(),h=bitmap.getHeight();
					Log.d("bitamp","文件大小："+fileSize+"KB 占用内存："+memorySize+"KB "+w+","+h);
				}
			}catch (OutOfMemoryError e){
				Log.d("bitamp","内存不够了");
				bitmap = getNullMin();
			}
		}
		return bitmap;
	}

	/**
	 * Returns the MediaStore DATA column only when the query yields exactly one row, otherwise
	 * null; a null uri returns null before any query.
	 */
	public static String getFilePathByUri(Context context,
										  Uri uri) {
		if (uri == null)
			return null;
		Cursor cursor = context.getContentResolver().query(uri, null,
				null, null, null);
		String path = null;
		try {
			if (cursor.getCount() == 1 && cursor.moveToFirst()) {
				path = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} finally {
			// Closing in finally releases the cursor even if the column lookup throws.
			cursor.close();
		}
		return path;
	}
}
