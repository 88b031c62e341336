/*
 * Reads and writes whole JSON objects as UTF-8 text, either from app assets (read only) or from
 * the app's private files directory. The internal reader, the writer and both read wrappers are
 * synchronized on the class, so within the process a read and a write never interleave. I/O and
 * JSON failures are logged and turned into a null result or a skipped write instead of exceptions.
 */
package jp.co.weltalin.android.yas.yaplugin;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

abstract class JsonFileStore {

	/**
	 * source must be "assets" or "private"; any other value returns null before anything is
	 * opened.
	 */
	private static synchronized JSONObject readJsonFile(Context context, String fileName, String source) {
		InputStream is = null;
		FileInputStream fi = null;
		BufferedReader reader = null;
		Boolean isError = false;
		StringBuilder buf = new StringBuilder();
		try {
			switch (source) {
				case "assets":
					is = context.getAssets().open(fileName);
					reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					break;
				case "private":
					fi = context.openFileInput(fileName);
					reader = new BufferedReader(new InputStreamReader(fi, "UTF-8"));
					break;
				default:
					return null;
			}
			String str;
			// readLine strips line breaks and the lines are joined with no separator. JSON parsing
			// accepts this because line breaks occur only as whitespace between tokens.
			while ((str = reader.readLine()) != null) {
				buf.append(str);
			}
		} catch (FileNotFoundException e) {
			LogUtil.warn("設定ファイルが見つかりませんでした。");
			LogUtil.logStackTrace(e);
			isError = true;
		} catch (IOException e) {
			LogUtil.warn("設定ファイルの読み込みに失敗しました。");
			LogUtil.logStackTrace(e);
			isError = true;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (is != null) {
					is.close();
				}
				if (fi != null) {
					fi.close();
				}
			} catch (IOException e) {
				LogUtil.warn("BufferReaderが正しく終了できませんでした。");
				LogUtil.logStackTrace(e);
			}
		}
		// Any read error returns null rather than parsing partial text.
		if (isError) {
			return null;
		}
		try {
			// An empty file gives "", which fails to parse and returns null.
			return new JSONObject(buf.toString());
		} catch (JSONException e) {
			LogUtil.warn("設定ファイルが正しいJSON形式ではありません。");
			LogUtil.logStackTrace(e);
			return null;
		}
	}

	static synchronized void writeJsonFile(Context context, String fileName, JSONObject json) {
		PrintWriter w = null;
		FileOutputStream f = null;

		// A null or empty object is refused, so an existing file is never replaced by "{}".
		if (json == null || json.length() == 0) {
			LogUtil.warn( "書き込むJSONObjectが不適切です。");
			return;
		}

		try {
			// MODE_PRIVATE replaces any existing content of the file instead of appending to it.
			f = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			w = new PrintWriter(new OutputStreamWriter(f, "UTF-8"));
			w.append(json.toString());
		} catch (FileNotFoundException e) {
			LogUtil.warn( "設定ファイルが見つかりませんでした。");
			LogUtil.logStackTrace(e);
		} catch (IOException e) {
			LogUtil.warn( "設定ファイルの書き込みに失敗しました。");
			LogUtil.logStackTrace(e);
		} finally {
			try {
				if (w != null) {
					// Closing the writer flushes the buffered text into the file before the stream
					// itself is closed.
					w.close();
				}
				if (f != null) {
					f.close();
				}
			} catch (IOException e) {
				LogUtil.warn( "FileOutputStreamが正しく終了できませんでした。");
				LogUtil.logStackTrace(e);
			} catch (SecurityException e) {
				LogUtil.warn("PrintWriterが正しく終了できませんでした。");
				LogUtil.logStackTrace(e);
			}
		}
	}

	/**
	 * Looks only at the private files directory, never at assets, by scanning the full file list.
	 */
	static boolean exists(Context context, String fileName) {
		String[] fileList = context.fileList();
		for (String f : fileList) {
			if (fileName.equals(f)) {
				return true;
			}
		}
		return false;
	}

	static synchronized JSONObject readPrivateJson(Context context, String fileName) {
		return readJsonFile(context, fileName, "private");
	}

	static synchronized JSONObject readAssetJson(Context context, String fileName) {
		return readJsonFile(context, fileName, "assets");
	}
}
