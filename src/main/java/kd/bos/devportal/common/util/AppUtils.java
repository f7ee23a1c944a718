/*
 * App helpers used by SVNUtil: the SVN path saved for an app, read from the settings file
 * <user.home>/metadata/svnpath.properties (key <appId>, or <appId>.<metadataId>), the check of a
 * local path, and the URLs of a form's scripts.
 */
package kd.bos.devportal.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.resource.ResManager;

/***
 * 应用工具类
 *
 */
public class AppUtils {

	private static final String BOS_DEVPORTAL_COMMON = "bos-devportal-common";

	/**
	 * getSVNPathByAppId:应用保存的SVN路径，未保存时为null
	 *
	 * @param appId
	 * @return String
	 */
	public static String getSVNPathByAppId(String appId) {
		Properties svnPaths = new Properties();
		File file = new File(System.getProperty("user.home") + File.separator + "metadata", "svnpath.properties");
		try (InputStream in = new FileInputStream(file)) {
			svnPaths.load(in);
		} catch (IOException e) {
			return null;
		}
		return svnPaths.getProperty(appId);
	}

	/**
	 * Same as the one-argument form, for the key appId.metadataId.
	 */
	public static String getSVNPathByAppId(String appId, String metadataId) {
		return getSVNPathByAppId(appId + "." + metadataId);
	}

	/**
	 * checkFilePath:校验本地路径，含有..的路径不允许使用
	 *
	 * @param path
	 * @return String
	 */
	public static String checkFilePath(String path) {
		for (String step : path.split("[/\\\\]")) {
			if ("..".equals(step)) {
				throw new IllegalArgumentException(String.format(ResManager.loadKDString("文件路径不合法：%s", "AppUtils_0", BOS_DEVPORTAL_COMMON, new Object[0]), path));
			}
		}
		return path;
	}

	/**
	 * getFilePaths:表单的脚本路径
	 *
	 * @param formNumber
	 * @param svnPath
	 * @return List<String>
	 */
	public static List<String> getFilePaths(String formNumber, String svnPath) {
		List<String> paths = new ArrayList<>(2);
		paths.add(svnPath + "/dbschema/" + formNumber + ".sql");
		paths.add(svnPath + "/preinsdata/" + formNumber + ".sql");
		return paths;
	}
}
