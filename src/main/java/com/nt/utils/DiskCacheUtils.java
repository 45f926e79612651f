/*
 * Keeps downloaded files in a DiskLruCache on local storage, one cache per file category, keyed by
 * the MD5Util.MD5EX value of the source URL, and reports how much space the category folders use.
 * Each cache method opens its own DiskLruCache on the directory from getDiskCacheDir, versioned by
 * the app's versionCode, then does one lookup, write or delete and closes it. syncCacheFile2Local
 * downloads through downloadUrlToStream into an entry, asynCacheFile2Local runs that on a new
 * thread and reports through AsyEvent, and getCacheFile or getDiskCacheFilePath read the entry
 * back. The size helpers walk folders recursively and format the byte total.
 */
package com.nt.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.jakewharton.disklrucache.DiskLruCache;
import com.nt.event.AsyEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

public class DiskCacheUtils {

	/**
	 * Subfolder names that getDiskCacheDir puts under the category folder; the cache methods here
	 * all pass CACHE_TYPE_DISKLRU.
	 */
	public static final String CACHE_TYPE_DISKLRU = "DiskLruCache";
	public static final String CACHE_TYPE_IMGLOADER = "ImgLoaderCache";
	/**
	 * Category codes read by getDiskCacheDir and getDiskCacheSize: 1 selects image, 2 video and 3
	 * txt; for cache paths any other value goes to the other folder.
	 */
	public static final int CACHE_FILE_TYPE_IMG = 1;
	public static final int CACHE_FILE_TYPE_VIDEO = 2;
	public static final int CACHE_FILE_TYPE_TXT = 3;

	/**
	 * Only getDiskCacheSize gives 4 its own branch, reporting just the FileUtils resource-image
	 * folder; getDiskCacheDir maps it to other.
	 */
	public static final int CACHE_TYPE_RESOURCE = 4;

