/*
 * Runs SVNUtil's jobs in turn as a caller would, for the app id, SVN username and encoded
 * (Base64) password given on the command line; see README.md.
 */
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import kd.bos.devportal.common.hosting.SVNUtil;

/**
 * The steps share one svnMsg object, so each call reads the keys that earlier calls and the puts
 * below left in it.
 */
public class SVNUtilExample {

	/**
	 * args[0] is the app id, args[1] the SVN username and args[2] the password in Base64, which
	 * Encrypters.decode turns back into plain text.
	 */
	public static void main(String[] args) throws Exception {
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(args[0]);
		if (!report("getSVNMsgByAppId", svnMsg)) {
			return;
		}
		svnMsg.put("username", args[1]);
		svnMsg.put("password", args[2]);
		svnMsg.put("annotation", "example commit");
		if (!report("checkOutFiles", SVNUtil.checkOutFiles(svnMsg))) {
			return;
		}
		String form = "example_form";
		// Files.write does not create parent folders, so this relies on checkOutFiles having made
		// localpath/dbschema, as the tests show it does.
		File script = new File(svnMsg.getString("localpath") + "/dbschema", form + ".sql");
		Files.write(script.toPath(), ("create table " + form + " (fid bigint);\n").getBytes(StandardCharsets.UTF_8));
		if (!report("commitToSVN", SVNUtil.commitToSVN(Collections.singletonList(script.getPath()), svnMsg))) {
			return;
		}
		// A fresh temporary folder is used, so the export never lands on top of the working copy.
		File exportDir = Files.createTempDirectory("svn-export").toFile();
		JSONObject exportMsg = SVNUtil.doExport(svnMsg.getString("svnpath"), "dbschema", new File(exportDir, "dbschema"), svnMsg);
		if (!report("doExport to " + exportDir, exportMsg)) {
			return;
		}
		// deleteSVN takes an array of objects keyed "formnumber"; the tests show it removing that
		// form's .sql scripts.
		JSONArray forms = new JSONArray();
		JSONObject formObject = new JSONObject();
		formObject.put("formnumber", form);
		forms.add(formObject);
		report("deleteSVN", SVNUtil.deleteSVN(svnMsg, forms));
	}

	/**
	 * CONFLICT is printed but does not stop the run; only ERROR or NOPATH make a step fail.
	 */
	private static boolean report(String step, JSONObject svnMsg) {
		System.out.println(step + ": ERROR=" + svnMsg.get("ERROR") + " NOPATH=" + svnMsg.get("NOPATH") + " CONFLICT=" + svnMsg.get("CONFLICT"));
		return svnMsg.get("ERROR") == null && svnMsg.get("NOPATH") == null;
	}
}
