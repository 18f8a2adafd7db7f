/*
 * Builds the app's paths from the external storage root: the save dir, the web dir with a base dir
 * per download, the image dir and the public downloads dir. All of them end in a slash except the
 * downloads path. The other methods delete trees, write HTML files and complete a freshly
 * downloaded base dir. mergeTmpAndNewBaseDirs reads the temporary and current base paths from
 * Model and copies in whatever the download lacks, first from the current dir, then from the
 * bundled assets, without overwriting. Only storeHTMLFile is an instance method.
 */
package com.fennotix.util;

import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.fennotix.TinyApplication;
import com.fennotix.model.Model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the app keeps its files on external storage: the web dirs (templates, rendered pages,
 * downloaded asset dirs), the image dir and the downloads dir; plus the file chores on them.
 */
public class Storage {
	private static final String TAG = Storage.class.getName();

	/** The bundled templates and images, relative to the assets root. */
	private static final String ASSETS_WEB_DIR = "web";

	/** @return the external storage root, ending in "/" */
	public static String getSDCardRoot() {
		// Reads the environment on every call instead of caching the root.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}

	/** @return the app's save dir, relative to {@link #getSDCardRoot()}, ending in "/" */
	public static String getSaveDir() {
		return "tiny/";
	}

	/** @return the web dir, relative to {@link #getSDCardRoot()}, ending in "/" */
	public static String getSaveWebDir() {
		return getSaveDir() + "web/";
	}

	/**
	 * @param name the name of the base dir, e.g. a random UUID per asset download
	 * @return the absolute path of that dir under the web dir, ending in "/"; the dir is created
	 */
	public static String getSaveWebDir(String name) {
		// E.g. name "abc" gives <root>/tiny/web/abc/.
		String path = getSDCardRoot() + getSaveWebDir() + name + "/";
		File dir = new File(path);
		// mkdirs is tried only when the dir is missing; a failure is logged, and the path is
		// returned either way.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.e(TAG, "Failed to create " + path);
		}
		return path;
	}

	/** @return the absolute path of the dir of downloaded images, ending in "/" */
	public static String getSaveImageDir() {
		return getSDCardRoot() + getSaveDir() + "images/";
	}

	/** @return the public downloads dir (log files, the downloaded APK) */
	public static File getDownloadsDir() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

	/** @return the absolute path of {@link #getDownloadsDir()}, without a trailing "/" */
	public static String getDownloadsDirPath() {
		return getDownloadsDir().getAbsolutePath();
	}

	/**
	 * Deletes the dir or file at the path with all it holds. A path that does not exist on the
	 * file system, such as "/android_asset/web/", is left alone.
	 */
	public static void deleteDirRecursively(String path) {
		// A blank path is refused and logged instead of resolved.
		if (path == null || path.length() < 1) {
			Log.e(TAG, "The path to delete is blank.");
			return;
		}
		File file = new File(path);
		// Checking existence first keeps asset URLs and stale paths from logging delete failures.
		if (!file.exists()) {
			if (TinyApplication.DEBUG) Log.d(TAG, "Nothing to delete at " + path);
			return;
		}
		deleteRecursively(file);
	}

	private static void deleteRecursively(File file) {
		// listFiles gives null for a plain file or an unreadable dir; only the entry itself is
		// deleted then.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		// Children go first because File.delete removes only empty dirs; a failure is logged and
		// the walk goes on.
		if (!file.delete()) {
			Log.e(TAG, "Failed to delete " + file.getAbsolutePath());
		}
	}

	/** Deletes the file if it is there; a null file is ignored. */
	public static void deleteFileIfExists(File file) {
		// Short-circuit order means a null or missing file is not an error; only a failed delete
		// of an existing file is logged.
		if (file != null && file.exists() && !file.delete()) {
			Log.e(TAG, "Failed to delete " + file.getAbsolutePath());
		}
	}

