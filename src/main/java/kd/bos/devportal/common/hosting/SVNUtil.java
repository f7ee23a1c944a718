/*
 * Moves app metadata between a local folder under the user's home directory and an SVN repository,
 * using SVNKit. It resolves the repository and local paths for an app, verifies credentials,
 * checks out or updates three fixed subfolders, adds and commits files, exports remote files, and
 * deletes remote form files. The client manager, commit client, repository and authentication
 * manager are kept in static fields. getClientManager, authorize, doExport and
 * getRepositoryAndCommitClient overwrite these fields but work on their own objects, and
 * commitToSVN and deleteSVN use the ones that getClientManager put in svnMsg, so that concurrent
 * callers do not share them. Inputs and results travel in a JSONObject, and a
 * non-blank ERROR entry tells the caller to stop.
 */
package kd.bos.devportal.common.hosting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCommitClient;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/***
 * SVN工具类
 *
 */
public class SVNUtil {


	/**
	 * Keys read from and written into the svnMsg object that carries credentials, paths, clients
	 * and results from one call to the next.
	 */
	private static final String SVNPATH = "svnpath";
	private static final String LOCALPATH = "localpath";
	private static final String PASSWORD = "password";
	private static final String USERNAME = "username";
	private static final String REPOSITORY_KEY = "repository";
	/**
	 * A non-blank value under this key means a step failed; each multi-step method returns as soon
	 * as it sees one.
	 */
	private static final String ERROR = "ERROR";
	private static final String BOS_DEVPORTAL_COMMON = "bos-devportal-common";
	/**
	 * Static and therefore shared by every caller of the class; each call that sets one of these
	 * fields replaces the value left by the previous call.
	 */
	private static SVNClientManager clientManager;
	private static SVNUpdateClient updateClient;
	private static SVNCommitClient commitClient;
	private static SVNURL repositoryURL;
	private static SVNRepository repository;
	private static ISVNAuthenticationManager authManager;
	// user.home系统属性读取系统用户路径
	public final static String PROPERTY = System.getProperty("user.home");

	/**
	 * getClientManager
	 * @return SVNClientManager
	 */
	public static SVNClientManager getClientManager() {
		return clientManager;
	}

	/**
	 * setClientManager
	 * @param clientManager
	 */
	public static void setClientManager(SVNClientManager clientManager) {
		SVNUtil.clientManager = clientManager;
	}

	/**
	 * getCommitClient
	 * @return SVNCommitClient
	 */
	public static SVNCommitClient getCommitClient() {
		return commitClient;
	}

	/**
	 * setCommitClient
	 * @param commitClient
	 */
	public static void setCommitClient(SVNCommitClient commitClient) {
		SVNUtil.commitClient = commitClient;
	}

	/**
	 * getRepositoryURL
	 * @return SVNURL
	 */
	public static SVNURL getRepositoryURL() {
		return repositoryURL;
	}

	/**
	 * setRepositoryURL
	 * @param repositoryURL
	 */
	public static void setRepositoryURL(SVNURL repositoryURL) {
		SVNUtil.repositoryURL = repositoryURL;
	}

	/**
	 * @return SVNRepository
	 */
	public static SVNRepository getRepository() {
		return repository;
	}

	/**
	 * setRepository
	 * @param repository
	 */
	public static void setRepository(SVNRepository repository) {
		SVNUtil.repository = repository;
	}

	/**
	 * getSVNMsgByAppId
	 * @param bizAppId
	 * @return JSONObject
	 */
	public static JSONObject getSVNMsgByAppId(String bizAppId) {
		JSONObject svnMsg = new JSONObject();
		AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		String svnpath = AppUtils.getSVNPathByAppId(bizAppId);
		// A blank path returns early with only ERROR set, so LOCALPATH is never added in that
		// case.
		if (StringUtils.isBlank(svnpath)) {
			svnMsg.put(ERROR, ResManager.loadKDString("签入SVN地址为空！请在svn管理中保存SVN路径", "622135553852178432", SubSystemType.SL, new Object[0]));
			return svnMsg;
		}
		String number = appMeta.getNumber();
		svnMsg.put(SVNPATH, svnpath);
		// The local root is a fixed folder under the home directory, e.g. home /home/u and app
		// number abc give /home/u/metadata/abc on a Unix system.
		String localPath = PROPERTY + File.separator + "metadata" + File.separator + number;
		svnMsg.put(LOCALPATH, localPath);
		return svnMsg;
	}

