/*
 * Installs a database shipped in assets into the app's databases directory, either from a zip
 * (copySqliteAndZip) or from a plain .db file (copySqlite). Both methods skip the work when the
 * target file exists, and both stream through copy(). An IOException is printed and swallowed, so
 * callers get no failure signal.
 */
package com.jalrovel.fzh.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import android.content.Context;

/************************************************************************/
/* 把assets中自带的数据库复制到应用的databases目录(已存在则不复制)           */
/************************************************************************/
public class SqliteUtil {

	/**
	 * 解压assets/<name>.zip中的<name>.db到databases目录
	 */
	public static void copySqliteAndZip(Context context, String name) {
		File dbFile = context.getDatabasePath(name + ".db");
		// Only the first run copies; an existing file is kept as it is, so a newer asset does not
		// replace it.
		if (dbFile.exists()) {
			return;
		}
		// getDatabasePath only builds the path; mkdirs creates the directory before the output
		// stream opens the file.
		dbFile.getParentFile().mkdirs();
		try {
			ZipInputStream zin = new ZipInputStream(context.getAssets().open(name + ".zip"));
			try {
				ZipEntry entry;
				while ((entry = zin.getNextEntry()) != null) {
					// Only the entry named <name>.db is extracted; if no entry matches, no file is
					// written.
					if (entry.getName().equals(name + ".db")) {
						copy(zin, dbFile);
						break;
					}
				}
			} finally {
				zin.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 复制assets/<name>.db到databases目录
	 */
	public static void copySqlite(Context context, String name) {
		File dbFile = context.getDatabasePath(name + ".db");
		if (dbFile.exists()) {
			return;
		}
		dbFile.getParentFile().mkdirs();
		try {
			InputStream in = context.getAssets().open(name + ".db");
			try {
				copy(in, dbFile);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void copy(InputStream in, File dbFile) throws IOException {
		OutputStream out = new FileOutputStream(dbFile);
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			out.close();
		}
	}
}
