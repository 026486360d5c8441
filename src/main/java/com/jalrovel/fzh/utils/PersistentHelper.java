/*
 * Saves and loads Serializable objects as app-private files through a single shared instance. init
 * must run before getInstance, which throws otherwise. The Context from the first init is kept for
 * all later calls. readObject returns null on any failure, and removeObject deletes a file if it
 * exists.
 */
package com.jalrovel.fzh.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PersistentHelper {
	private Context context;
	private static PersistentHelper sInstance;

	private PersistentHelper(Context context) {
		this.context = context;
	}

	public static PersistentHelper getInstance() {
		if (sInstance == null) {
			throw new IllegalArgumentException("You must init it first!");
		}
		return sInstance;
	}

	/**
	 * Later calls ignore their context and return the existing instance.
	 */
	public static PersistentHelper init(Context context) {
		if (sInstance == null) {
			sInstance = new PersistentHelper(context);
		}
		return sInstance;
	}

	public synchronized boolean saveObject(Serializable ser, String file) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			// MODE_PRIVATE replaces any existing file of the same name.
			fos = context.openFileOutput(file, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(ser);
			oos.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Each stream is closed in its own try block; if the stream is null or close fails,
			// the empty catch swallows the error.
			try {
				oos.close();
			} catch (Exception e) {
			}
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	public Serializable readObject(String file) {
		// A missing file returns null before any stream is opened.
		if (!isExistDataCache(file))
			return null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			long openStart = System.currentTimeMillis();

			fis = context.openFileInput(file);
			System.out.println("打开耗时：" + (System.currentTimeMillis() - openStart));

			ois = new ObjectInputStream(fis);
			long readStart = System.currentTimeMillis();

			Serializable obj = (Serializable) ois.readObject();
			System.out.println("读取耗时：" + (System.currentTimeMillis() - readStart));

			return obj;
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
			// InvalidClassException means the stored data no longer matches its class, so the file
			// is deleted and later reads return null at the existence check.
			if (e instanceof InvalidClassException) {
				File data = context.getFileStreamPath(file);
				data.delete();
			}
		} finally {
			try {
				ois.close();
			} catch (Exception e) {
			}
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
		return null;
	}

	private boolean isExistDataCache(String cachefile) {
		boolean exist = false;
		File data = context.getFileStreamPath(cachefile);
		if (data.exists()) {
			exist = true;
		}
		return exist;
	}

	/**
	 * This method shares the instance lock with saveObject; readObject does not take it.
	 */
	public synchronized void removeObject(String file) {
		if (isExistDataCache(file)) {
			File data = context.getFileStreamPath(file);
			data.delete();
		}
	}
}