	/**
	 * Same result as the one-argument overload, except that the SVN path is looked up for the
	 * given metadata id together with the app.
	 */
	public static JSONObject getSVNMsgByAppId(String bizAppId, String metadataId) {
		JSONObject svnMsg = new JSONObject();
		AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		String svnpath = AppUtils.getSVNPathByAppId(bizAppId, metadataId);
		if (StringUtils.isBlank(svnpath)) {
			svnMsg.put(ERROR, ResManager.loadKDString("签入SVN地址为空！请在svn管理中保存SVN路径", "622135553852178432", SubSystemType.SL, new Object[0]));
			return svnMsg;
		}
		String number = appMeta.getNumber();
		svnMsg.put(SVNPATH, svnpath);
		String localPath = PROPERTY + File.separator + "metadata" + File.separator + number;
		svnMsg.put(LOCALPATH, localPath);
		return svnMsg;
	}

	/**
	 * checkOutFiles:检出元数据
	 *
	 * @param svnMsg
	 * @return JSONObject
	 */
	public static JSONObject checkOutFiles(JSONObject svnMsg) {
		// svn和本地文件夹路径数据封装到map中
		String svnPath = svnMsg.getString(SVNPATH);
		String localPath = svnMsg.getString(LOCALPATH);
		// Keys are local folders and values are remote folders; HashMap gives no fixed order, so
		// the three folders are handled in no set sequence.
		Map<String, String> folderMap = getFolderMap(svnPath, localPath);
		for (Map.Entry<String, String> entry : folderMap.entrySet()) {
			String fileName = entry.getKey();
			// 获取文件检出对象
			svnMsg = getClientManager(folderMap.get(fileName), svnMsg);
			// NOPATH means the remote folder is absent; processing stops at the first failing
			// folder, and folders handled earlier keep their checkout or update.
			if (StringUtils.isNotBlank(svnMsg.get(ERROR)) || StringUtils.isNotBlank(svnMsg.get("NOPATH"))) {
				return svnMsg;
			}
			svnMsg = checkRootFolder(fileName, folderMap.get(fileName), (SVNClientManager) svnMsg.get("clientManager"), svnMsg);
			if (StringUtils.isNotBlank(svnMsg.get(ERROR))) {
				return svnMsg;
			}
		}
		return svnMsg;
	}

	/**
	 * getFolderMap:svn及本地文件夹路径数据封装到map中
	 *
	 * @param svnPath
	 * @param localPath
	 * @return Map<String, String>
	 */
	public static Map<String, String> getFolderMap(String svnPath, String localPath) {
		// For local root L and remote root S, L/dbschema maps to S/dbschema, and the same holds
		// for metadata and preinsdata.
		Map<String, String> folderMap = new HashMap<>();
		// svn和本地文件夹路径数据封装到map中
		folderMap.put(localPath + "/dbschema", svnPath + "/dbschema");
		folderMap.put(localPath + "/metadata", svnPath + "/metadata");
		folderMap.put(localPath + "/preinsdata", svnPath + "/preinsdata");
		return folderMap;
	}

