/*
 * Reads and writes whole strings to app-private files, checks whether a cache write fits under a 5
 * MiB cap and into free space, and closes streams while ignoring close errors. Failures are
 * swallowed: readFile then returns an empty string and writeFile returns without reporting.
 */
package com.valrelia.android.utils;

import android.content.Context;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import org.apache.http.util.EncodingUtils;

/**
 * File操作
 * 
 */
public class FileUtils {
	/**
	 * ファイルを読み込む
	 * 
	 * @param context
	 * @param fileName
	 * @return
	 */
	public static String readFile(Context context, String fileName) {
		// Stays "" when the file is missing or reading throws.
		String result = "";
		FileInputStream fin = null;
		try {
			// ファイル内容を読む
			fin = context.openFileInput(fileName);
			// リードバイトブフファ形成
			byte[] buffer = new byte[fin.available()];
			// すべてのバイト読み込む
			fin.read(buffer);

			result = EncodingUtils.getString(buffer, "utf-8");
		} catch (Exception e) {
		} finally {
			closeQuietly(fin);
		}
		return result;
	}

	/**
	 * ファイル書き込みバイト書き込み
	 * 
	 * @param context
	 * @param fileName
	 * @param params
	 */
	public static void writeFile(Context context, String fileName, String params) {
		FileOutputStream out = null;
		try {
			// MODE_PRIVATE replaces any earlier contents of the file; the text is encoded with the
			// platform default charset.
			out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			byte[] bytes = params.getBytes();
			out.write(bytes);
		} catch (Exception e) {

		} finally {
			// close output stream
			closeQuietly(out);
		}

	}

	/**
	 * キャッシュを書き込むことができるかいなか
	 * 
	 * @param context
	 * @param content
	 * @return true書き込みができる-false書き込みはできません
	 */
	public static boolean canWriteCache(Context context, String content) {
		File file = context.getFilesDir();
		long exFileSize = 0;
		long contentSize = 0;
		// The current size of this cache file is counted as reclaimable space, since the new
		// content replaces it.
		File apiParamsCache = new File(file, "collectApi_params_cache");
		exFileSize = apiParamsCache.length();
		contentSize = content.getBytes().length;
		// 5 * 1024 * 1024 is 5,242,880 bytes.
		if (contentSize > 5 * 1024 * 1024)
			return false; // ファイルサイズの限界は5m、制限を超えると行わないキャッシュ
		try {
			StatFs statfs = new StatFs(file.getPath());
			long blocSize = statfs.getBlockSize();
			// Example: an existing 1,000-byte file plus 2 free 4,096-byte blocks allows up to
			// 9,192 bytes, so 10,000 bytes is refused; the product is computed as long because
			// blocSize is long.
			if (contentSize > exFileSize + statfs.getAvailableBlocks() * blocSize)
				return false; // 空き容量が足りない
		} catch (IllegalArgumentException e) {
		}
		// If StatFs rejects the path with IllegalArgumentException, the space check is skipped and
		// true is returned.
		return true;
	}

	/**
	 * Closes an InputStream, OutputStream, Writer or Reader and ignores IOException; null and any
	 * other type do nothing.
	 */
	public static void closeQuietly(Object closeable) {
		// if null return
		if (closeable == null)
			return;

		try {

			if (closeable instanceof InputStream) {
				((InputStream) closeable).close();
				return;
			}

			if (closeable instanceof OutputStream) {
				((OutputStream) closeable).close();
				return;
			}

			if (closeable instanceof Writer) {
				((Writer) closeable).close();
				return;
			}

			if (closeable instanceof Reader) {
				((Reader) closeable).close();
				return;
			}
		} catch (IOException ignored) {

		}
	}
}
