/*
 * Deletes the contents of a folder tree and creates folders with any missing parents.
 */
package cn.torlezo.util;

import java.io.File;

public class FileOperUtil {

	/**
	 * 删除文件夹下的所有文件及子文件夹
	 */
	public static void delAllFile(String path) {
		File[] files = new File(path).listFiles();
		// listFiles returns null when the path is not a readable directory; that case deletes
		// nothing.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Subfolders are emptied first, since a folder is removed only once it is empty;
				// the top folder itself is left in place.
				delAllFile(file.getPath());
			}
			file.delete();
		}
	}

	public static void newFolder(String path) {
		new File(path).mkdirs();
	}
}
