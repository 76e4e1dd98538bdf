package mellevex.dcprocessing;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.stream.Stream;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

/**
 * Removes a study from this server: its folders in the repositories (the DICOM data and the
 * processed data) and its rows in the studies and objects tables; or only some of its objects,
 * chosen by rules: "!report" keeps its reports (the objects of class $PBREPORT_SOPCLASS). An
 * object is a file of the study's DICOM data folder; its processed files are named after it
 * ("&lt;object&gt;.x", "&lt;object&gt;_x").
 */
public class StudyRemover {

	/**
	 * @param user who removes it, for the log
	 * @param reason why, for the log
	 * @param keepRecords true keeps the study's rows in the database
	 * @return true when the study is gone
	 */
	public static boolean removeStudy(IMScriptContext context, String uid, String user, String reason, boolean keepRecords)
			throws IOException, SQLException {
		Helper.DEBUG("StudyRemover", "removes " + uid + " [" + user + ": " + reason + "]");
		for (String repository : new String[] { RepositoryHandler.DATA, RepositoryHandler.PROCESSED }) {
			String dir = RepositoryHandler.getLocation(repository, uid);
			if (dir != null && new File(dir).exists()) {
				try (Stream<Path> paths = Files.walk(Path.of(dir))) {
					for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
						Files.delete(p);
					}
				}
			}
		}
		if (!keepRecords) {
			for (String table : new String[] { "OBJECTTBL", "STUDYTBL" }) {
				try (PreparedStatement ps = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv(table) + " where STYIUID=?")) {
					ps.setString(1, uid);
					ps.executeUpdate();
				}
			}
		}
		return true;
	}

	/**
	 * Removes the study's objects that the rules leave deletable, with their processed files and
	 * rows; the study stays.
	 *
	 * @return true when they are gone
	 */
	public static boolean partialDelete(IMScriptContext context, String uid, String user, Vector<String> rules) throws Exception {
		Set<String> objects = getDeletableFiles(uid, rules);
		String data = RepositoryHandler.getLocation(RepositoryHandler.DATA, uid);
		File processed = new File(String.valueOf(RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, uid)));
		String[] processedFiles = processed.list();
		boolean done = true;
		for (String object : objects) {
			done &= new File(data, object).delete();
			for (String f : processedFiles == null ? new String[0] : processedFiles) {
				if (f.startsWith(object + ".") || f.startsWith(object + "_")) {
					done &= new File(processed, f).delete();
				}
			}
			try (PreparedStatement ps = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=? AND FNAME=?")) {
				ps.setString(1, uid);
				ps.setString(2, object);
				ps.executeUpdate();
			}
		}
		Helper.DEBUG("StudyRemover", "removed " + objects + " of " + uid + " [" + user + "]");
		return done;
	}

	/**
	 * @return the study's objects that the rules leave deletable
	 */
	public static Set<String> getDeletableFiles(String uid, Vector<String> rules) throws Exception {
		Set<String> objects = new TreeSet<String>();
		String[] files = new File(String.valueOf(RepositoryHandler.getLocation(RepositoryHandler.DATA, uid))).list();
		for (String f : files == null ? new String[0] : files) {
			if (!f.startsWith(".")) {
				objects.add(f);
			}
		}
		if (rules != null && rules.contains("!report")) {
			try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select FNAME from " + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=? AND SOPCLUID=?")) {
				ps.setString(1, uid);
				ps.setString(2, IMEnvBase.getEnv("PBREPORT_SOPCLASS"));
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					objects.remove(rs.getString(1));
				}
			}
		}
		return objects;
	}
}
