/*
 * Stand-in for the host platform's StringUtils, which no registry serves: null, or text that is
 * empty after trimming, is blank.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNotBlank(Object obj) {
		return obj != null && !isBlank(obj.toString());
	}
}
