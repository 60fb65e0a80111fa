/*
 * Opens a named resource by trying four places in turn: the thread's context class loader,
 * FileLoader's own class, a file under user.dir, then a file under user.dir's parent directory.
 */
package com.calmeto.g3.utils.common.datasource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * 资源文件加载器
 */
public class FileLoader {

	/**
	 * 根据文件名尝试加载文件
	 */
	public static InputStream loadFile(String fileName) throws FileNotFoundException {
		InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);

		if (stream == null) {
			// Class.getResourceAsStream treats a leading slash as an absolute name, unlike
			// ClassLoader.getResourceAsStream. So "/db.properties" can be found at this step after
			// the first lookup missed it.
			stream = FileLoader.class.getResourceAsStream(fileName);
		}

		if (stream == null) {
			try {
				stream = loadFileFromUserDir(fileName);
			} catch (FileNotFoundException e) {
				// If the parent lookup also fails, its FileNotFoundException leaves loadFile. The
				// method therefore returns a stream or throws; it does not return null.
				stream = loadFileFromUserDirParent(fileName);
			}
		}
		return stream;
	}

	private static String processFilePath(String userDir, String fileName) {
		String file = fileName;
		// With user.dir "/srv/app", both "db.properties" and "/db.properties" become
		// "/srv/app/db.properties".
		if (file.startsWith("/")) {
			file = file.substring(1);
			file = userDir + File.separator + file;
		} else {
			file = userDir + File.separator + file;
		}
		return file;
	}

	private static InputStream loadFileFromUserDir(String fileName) throws FileNotFoundException {
		String userDir = System.getProperty("user.dir");

		String filePath = processFilePath(userDir, fileName);

		return new FileInputStream(new File(filePath));
	}

	private static InputStream loadFileFromUserDirParent(String fileName) throws FileNotFoundException {
		String userDir = System.getProperty("user.dir");
		int last = userDir.lastIndexOf(File.separator);
		// For "/srv/app/bin" this yields "/srv/app". For "/app" the separator sits at index 0, so
		// the directory is left unchanged and this lookup repeats the user.dir one.
		if (last > 0) {
			userDir = userDir.substring(0, last);
		}

		String filePath = processFilePath(userDir, fileName);
		return new FileInputStream(new File(filePath));
	}

}
