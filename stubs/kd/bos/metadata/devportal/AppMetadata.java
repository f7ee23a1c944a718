/*
 * Stand-in for the host platform's AppMetadata, which no registry serves; only the app number is
 * used.
 */
package kd.bos.metadata.devportal;

public class AppMetadata {

	private final String number;

	public AppMetadata(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
