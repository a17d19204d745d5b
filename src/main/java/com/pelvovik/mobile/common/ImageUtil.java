/*
 * Collects image helpers around Universal Image Loader's caches, bitmap encoding and the UpYun
 * image store. Uploads run on one fixed pool of three threads and report progress back through an
 * Android Handler. getUpyunInstance creates the UpYunClient once, on first use. resampleImage2Size
 * chains a bounds-only decode, power-of-two subsampling and compressImg2Size to limit both the
 * pixel size and the byte size of an image.
 */
package com.pelvovik.mobile.common;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import com.UpYun;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.ui.CameraImplActivity;
import com.upyun.UpYunUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Image options, caches, bitmap conversions and the image store (UpYun).
 */
public class ImageUtil {
	private static final String TAG = ImageUtil.class.getSimpleName();
	/** Image store settings. */
	public static final String UPYUN_BUCKET = "tripweb-test1";
	public static final String UPYUN_OPERATOR = "YOUR_UPYUN_OPERATOR";
	public static final String UPYUN_PASSWORD = "YOUR_UPYUN_PASSWORD";

	/**
	 * Shared by uploadImg and by callers of getService; at most three tasks run at once and the
	 * rest wait in the queue.
	 */
	private static final ExecutorService service = Executors.newFixedThreadPool(3);
	private static UpYunClient upyun;

	public static ExecutorService getService() {
		return service;
	}

