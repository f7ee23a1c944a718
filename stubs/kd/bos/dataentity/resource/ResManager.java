/*
 * Stand-in for the host platform's ResManager, which no registry serves. It holds no translations
 * and gives back the default text.
 */
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String id, SubSystemType type, Object... args) {
		return text;
	}

	public static String loadKDString(String text, String id, String project, Object... args) {
		return text;
	}
}
