package lib.path;

import java.io.File;

public class PathUtils {

	/**
	 * Joins two path parts with exactly one separator between them. A trailing separator of the
	 * second part is kept, so join("/cache", "songs/") gives "/cache/songs/".
	 */
	public static String join(String parent, String child) {
		if (parent.endsWith(File.separator)) {
			parent = parent.substring(0, parent.length() - 1);
		}
		if (child.startsWith(File.separator)) {
			child = child.substring(1);
		}
		return parent + File.separator + child;
	}
}