	/**
	 * Builds a new options object on each call; RGB_565 stores 2 bytes per pixel with no alpha,
	 * and considerExifParams applies the EXIF orientation.
	 */
	public static DisplayImageOptions getDisplayImageOptions() {
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public static DisplayImageOptions fadeInOptions() {
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300)).build();
	}

	/** Drops the url from ImageLoader's memory and disk caches. */
	public static void clearImageCache(String url) {
		MemoryCacheUtils.removeFromCache(url, ImageLoader.getInstance().getMemoryCache());
		DiskCacheUtils.removeFromCache(url, ImageLoader.getInstance().getDiskCache());
	}

	/** Stores the bitmap in ImageLoader's disk cache as the image of url. */
	public static void writeImageCache(String url, Bitmap bitmap) {
		try {
			// Failures are only printed; the caller is not told.
			ImageLoader.getInstance().getDiskCache().save(url, bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** JPEG bytes of the bitmap. */
	public static InputStream bitmap2InputStream(Bitmap bm) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect. When needRecycle is true, the
		// bitmap is unusable after this call.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}

	/** JPEG bytes, lowering the quality in steps of 10 until they fit maxBytes (or quality 10). */
	public static byte[] compressImg2Size(Bitmap bmp, int maxBytes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Makes at most ten encodings, quality 100 down to 10, and the result may still exceed
		// maxBytes. For example, 300 KB at quality 100 with a 100 KB limit tries 90, 80 and so on
		// until one fits.
		while (out.size() > maxBytes && quality > 10) {
			out.reset();
			quality -= 10;
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		return out.toByteArray();
	}

	/** Decodes the file scaled down by powers of two to fit maxW x maxH, then compressed to maxKb. */
	public static Bitmap resampleImage2Size(String path, int maxW, int maxH, int maxKb) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// For example, a 4000x3000 file into 1280x1280: sample 2 still gives 2000 wide, while
		// sample 4 gives 1000x750 and fits, so the file decodes at a quarter scale. An undecodable
		// file leaves outWidth at -1, so the loop stops at 1 and the second decodeFile returns
		// null.
		while (opts.outWidth / sample > maxW || opts.outHeight / sample > maxH) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		// The bytes are JPEG-encoded to fit maxKb and decoded again, so the returned bitmap
		// carries the compression loss.
		byte[] data = compressImg2Size(BitmapFactory.decodeFile(path, opts), maxKb * 1024);
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static String inputStream2md5(InputStream is) {
		try {
			DigestInputStream in = new DigestInputStream(is, MessageDigest.getInstance("MD5"));
			byte[] buf = new byte[4096];
			// Reading through the DigestInputStream feeds every byte to MD5, so the loop body
			// stays empty.
			while (in.read(buf) != -1) {
			}
			in.close();
			// Signum 1 keeps the number positive and %032x restores leading zeros, so the result
			// is always 32 hex digits.
			return String.format("%032x", new BigInteger(1, in.getMessageDigest().digest()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String Bitmap2Md5(Bitmap bm) {
		// Hashes the quality-100 JPEG encoding, not the raw pixels.
		return inputStream2md5(bitmap2InputStream(bm));
	}

	/** A new camera output file in the app's pictures directory (type 1 image, else video). */
	public static File getOutputMediaFile(int mediaType) {
		File dir = AppContext.instance.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		// Names have one-second resolution, so two calls within the same second return the same
		// file.
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return new File(dir, mediaType == CameraImplActivity.MEDIA_TYPE_IMAGE ? "IMG_" + time + ".jpg" : "VID_" + time + ".mp4");
	}

	/** A bare path becomes a file:// Uri. */
	public static Uri ensureUri(Uri uri) {
		return uri.getScheme() == null ? Uri.fromFile(new File(uri.getPath())) : uri;
	}

	public static File getFileFromUri(Context context, Uri uri) {
		if ("content".equals(uri.getScheme())) {
			// A content Uri is resolved to its file through the media DATA column of the first
			// row; any other Uri is taken as a path.
			Cursor c = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			c.moveToFirst();
			File f = new File(c.getString(0));
			c.close();
			return f;
		}
		return new File(uri.getPath());
	}

	/**
	 * Writes data to the image store at path on the shared executor. The handler gets 2336 with
	 * arg1 = percent sent, then 547 when stored or -547 on failure.
	 */
	public static Future uploadImg(final String path, final byte[] data, final Handler handler) {
		return service.submit(new Runnable() {
			@Override
			public void run() {
				InputStream in = new FilterInputStream(new ByteArrayInputStream(data)) {
					int sent;

					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						// Counts bytes as writeFile pulls them; FilterInputStream.read(byte[])
						// also lands here, but single-byte read() is not counted. Progress for
						// 4096 of 10000 bytes is 40.
						int n = super.read(b, off, len);
						if (n > 0) {
							sent += n;
							handler.obtainMessage(2336, sent * 100 / data.length, 0).sendToTarget();
						}
						return n;
					}
				};
				try {
					// Any exception from the store ends in the failure message; the returned
					// Future lets the caller cancel the upload or wait for it.
					getUpyunInstance().writeFile(path, in, true, null);
					L.d(TAG, "uploaded " + path);
					handler.obtainMessage(547).sendToTarget();
				} catch (Exception e) {
					L.e(TAG, "upload " + path + " failed " + e);
					handler.obtainMessage(-547).sendToTarget();
				}
			}
		});
	}

	/**
	 * Synchronized so that concurrent first uploads share one client.
	 */
	public static synchronized UpYunClient getUpyunInstance() {
		if (upyun == null) {
			upyun = new UpYunClient();
		}
		return upyun;
	}

	/** The UpYun client plus the CDN purge, which the sdk does not offer. */
	public static class UpYunClient extends UpYun {

		UpYunClient() {
			super(UPYUN_BUCKET, UPYUN_OPERATOR, UPYUN_PASSWORD);
		}

		/** Purges the newline-separated urls from the CDN; blocks until the answer. */
		public boolean refresh(String urls) {
			// Does network I/O on the calling thread, so it must run off the main thread, where
			// Android throws NetworkOnMainThreadException.
			try {
				String date = UpYunUtils.getGMTDate();
				HttpURLConnection con = (HttpURLConnection) new URL(URLHelper.PURGE_URL).openConnection();
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				con.setRequestProperty("Date", date);
				// The signature is the MD5 of urls, bucket, date and password joined by "&", and
				// the same date string is sent in the Date header. bucketName, userName, password
				// and md5 come from UpYun.
				con.setRequestProperty("Authorization", "UpYun " + bucketName + ":" + userName + ":"
						+ md5(urls + "&" + bucketName + "&" + date + "&" + password));
				OutputStream out = con.getOutputStream();
				out.write(("purge=" + URLEncoder.encode(urls, "UTF-8")).getBytes("UTF-8"));
				out.close();
				int code = con.getResponseCode();
				// The error stream carries the body for status 400 and above. Only 200 counts as
				// success.
				L.d(TAG, "purge " + code + " " + StringUtils.readInputStream(code < 400 ? con.getInputStream() : con.getErrorStream()));
				return code == 200;
			} catch (IOException e) {
				L.e(TAG, "purge failed " + e);
				return false;
			}
		}
	}
}
