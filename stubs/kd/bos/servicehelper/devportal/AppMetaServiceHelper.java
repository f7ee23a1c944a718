/*
 * Stand-in for the host platform's AppMetaServiceHelper, which no registry serves: apps are read
 * from <user.home>/metadata/apps.properties, one <appId>=<app number> a line.
 */
package kd.bos.servicehelper.devportal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.bos.metadata.devportal.AppMetadata;

public class AppMetaServiceHelper {

	public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean loadAll) {
		Properties apps = new Properties();
		File file = new File(System.getProperty("user.home") + File.separator + "metadata", "apps.properties");
		try (InputStream in = new FileInputStream(file)) {
			apps.load(in);
		} catch (IOException e) {
			return null;
		}
		String number = apps.getProperty(appId);
		return number == null ? null : new AppMetadata(number);
	}
}