	/**
	 * Makes the temporary base dir complete: the asset download brings only the assets the
	 * backend lists, so every file it lacks is copied from the current base dir (when that is a
	 * real dir) and then from the bundled web assets. Files already there are kept.
	 */
	public static void mergeTmpAndNewBaseDirs() {
		String tmpBaseDirPath = Model.getTemporaryBaseDirPath();
		String baseDirPath = Model.getBaseDirPath();
		// Nothing to merge when there is no temporary dir, when it is the current base dir itself,
		// or when it lies in the read-only assets.
		if (tmpBaseDirPath == null || tmpBaseDirPath.equals(baseDirPath) || tmpBaseDirPath.contains("/android_asset/")) {
			Log.w(TAG, "No temporary base dir to merge into: " + tmpBaseDirPath);
			return;
		}
		File tmpBaseDir = new File(tmpBaseDirPath);
		if (TinyApplication.DEBUG) Log.d(TAG, "Completing " + tmpBaseDirPath + " from " + baseDirPath + " and the assets.");
		try {
			// Skipped when Model reports the base dir as the assets folder, which the next step
			// covers. Running first means a file from the current dir takes its place before the
			// bundled one is tried.
			if (!Model.baseDirPointsToAssetsFolder()) {
				copyMissingFiles(new File(baseDirPath), tmpBaseDir);
			}
			// Runs last, so a bundled file only fills a gap left by both the download and the
			// current dir.
			copyMissingAssets(TinyApplication.getInstance().getAssets(), ASSETS_WEB_DIR, tmpBaseDir);
		} catch (Throwable t) {
			// Any failure stops the merge at that file, and the error is only logged, not thrown.
			Log.e(TAG, "Fail in mergeTmpAndNewBaseDirs()", t);
		}
	}

	/** Copies each file under source that target lacks, keeping the relative paths. */
	private static void copyMissingFiles(File source, File target) throws Exception {
		File[] children = source.listFiles();
		if (children == null) {
			Log.w(TAG, "Not a readable dir: " + source);
			return;
		}
		for (File child : children) {
			File targetChild = new File(target, child.getName());
			// Recurses even when the target dir doesn't exist yet; it is created when its first
			// file is copied.
			if (child.isDirectory()) {
				copyMissingFiles(child, targetChild);
			} else if (!targetChild.exists()) {
				// Parent dirs are created only when a file needs them, so source dirs holding no
				// files leave no empty dirs in the target.
				targetChild.getParentFile().mkdirs();
				Files.copy(child, targetChild);
				if (TinyApplication.VERBOSE) Log.v(TAG, "Copied " + child + " => " + targetChild);
			}
		}
	}

	/** Copies each asset under assetPath that target lacks; an asset with no children is a file. */
	private static void copyMissingAssets(AssetManager assets, String assetPath, File target) throws Exception {
		// AssetManager.list gives bare names, so each child path is rebuilt with a slash.
		for (String name : assets.list(assetPath)) {
			String childPath = assetPath + "/" + name;
			File targetChild = new File(target, name);
			String[] grandChildren = assets.list(childPath);
			// A non-empty listing means a dir to recurse into; otherwise the entry is copied as a
			// file.
			if (grandChildren != null && grandChildren.length > 0) {
				copyMissingAssets(assets, childPath, targetChild);
			} else if (!targetChild.exists()) {
				targetChild.getParentFile().mkdirs();
				InputStream in = assets.open(childPath);
				OutputStream out = new FileOutputStream(targetChild);
				// The finally closes both streams even when the copy fails part way.
				try {
					ByteStreams.copy(in, out);
				} finally {
					in.close();
					out.close();
				}
				if (TinyApplication.VERBOSE) Log.v(TAG, "Copied asset " + childPath + " => " + targetChild);
			}
		}
	}

	/**
	 * Writes the html into a file: a bare name (no "/") goes into the web dir, where
	 * DealDetailFragment loads "&lt;dealId&gt;.html" from; a path is used as given.
	 */
	public void storeHTMLFile(String nameOrPath, String html) {
		if (nameOrPath == null || nameOrPath.length() < 1) {
			Log.e(TAG, "The name of the HTML file is blank, not storing it.");
			return;
		}
		// E.g. "42.html" becomes <root>/tiny/web/42.html, while "/x/42.html" is used unchanged.
		String path = nameOrPath.contains("/") ? nameOrPath : getSDCardRoot() + getSaveWebDir() + nameOrPath;
		if (TinyApplication.DEBUG) Log.d(TAG, "Storing HTML into " + path);
		// Writing, and the handling of its failures, are left to Utils.writeToFile.
		Utils.writeToFile(path, html);
	}
}