	/***
	 * 验证SVN用户名和密码是否正确,并构造clientManager，svnMsg中封装svn工具类，用户密码，路径
	 *
	 * @param svnPath
	 * @param svnMsg
	 * @return JSONObject
	 */
	public static JSONObject getClientManager(String svnPath, JSONObject svnMsg) {
		// The protocol factories are registered before SVNRepositoryFactory.create is asked to
		// open the URL.
		setupLibrary();
		SVNRepository repository;
		ISVNAuthenticationManager authManager;
		try {
			// The stored password is encoded and is decoded here; a missing password or username
			// throws, and the exception message is recorded under ERROR.
			String password = svnMsg.get(PASSWORD).toString();
			password = Encrypters.decode(password);
			SVNURL url = SVNURL.parseURIEncoded(svnPath);
			repository = SVNUtil.repository = SVNRepositoryFactory.create(url);
			authManager = SVNUtil.authManager = new BasicAuthenticationManager(
					new SVNAuthentication[] { new SVNPasswordAuthentication(svnMsg.get(USERNAME).toString(), password, false, url, false) });
			repository.setAuthenticationManager(authManager);
			// Path "" with revision -1 asks for the node at the URL itself in the latest revision,
			// which also needs the credentials to be accepted; a missing node is reported under
			// NOPATH, not ERROR.
			SVNNodeKind nodeKind = repository.checkPath("", -1);
			if (nodeKind == SVNNodeKind.NONE) {
				svnMsg.put(REPOSITORY_KEY, repository);
				svnMsg.put("NOPATH", ResManager.loadKDString("SVN路径不存在！", "622135555689284608", SubSystemType.SL, new Object[0]));
				return svnMsg;
			}
		} catch (Exception e) {
			svnMsg.put(ERROR, e.getMessage());
			return svnMsg;
		}
		// 默认SVNOptions
		DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(true);
		SVNClientManager clientManager = SVNUtil.clientManager = SVNClientManager.newInstance(options, authManager);
		SVNCommitClient commitClient = SVNUtil.commitClient = clientManager.getCommitClient();
		svnMsg.put("clientManager", clientManager);
		svnMsg.put("commitClient", commitClient);
		svnMsg.put(REPOSITORY_KEY, repository);
		return svnMsg;
	}

	/***
	 * 工具方法，初始化svn的各个协议。
	 */
	public static void setupLibrary() {
		// repository initialization
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		FSRepositoryFactory.setup();
	}
	/**
	 * checkRootFolder:检查本地文件夹是否是svn 目录
	 *
	 * @param svnMsg
	 * @return JSONObject
	 */
	public static JSONObject checkRootFolder(String filePath, String svnPath, SVNClientManager clientManager, JSONObject svnMsg) {
		String checkFilePath = AppUtils.checkFilePath(filePath);
		File checkOutFile = new File(checkFilePath);
		boolean flag;
		try {
			// A folder that is not yet a working-copy root is checked out first and then tested
			// again; only a confirmed root reaches the update to HEAD.
			flag = SVNWCUtil.isWorkingCopyRoot(checkOutFile);
			if (!flag) {
				svnMsg = checkedOut(checkOutFile, svnPath, clientManager, svnMsg);
				if (StringUtils.isNotBlank(svnMsg.get(ERROR))) {
					return svnMsg;
				}
				// A folder that still fails the test after a checkout without error is reported
				// under ERROR with the folder's path.
				flag = SVNWCUtil.isWorkingCopyRoot(checkOutFile);
				if (!flag) {
					svnMsg.put(ERROR, String.format(ResManager.loadKDString("目录不是svn管理目录，请检查:%s", "622135557518000128", SubSystemType.SL, new Object[0]), checkOutFile));
					return svnMsg;
				}
			}
			clientManager.getUpdateClient().doUpdate(checkOutFile, SVNRevision.HEAD, false);
		} catch (SVNException e) {
			// On any SVN failure, including one from the root test, the working copy is cleaned
			// up, updated again, then local changes are reverted and conflicts marked resolved;
			// ERROR is set only if this recovery also fails.
			try { //异常处理，当上述处理异常时，进行该段代码
				clientManager.getWCClient().doCleanup(checkOutFile);
				clientManager.getUpdateClient().doUpdate(checkOutFile, SVNRevision.HEAD, false);
				clientManager.getWCClient().doRevert(checkOutFile, false);
				clientManager.getWCClient().doResolve(checkOutFile, false);
			} catch (SVNException svnException) {
				svnMsg.put(ERROR, String.format(ResManager.loadKDString("更新svn出错！到本地%s路径删除该文件夹后再签入", "622135559329940480", SubSystemType.SL, new Object[0]), checkOutFile));
				return svnMsg;
			}
		}
		return svnMsg;
	}