	/**
	 * 缓存文件大小
	 */
	private static final long MAX_CACHE_SIZE = 100 * 1024 * 1024;// This cache
																	// uses
																	// 100MB of
																	// disk
																	// space
	/**
	 * 获取缓存文件路径<br>
	 * 通过url获取缓存文件路径<br>
	 * @param context
	 * @param cacheFileType
	 * @param url
	 * @return
	 */
	public static String getDiskCacheFilePath(Context context, int cacheFileType, String url) {
		// The get call decides hit or miss without touching the file system; the snapshot is
		// closed at once because only its existence matters, and the cache is closed before the
		// path is built.
		try {
			String key = MD5Util.MD5EX(url);
			DiskLruCache mDiskLruCache = DiskLruCache.open(getDiskCacheDir(context, cacheFileType, CACHE_TYPE_DISKLRU), getAppVersion(context), 1, MAX_CACHE_SIZE);
			DiskLruCache.Snapshot snapshot;
			try {
				snapshot = mDiskLruCache.get(key);
				if (snapshot != null)
					snapshot.close();
			} finally {
				mDiskLruCache.close();
			}
			if (snapshot != null) {

				// With a value count of 1, DiskLruCache stores a committed entry's single value in
				// a file named key plus .0, so the path is rebuilt from the directory and key; the
				// exists check returns null rather than a path to a missing file.
				File file = new File(getDiskCacheDir(context, cacheFileType, CACHE_TYPE_DISKLRU) + File.separator + key + ".0");
				if (file.exists())
					return file.getAbsolutePath();

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取缓存图片<br>
	 * <font color="red">因为BitmapFactory.decodeStream()的原因，所以获取的缓存文件必须为图片类型</font>
	 * @param context
	 * @param cacheFileType
	 * @param url
	 * @return
	 */
	public static Bitmap getCacheFile(Context context, int cacheFileType, String url) {
		InputStream inputStream = null;
		DiskLruCache mDiskLruCache = null;
		try {
			String key = MD5Util.MD5EX(url);
			mDiskLruCache = DiskLruCache.open(getDiskCacheDir(context, cacheFileType, CACHE_TYPE_DISKLRU), getAppVersion(context), 1, MAX_CACHE_SIZE);
			DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
			// On a miss the method returns null, and the finally block still closes the cache.
			if (snapshot == null)
				return null;

			inputStream = snapshot.getInputStream(0);
			// decodeStream returns null when the bytes are not an image, so video or text entries
			// also come back as null.
			return BitmapFactory.decodeStream(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (mDiskLruCache != null) {
				try {
					mDiskLruCache.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * 异步来缓存文件，异步返回执行情况
	 * @param context
	 * @param cacheFileType
	 * @param remoteUrl
	 * @param event
	 */
	public static void asynCacheFile2Local(final Context context, final int cacheFileType, final String remoteUrl, final AsyEvent event) {
		// Runs on a plain new Thread, so every AsyEvent callback fires on that worker thread, not
		// on the caller's; onStart comes first whenever event is non-null.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (event != null)
					event.onStart();
				int result = syncCacheFile2Local(context, cacheFileType, remoteUrl);
				// -1 means no network and is reported as onFailure with the text -1; 1 reports
				// onSuccess with the URL, and 0 (busy editor, download or write failure) reports
				// onFailure with the URL.
				if (result == -1) {
					if (event != null)
						event.onFailure("-1");
				} else {
					if (result == 1) {
						if (event != null)
							event.onSuccess(remoteUrl);
					} else {
						if (event != null)
							event.onFailure(remoteUrl);
					}
				}
			}

		}).start();
	}

	/**
	 * 同步缓存文件 ，如果网络不存在，那么文件不会被缓存 同时更新之前以缓存的文件<br>
	 * <font color="red">建议：此方法建议放在get方法之前启动运行</font><br>
	 * 比如连续获取图片那么将forloop放置在子线程来运行获取图片就不会很卡
	 * @param context
	 * @param cacheFileType
	 * @param url
	 * @return 0为失败，1为成功，-1网络不存在
	 */
	public static int syncCacheFile2Local(Context context, int cacheFileType, String url) {

		int result = 0;
		DiskLruCache mDiskLruCache = null;
		BufferedOutputStream outputStream = null;
		try {
			// The network check comes before the cache is opened, so an offline call returns -1
			// without creating any cache folder.
			if (!Utils.isNetworkConnected(context)) {
				return -1;
			}
			String key = MD5Util.MD5EX(url);
			mDiskLruCache = DiskLruCache.open(getDiskCacheDir(context, cacheFileType, CACHE_TYPE_DISKLRU), getAppVersion(context), 1, MAX_CACHE_SIZE);

			// edit returns null while another editor is open for the same key, which leaves result
			// at 0 without downloading.
			DiskLruCache.Editor editor = mDiskLruCache.edit(key);
			if (editor != null) {
				outputStream = new BufferedOutputStream(editor.newOutputStream(0), 8 * 1024);
				// A successful download commits the entry and replaces any earlier value for the
				// key; a failed one aborts so no partial value becomes readable. flush writes the
				// journal in both cases.
				if (downloadUrlToStream(url, outputStream)) {
					editor.commit();
					mDiskLruCache.flush();
					result = 1;
				} else {
					editor.abort();
					mDiskLruCache.flush();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (mDiskLruCache != null) {
				try {
					mDiskLruCache.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * 获取缓存路径分类
	 * @param context
	 * @param cacheFileType 
	 * @param type
	 * @return
	 */
	public static File getDiskCacheDir(Context context, int cacheFileType, String type) {
		File dir = null;
		String cachePath = getBaseCachePath(context);
		// Example: CACHE_FILE_TYPE_VIDEO with CACHE_TYPE_DISKLRU gives base/video/DiskLruCache;
		// the folders are created when missing.
		if (cacheFileType == CACHE_FILE_TYPE_IMG) {
			dir = new File(cachePath + File.separator + "image" + File.separator + type);
		} else if (cacheFileType == CACHE_FILE_TYPE_VIDEO) {
			dir = new File(cachePath + File.separator + "video" + File.separator + type);
		} else if (cacheFileType == CACHE_FILE_TYPE_TXT) {
			dir = new File(cachePath + File.separator + "txt" + File.separator + type);
		} else {
			dir = new File(cachePath + File.separator + "other" + File.separator + type);
		}
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	private static String getBaseCachePath(Context context) {
		// Check if media is mounted or storage is built-in, if so, try and use
		// external cache dir
		// otherwise use internal cache dir
		final boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable();// 外部存储是否可用
		if(isMounted){
			// getExternalCacheDir can return null even when storage reports mounted, so the
			// internal cache dir is the fallback.
			final File externalDir = context.getExternalCacheDir();// 外标存储cache路径
			if (externalDir != null) {
				return externalDir.getPath();
			}
		}
		return context.getCacheDir().getPath();// 数据存储的cache路径
	}

	// 获取版本号
	private static int getAppVersion(Context context) {
		try {
			// versionCode is the DiskLruCache app version, and opening with a different value
			// makes the library discard the existing entries, so an app update starts each cache
			// empty; a failed lookup falls back to 1.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 1;
	}

	private static boolean downloadUrlToStream(String urlString, BufferedOutputStream outputStream) {
		L.e("文件的服务器地址 : " + urlString);
		HttpURLConnection urlConnection = null;
		BufferedInputStream in = null;
		try {
			// Only an HTTP 200 response is copied; any other status or an IOException returns
			// false and the caller aborts the edit. Bytes are copied one at a time through the two
			// 8 KB buffers until read returns -1.
			final URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = new BufferedInputStream(urlConnection.getInputStream(), 8 * 1024);
				int b;
				while ((b = in.read()) != -1) {
					outputStream.write(b);
				}
			} else {
				return false;
			}
			return true;
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				if (in != null)
					in.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * 清除缓存
	 * @param context
	 * @param cacheType 缓存文件类型
	 */
	public static void clearDiskCache(Context context, int cacheType) {
		try {
			// delete closes the cache and removes its whole directory, so every entry of that
			// category goes, journal included.
			DiskLruCache mDiskLruCache = DiskLruCache.open(getDiskCacheDir(context, cacheType, CACHE_TYPE_DISKLRU), getAppVersion(context), 1, MAX_CACHE_SIZE);
			mDiskLruCache.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 递归删除文件目录
	 * @param file  file.listFiles()
	 */
	public static void recursionDeleteFile(File file) {
		// Deletes everything beneath file but not file itself. listFiles returns null for a plain
		// file or an unreadable path, which ends the recursion; each child folder is emptied
		// before its own delete, since a non-empty folder cannot be deleted.
		File[] files = file.listFiles();
		if (files == null)
			return;
		for (File tmp : files) {
			if (tmp.isDirectory()) {
				recursionDeleteFile(tmp);
				try {
					tmp.delete();
				} catch (Exception e) {
					// ignore
				}
			} else if (tmp.exists()) {
				// For a plain file the recursive call returns at once because listFiles gives
				// null; only the delete does work.
				recursionDeleteFile(tmp);
				try {
					tmp.delete();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	/**
	 * 获取单个分类缓存大小
	 * @param context
	 * @return
	 */
	public static String getDiskCacheSize(Context context, int cacheType) {
		String cacheSize = "";
		String cachePath = getBaseCachePath(context);
		if (cacheType == CACHE_FILE_TYPE_IMG) {
			// Image and video totals add the matching FileUtils resource folder to the cache
			// folder before formatting; the other branches format one folder through
			// getFolderSize.
			cacheSize = formatFileSize(getFileSize(new File(cachePath, "image")) + getFileSize(new File(FileUtils.getResourceImages())));
		} else if (cacheType == CACHE_FILE_TYPE_VIDEO) {
			cacheSize = formatFileSize(getFileSize(new File(cachePath, "video")) + getFileSize(new File(FileUtils.getResourceVideos())));
		} else if (cacheType == CACHE_FILE_TYPE_TXT) {
			cacheSize = getFolderSize(new File(cachePath, "txt"));
		} else if(cacheType == CACHE_TYPE_RESOURCE){
			L.d("cacheFileType:" + cacheType);
			cacheSize = getFolderSize(new File(FileUtils.getResourceImages()));
		}else {
			cacheSize = getFolderSize(new File(cachePath, "other"));
		}
		return cacheSize;
	}

	/**
	 * 获取文件大小
	 * @param folder
	 * @return
	 */
	public static String getFolderSize(File folder) {

		long fileSize = 0;
		fileSize = getFileSize(folder);
		return formatFileSize(fileSize);
	}

	/**
	 * 递归
	 * @param f
	 * @return
	 */
	private static long getFileSize(File f) {
		// Sums file lengths under f recursively; a plain file or a missing path gives 0 because
		// listFiles returns null, and an exception returns whatever was summed so far.
		long size = 0;
		try {
			if (f != null) {
				File flist[] = f.listFiles();
				if (flist != null) {
					for (int i = 0; i < flist.length; i++) {
						if (flist[i].isDirectory()) {
							size = size + getFileSize(flist[i]);
						} else {
							size = size + flist[i].length();
						}
					}
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		return size;
	}

	public static String formatFileSize(long value) {
		DecimalFormat df = new DecimalFormat("0.00");
		String fileSizeString = "";
		// Zero prints 0.00M, without the B used by the other cases. Below 1 GiB the size is shown
		// in MB with two decimals, e.g. 5242880 bytes gives 5.00MB and 1536 bytes gives 0.00MB;
		// from 1073741824 bytes on it switches to GB. DecimalFormat uses the default locale, so
		// the separator may be a comma.
		if (value == 0) {
			fileSizeString = "0.00M";
		} else if (value < 1024 * 1024 * 1024) {
			fileSizeString = df.format((double) value / 1048576) + "MB";
		} else {
			fileSizeString = df.format((double) value / 1073741824) + "GB";
		}
		return fileSizeString;
	}

}
