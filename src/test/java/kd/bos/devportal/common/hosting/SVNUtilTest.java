/*
 * Runs each job of SVNUtil on a repository made with svnadmin for every test, through file://,
 * and through svnserve on 127.0.0.1 where credentials are checked.
 */
package kd.bos.devportal.common.hosting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.devportal.common.util.AppUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;

public class SVNUtilTest {

	/**
	 * newRepository writes the settings files here, so this folder must be the
	 * <user.home>/metadata folder that AppUtils and AppMetaServiceHelper read, or app1 is not
	 * found.
	 */
	private static final File ROOT = new File(SVNUtil.PROPERTY).getParentFile();
	private static final File METADATA = new File(SVNUtil.PROPERTY, "metadata");
	private static File repos;
	private static Process svnserve;
	private static int port;
	/**
	 * Counts the tests run so far and gives each one its own repository name, such as reposX-1,
	 * then reposX-2.
	 */
	private static int count;
	private String name;
	private String url;

	@BeforeClass
	public static void startSvnserve() throws Exception {
		repos = Files.createTempDirectory(ROOT.toPath(), "repos").toFile();
		// Binding port 0 lets the system pick a free port, and closing the socket frees that port
		// for svnserve.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		svnserve = new ProcessBuilder("svnserve", "-d", "--foreground", "--listen-host", "127.0.0.1", "--listen-port", String.valueOf(port), "-r", repos.getPath()).start();
		// Tries to connect up to 101 times, 100 ms apart, which is about 10 seconds. It returns on
		// the first connection and rethrows the last failure.
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopSvnserve() {
		svnserve.destroy();
	}

	/** A new repository holding app folder demoapp, saved for app id app1 in the settings files. */
	@Before
	public void newRepository() throws Exception {
		name = repos.getName() + "-" + (++count);
		File repo = new File(repos, name);
		run("svnadmin", "create", repo.getPath());
		write(new File(repo, "conf/svnserve.conf"), "[general]\nanon-access = none\nauth-access = write\npassword-db = passwd\n");
		write(new File(repo, "conf/passwd"), "[users]\nalice = secret\n");
		url = repo.toURI().toString().replace("file:/", "file:///") + "demoapp";
		// A single svnmucc commit makes revision 1 with the three folders and
		// metadata/demoapp.app. deletesFormScriptsInOneCommit counts revisions from this one.
		run("svnmucc", "-m", "init", "mkdir", url, "mkdir", url + "/dbschema", "mkdir", url + "/metadata", "mkdir", url + "/preinsdata",
				"put", write(new File(ROOT, "demoapp.app"), "<app/>").getPath(), url + "/metadata/demoapp.app");
		// The app number is set to the repository name, so the local path becomes METADATA/<name>.
		write(new File(METADATA, "apps.properties"), "app1=" + name + "\n");
		// The key app1.meta1 is what the two-argument getSVNMsgByAppId looks up.
		write(new File(METADATA, "svnpath.properties"), "app1=" + url + "\napp1.meta1=" + url + "/metadata\n");
	}

	@Test
	public void resolvesAppPaths() {
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId("app1");
		assertEquals(url, svnMsg.getString("svnpath"));
		assertEquals(new File(METADATA, name).getPath(), svnMsg.getString("localpath"));
		assertEquals(url + "/metadata", SVNUtil.getSVNMsgByAppId("app1", "meta1").getString("svnpath"));
	}

	@Test
	public void checksOutThenUpdates() throws Exception {
		JSONObject svnMsg = svnMsg(url);
		assertNoError(SVNUtil.checkOutFiles(svnMsg));
		File local = new File(svnMsg.getString("localpath"));
		assertTrue(new File(local, "metadata/demoapp.app").isFile());
		assertTrue(new File(local, "dbschema").isDirectory() && new File(local, "preinsdata").isDirectory());
		// This file is added after the first checkout, so the second checkOutFiles call has to
		// bring an existing working copy up to date.
		run("svnmucc", "-m", "add", "put", write(new File(ROOT, "a.sql"), "select 1;").getPath(), url + "/preinsdata/a.sql");
		assertNoError(SVNUtil.checkOutFiles(svnMsg));
		assertEquals("select 1;", read(new File(local, "preinsdata/a.sql")));
	}

	@Test
	public void checksCredentialsOnSvnserve() {
		String served = "svn://127.0.0.1:" + port + "/" + name + "/demoapp";
		// The password is Base64 and checked by svnserve. A wrong password or no password must
		// each give ERROR.
		JSONObject svnMsg = SVNUtil.getClientManager(served, svnMsg(served));
		assertNoError(svnMsg);
		assertNotNull(svnMsg.get("commitClient"));
		JSONObject wrong = svnMsg(served);
		wrong.put("password", encode("wrong"));
		assertNotNull(SVNUtil.getClientManager(served, wrong).get("ERROR"));
		JSONObject noPassword = svnMsg(served);
		noPassword.remove("password");
		assertNotNull(SVNUtil.getClientManager(served, noPassword).get("ERROR"));
	}

	@Test
	public void commitsLocalFiles() throws Exception {
		JSONObject svnMsg = svnMsg("svn://127.0.0.1:" + port + "/" + name + "/demoapp");
		assertNoError(SVNUtil.checkOutFiles(svnMsg));
		// Another user's checkout in between must not lend its credentials to this commit.
		JSONObject other = svnMsg(url);
		other.put("username", "bob");
		other.put("localpath", svnMsg.getString("localpath") + "-bob");
		assertNoError(SVNUtil.checkOutFiles(other));
		File script = write(new File(svnMsg.getString("localpath"), "dbschema/f1.sql"), "create table f1;");
		assertNoError(SVNUtil.commitToSVN(Collections.singletonList(script.getPath()), svnMsg));
		// The file content and the svn:log of HEAD show both the commit and the annotation used as
		// its message.
		assertEquals("create table f1;", run("svn", "cat", url + "/dbschema/f1.sql"));
		assertEquals("test commit", run("svn", "propget", "--revprop", "-r", "HEAD", "svn:log", url).trim());
	}

	@Test
	public void authorizesOnSvnserve() throws Exception {
		String served = "svn://127.0.0.1:" + port + "/" + name + "/demoapp";
		JSONObject svnMsg = SVNUtil.authorize(svnMsg(served));
		assertNoError(svnMsg);
		// The relative path resolves against the demoapp URL, and revision -1 asks SVNKit for the
		// latest revision.
		assertEquals(SVNNodeKind.FILE, ((SVNRepository) svnMsg.get("repository")).checkPath("metadata/demoapp.app", -1));
		assertNotNull(SVNUtil.authorize(svnMsg(served + "/missing")).get("ERROR"));
	}

	@Test
	public void exportsFolderAndAppFile() throws Exception {
		File target = new File(ROOT, name + "-export");
		assertNoError(SVNUtil.doExport(url, "metadata", new File(target, "metadata")));
		assertEquals("<app/>", read(new File(target, "metadata/demoapp.app")));
		// A single file can be exported under a new name.
		JSONObject svnMsg = SVNUtil.doExport(url + "/metadata", "demoapp.app", new File(target, "copy.app"), svnMsg(url + "/metadata"));
		assertNoError(svnMsg);
		assertEquals("<app/>", read(new File(target, "copy.app")));
	}

	@Test
	public void givesRepositoryAndCommitClient() throws Exception {
		JSONObject svnMsg = svnMsg(url);
		Map<String, Object> map = SVNUtil.getRepositoryAndCommitClient(svnMsg);
		assertNoError(svnMsg);
		assertNotNull(map.get("commitClient"));
		assertEquals(SVNNodeKind.DIR, ((SVNRepository) map.get("repository")).checkPath("dbschema", -1));
		// A missing path gives an empty map rather than null.
		assertTrue(SVNUtil.getRepositoryAndCommitClient(svnMsg(url + "/missing")).isEmpty());
	}

	@Test
	public void checksSvnPathIsFile() {
		SVNRepository repository = (SVNRepository) SVNUtil.getClientManager(url, svnMsg(url)).get("repository");
		String file = url + "/metadata/demoapp.app";
		// checkSvnPath is true only for a file that exists; a folder or a missing path gives
		// false.
		assertTrue(SVNUtil.checkSvnPath(file, repository));
		assertFalse(SVNUtil.checkSvnPath(url + "/metadata", repository));
		JSONObject checkInMsg = new JSONObject();
		assertTrue(SVNUtil.checkSvnPath(file, repository, checkInMsg));
		assertFalse(SVNUtil.checkSvnPath(url + "/missing.app", repository, checkInMsg));
		List<String> oldDoc = new ArrayList<>();
		// The four-argument form adds an existing file to oldDoc and skips the folder, and it
		// leaves checkInMsg without error keys.
		SVNUtil.checkSvnPath(file, repository, oldDoc, checkInMsg);
		SVNUtil.checkSvnPath(url + "/dbschema", repository, oldDoc, checkInMsg);
		assertEquals(Collections.singletonList(file), oldDoc);
		assertNoError(checkInMsg);
	}

	@Test
	public void deletesFormScriptsInOneCommit() throws Exception {
		File sql = write(new File(ROOT, "f2.sql"), "x");
		// This makes revision 2, so youngest being 3 below shows that both scripts were removed in
		// one commit.
		run("svnmucc", "-m", "add", "put", sql.getPath(), url + "/dbschema/f2.sql", "put", sql.getPath(), url + "/preinsdata/f2.sql");
		assertNoError(SVNUtil.deleteSVN(svnMsg(url), forms("f2")));
		assertEquals("3", run("svnlook", "youngest", new File(repos, name).getPath()).trim());
		// The pattern drops every line that lacks f2.sql. For example, "dbschema/\n" goes and
		// "dbschema/f2.sql\n" stays, so an empty result means no f2.sql remains anywhere.
		assertEquals("", run("svn", "ls", "-R", url).replaceAll("(?m)^(?!.*f2\\.sql).*\\n", ""));
	}

	@Test
	public void reportsErrorPaths() throws Exception {
		assertNotNull(SVNUtil.getSVNMsgByAppId("unknown").get("ERROR"));
		assertNotNull(SVNUtil.getSVNMsgByAppId("app1", "unknown").get("ERROR"));
		JSONObject svnMsg = svnMsg(url);
		assertNoError(SVNUtil.checkOutFiles(svnMsg));
		File script = write(new File(svnMsg.getString("localpath"), "dbschema/f3.sql"), "x");
		List<String> files = Collections.singletonList(script.getPath());
		assertNoError(SVNUtil.commitToSVN(files, svnMsg));
		// Committing the same unchanged file a second time is expected to report CONFLICT, not
		// ERROR.
		assertNotNull(SVNUtil.commitToSVN(files, svnMsg).get("CONFLICT"));
		assertNotNull(SVNUtil.doExport(url + "/metadata", "other.app", new File(ROOT, "other.app"), svnMsg(url + "/metadata")).get("ERROR"));
		// A form that has no scripts in the repository gives ERROR.
		assertNotNull(SVNUtil.deleteSVN(svnMsg(url), forms("none")).get("ERROR"));
		// Once preinsdata is gone from the repository, a checkout of the app is expected to report
		// NOPATH.
		run("svn", "rm", "-m", "drop", url + "/preinsdata");
		assertNotNull(SVNUtil.checkOutFiles(svnMsg(url)).get("NOPATH"));
		try {
			// A ".." segment anywhere in the path is rejected before it is used.
			AppUtils.checkFilePath(svnMsg.getString("localpath") + "/../other");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	private static JSONObject svnMsg(String svnPath) {
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId("app1");
		svnMsg.put("svnpath", svnPath);
		svnMsg.put("username", "alice");
		svnMsg.put("password", encode("secret"));
		svnMsg.put("annotation", "test commit");
		return svnMsg;
	}

	private static JSONArray forms(String formNumber) {
		JSONObject form = new JSONObject();
		form.put("formnumber", formNumber);
		JSONArray forms = new JSONArray();
		forms.add(form);
		return forms;
	}

	private static String encode(String password) {
		return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
	}

	private static void assertNoError(JSONObject svnMsg) {
		assertNull(svnMsg.get("ERROR"));
		assertNull(svnMsg.get("NOPATH"));
		assertNull(svnMsg.get("CONFLICT"));
	}

	private static File write(File file, String text) throws IOException {
		// mkdirs creates the nested folders that tests write into, such as dbschema under a
		// working copy.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static String run(String... command) throws Exception {
		// Joining stderr with stdout means reading one stream drains all output, so the child
		// cannot block on a full error pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = process.getInputStream().read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		// A nonzero exit fails the test with the command's output as the message.
		assertEquals(out.toString("UTF-8"), 0, process.waitFor());
		return out.toString("UTF-8");
	}
}