	/**
	 * checkedOut:本地文件下载
	 *
	 * @param checkOutFile
	 * @param svnPath
	 * @param clientManager
	 * @param checkoutMsg
	 * @return JSONObject
	 */
	public static JSONObject checkedOut(File checkOutFile, String svnPath, SVNClientManager clientManager, JSONObject checkoutMsg) {
		try {
			// Checks out the full tree at HEAD with externals included; failures are recorded
			// under ERROR instead of being thrown, and checkRootFolder tests that key.
			SVNUpdateClient updateClient = clientManager.getUpdateClient();
			updateClient.setIgnoreExternals(false);
			SVNURL url = SVNURL.parseURIEncoded(svnPath);
			updateClient.doCheckout(url, checkOutFile, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
			return checkoutMsg;
		} catch (SVNException e) {
			checkoutMsg.put(ERROR, e.getMessage());
			return checkoutMsg;
		}
	}

	/***
	 * 提交新的文件到svn上
	 *
	 * @param fileList
	 * @param svnMsg
	 * @return JSONObject
	 */
	public static JSONObject commitToSVN(List<String> fileList, JSONObject svnMsg) {
		// Each path goes through AppUtils.checkFilePath before becoming a File; the commit uses
		// the clientManager that checkOutFiles or getClientManager put in this svnMsg.
		List<File> files = new ArrayList<>(fileList.size());
		for (String url : fileList) {
			String checkUrl = AppUtils.checkFilePath(url);
			File file = new File(checkUrl);
			files.add(file);
		}
		String localPath = svnMsg.getString(LOCALPATH);
		String svnMessage = svnMsg.getString("annotation");
		File[] filetocommit = files.toArray(new File[] {});
		// commit records its outcome in the same svnMsg object, which is why this method returns
		// svnMsg rather than commit's return value.
		commit((SVNClientManager) svnMsg.get("clientManager"), filetocommit, svnMsg, localPath, svnMessage);
		return svnMsg;
	}

	/***
	 * 上传文件到svn 服务器
	 *
	 * @param clientManager
	 * @param files
	 * @param commitSVNMsg
	 * @param localPath
	 * @param svnMessage
	 * @return JSONObject
	 */
	public static JSONObject commit(SVNClientManager clientManager, File[] files, JSONObject commitSVNMsg, String localPath, String svnMessage) {
		try {
			// Files are scheduled for addition with force, with ignored files included and missing
			// parent folders added, so already-versioned files do not stop the step; the same
			// array is then committed.
			clientManager.getWCClient().doAdd(files, true, false, false, SVNDepth.INFINITY, false, true, true);
			SVNCommitInfo info = clientManager.getCommitClient().doCommit(files, true, svnMessage, null, null, false, false, SVNDepth.INFINITY);
			// SVNCommitInfo.NULL means nothing changed; this case is flagged under CONFLICT rather
			// than ERROR.
			if (info.equals(SVNCommitInfo.NULL)) {
				commitSVNMsg.put("CONFLICT", ResManager.loadKDString("元数据无变化,不需要提交！", "622135561208987648", SubSystemType.SL, new Object[0]));
				return commitSVNMsg;
			}
			return commitSVNMsg;
		} catch (SVNException e) {
			// 捕获SVNException异常
			String errMessage = e.getMessage();
			commitSVNMsg.put(ERROR, String.format(ResManager.loadKDString("签入失败，错误原因：%s", "SVNUtil_0", BOS_DEVPORTAL_COMMON, new Object[0]), errMessage));
			return commitSVNMsg;
		} catch (Exception e) {
			commitSVNMsg.put(ERROR, "commit fail");
			return commitSVNMsg;
		}
	}

	/***
	 * 用户名与用户密码验证
	 *
	 * @param svnMsg
	 * @return JSONObject
	 */
	public static JSONObject authorize(JSONObject svnMsg) {
		// Unlike getClientManager, this builds the default SVNWCUtil authentication manager,
		// reports a missing path under ERROR, and sets the static repository and authManager but
		// no client manager.
		String svnUsername = svnMsg.getString(USERNAME);
		String svnPassword = svnMsg.getString(PASSWORD);
		String svnPath = svnMsg.getString(SVNPATH);
		try {
			svnPassword = Encrypters.decode(svnPassword);
			setupLibrary();
			SVNURL url = SVNURL.parseURIEncoded(svnPath);
			SVNRepository repository = SVNUtil.repository = SVNRepositoryFactory.create(url);
			ISVNAuthenticationManager authManager = SVNUtil.authManager = SVNWCUtil.createDefaultAuthenticationManager(svnUsername, svnPassword);
			repository.setAuthenticationManager(authManager);
			SVNNodeKind nodeKind = repository.checkPath("", -1);
			if (nodeKind == SVNNodeKind.NONE) {
				svnMsg.put(ERROR, ResManager.loadKDString("SVN路径不存在，请先创建SVN路径！", "622135564950306816", SubSystemType.SL, new Object[0]));
				return svnMsg;
			}
			// The checked repository is passed back in svnMsg so that doExport can reuse it.
			svnMsg.put(REPOSITORY_KEY, repository);
		} catch (Exception e) {
			svnMsg.put(ERROR, e.getMessage());
		}
		return svnMsg;
	}

	/***
	 * 导出SVN上文件
	 *
	 * @param svnPath
	 * @param fileName
	 * @param filePath
	 * @return JSONObject
	 */
	public static JSONObject doExport(String svnPath, String fileName, File filePath) {
		// Exports svnPath/fileName at HEAD into filePath as plain files without working-copy data,
		// overwriting existing ones and recursing fully; any exception is returned under ERROR.
		JSONObject msg = new JSONObject();
		try {
			// 默认SVNOptions
			DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(true);
			SVNClientManager clientManager = SVNUtil.clientManager = SVNClientManager.newInstance(options, "svn_user", "<SVN_PASSWORD>");
			SVNUpdateClient updateClient = SVNUtil.updateClient = clientManager.getUpdateClient();
			updateClient.setIgnoreExternals(false);
			SVNURL repositoryURL = SVNUtil.repositoryURL = SVNURL.parseURIEncoded(svnPath + "/" + fileName);
			updateClient.doExport(repositoryURL, filePath, SVNRevision.HEAD, SVNRevision.HEAD, "", true, SVNDepth.INFINITY);
			return msg;
		} catch (Exception e) {
			msg.put(ERROR, e.getMessage());
			return msg;
		}
	}

	public static JSONObject doExport(String svnPath, String fileName, File filePath, JSONObject msg) {
		try {
			// Only names ending with app authorize here and later require the target to exist as a
			// file; other names skip both checks and are exported directly.
			if (fileName.endsWith("app")) {
				msg = authorize(msg);
				if (StringUtils.isNotBlank(msg.getString(ERROR))) {
					return msg;
				}
			}
			SVNRepository repository = SVNUtil.repository = (SVNRepository) msg.get(REPOSITORY_KEY);
			DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(true);
			// 默认SVNOptions
			SVNClientManager clientManager = SVNUtil.clientManager = SVNClientManager.newInstance(options, msg.getString(USERNAME), Encrypters.decode(msg.getString(PASSWORD)));
			String exportFile = svnPath + "/" + fileName;
			if (fileName.endsWith("app")) {
				// Returns true only when the path is an existing file; a directory or a missing
				// path both block the export.
				boolean flag = checkSvnPath(exportFile, repository, msg);
				if (!flag) {
					msg.put(ERROR, String.format(ResManager.loadKDString("SVN缺少当前%s应用元数据！", "SVNUtil_1", BOS_DEVPORTAL_COMMON, new Object[0]), exportFile));
					return msg;
				}
			}
			SVNUpdateClient updateClient = SVNUtil.updateClient = clientManager.getUpdateClient();
			updateClient.setIgnoreExternals(false);
			SVNURL repositoryURL = SVNUtil.repositoryURL = SVNURL.parseURIEncoded(exportFile);
			updateClient.doExport(repositoryURL, filePath, SVNRevision.HEAD, SVNRevision.HEAD, "", true, SVNDepth.INFINITY);
			return msg;
		} catch (Exception e) {
			msg.put(ERROR, e.getMessage());
			return msg;
		}
	}

	/**
	 * Takes the commit client from getClientManager, then builds a separate repository from the
	 * same URL and credentials; failures are recorded under ERROR or NOPATH in svnMsg, the map is
	 * then empty, and the returned map itself carries no error entry.
	 */
	public static Map<String, Object> getRepositoryAndCommitClient(JSONObject svnMsg) {
		String password = svnMsg.getString(PASSWORD);
		String username = svnMsg.getString(USERNAME);
		String svnPath = svnMsg.getString(SVNPATH);
		Map<String, Object> map = new HashMap<>();
		setupLibrary();
		getClientManager(svnPath, svnMsg);
		if (StringUtils.isNotBlank(svnMsg.getString(ERROR)) || StringUtils.isNotBlank(svnMsg.getString("NOPATH"))) {
			return map;
		}
		SVNCommitClient commitClient = ((SVNClientManager) svnMsg.get("clientManager")).getCommitClient();
		commitClient.setIgnoreExternals(false);
		map.put("commitClient", commitClient);
		try {
			password = Encrypters.decode(password);
			SVNURL repositoryURL = SVNUtil.repositoryURL = SVNURL.parseURIEncoded(svnPath);
			SVNRepository repository = SVNUtil.repository = SVNRepositoryFactory.create(repositoryURL);
			ISVNAuthenticationManager authManager = SVNUtil.authManager = new BasicAuthenticationManager(
					new SVNAuthentication[] { new SVNPasswordAuthentication(username, password, false, repositoryURL, false) });
			repository.setAuthenticationManager(authManager);
			map.put(REPOSITORY_KEY, repository);
		} catch (Exception e) {
			svnMsg.put(ERROR, e.getMessage());
		}

		return map;
	}

	/**
	 * checkSvnPath:SVN路径校验
	 *
	 * @param svnPath
	 * @param repository
	 * @return boolean
	 */
	public static boolean checkSvnPath(String svnPath, SVNRepository repository) {
		// Makes the URL relative by splitting it on the root string, which split treats as a
		// regular expression, and taking the second piece; root R and path R/apps/x.app yield
		// /apps/x.app, which checkPath resolves from the root.
		String root = null;
		try {
			root = String.valueOf(repository.getRepositoryRoot(true));
		} catch (SVNException e) {
			return false;
		}
		// A path that does not start with the root leaves one piece or none, so it falls through
		// to false; only a FILE node returns true.
		if (root != null && svnPath != null && svnPath.split(root).length > 1) {
			String checkpath = svnPath.split(root)[1];
			try {
				SVNNodeKind nodeKind = repository.checkPath(checkpath, -1);
				if (nodeKind == SVNNodeKind.FILE) {
					return true;
				}else if(nodeKind != SVNNodeKind.NONE) {
					return false;
				}
			} catch (SVNException svnException) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Adds svnPath to oldDoc only when it names an existing file; directories and missing paths
	 * are skipped, and SVN errors are recorded under ERROR in checkInMsg.
	 */
	public static void checkSvnPath(String svnPath, SVNRepository repository, List<String> oldDoc, JSONObject checkInMsg) {
		String root = null;
		try {
			root = String.valueOf(repository.getRepositoryRoot(true));
		} catch (SVNException e) {
			checkInMsg.put(ERROR, e.getMessage());
		}
		// If the root lookup failed, root is still null and the path check is skipped.
		if (root != null && svnPath != null && svnPath.split(root).length > 1) {
			String checkpath = svnPath.split(root)[1];
			try {
				SVNNodeKind nodeKind = repository.checkPath(checkpath, -1);
				if (nodeKind == SVNNodeKind.FILE) {
					oldDoc.add(svnPath);
				}
			} catch (SVNException svnException) {
				checkInMsg.put(ERROR, svnException.getMessage());
			}
		}
	}

	/**
	 * Applies the same test as the two-argument form but records errors in checkInMsg; nodeKind
	 * stays null after any failure, so the result is then false.
	 */
	public static boolean checkSvnPath(String svnPath, SVNRepository repository, JSONObject checkInMsg) {
		String root = null;
		SVNNodeKind nodeKind = null;
		try {
			root = String.valueOf(repository.getRepositoryRoot(true));
		} catch (SVNException e) {
			checkInMsg.put(ERROR, e.getMessage());
		}
		if (root != null && svnPath != null && svnPath.split(root).length > 1) {
			String checkpath = svnPath.split(root)[1];
			try {
				nodeKind = repository.checkPath(checkpath, -1);
			} catch (SVNException e) {
				checkInMsg.put(ERROR, e.getMessage());
			}
		}
		if (nodeKind == SVNNodeKind.FILE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 删除svn脚本
	 *
	 * @param svnMsg
	 * @param forms
	 * @return JSONObject
	 */
	public static JSONObject deleteSVN(JSONObject svnMsg, JSONArray forms) {
		String svnPath = svnMsg.getString(SVNPATH);
		// Puts the repository and commitClient in svnMsg that are used below for the existence
		// checks and the delete.
		svnMsg = getClientManager(svnPath, svnMsg);
		if (StringUtils.isNotBlank(svnMsg.getString(ERROR))) {
			return svnMsg;
		}
		List<String> formUrls = new ArrayList<>();
		for (int i = 0; i < forms.size(); i++) {
			JSONObject formsObject = (JSONObject) forms.get(i);
			String formNumber = (String) formsObject.get("formnumber");
			// Each form number expands to candidate file URLs, and only the ones that exist as
			// files are collected in formUrls.
			List<String> list = AppUtils.getFilePaths(formNumber, svnPath);
			for (int j = 0; j < list.size(); j++) {
				String svnUrl = list.get(j);
				checkSvnPath(svnUrl, (SVNRepository) svnMsg.get(REPOSITORY_KEY), formUrls, svnMsg);
				if (StringUtils.isNotBlank(svnMsg.getString(ERROR))) {
					return svnMsg;
				}
			}
		}
		if (formUrls.size() > 0) {
			SVNURL[] deleteUrls = new SVNURL[formUrls.size()];
			try {
				for (int i = 0; i < formUrls.size(); i++) {
					String deleteUrl = formUrls.get(i);
					deleteUrls[i] = SVNURL.parseURIEncoded(deleteUrl);
				}
				// Removes all collected URLs directly in the repository in one commit, with the
				// annotation as log message; no working copy is involved.
				((SVNCommitClient) svnMsg.get("commitClient")).doDelete(deleteUrls, svnMsg.getString("annotation"));
				return svnMsg;
			} catch (SVNException e) {
				svnMsg.put(ERROR, e.getMessage());
				return svnMsg;
			}
		} else {
			// When none of the candidate files exist, ERROR is set and nothing is committed.
			svnMsg.put(ERROR, ResManager.loadKDString("svn脚本不存在，请勿勾选！", "622135570612617216", SubSystemType.SL, new Object[0]));
			return svnMsg;
		}
	}
}
