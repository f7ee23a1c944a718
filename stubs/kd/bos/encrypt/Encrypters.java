/*
 * Stand-in for the host platform's Encrypters, which no registry serves: stored SVN passwords are
 * Base64 text, and decode gives the plain password.
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {

	public static String decode(String text) {
		return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
	}
}
