package mellevex.jsputil;

import java.io.File;
import java.io.IOException;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

/**
 * The administrator's attachments (the images of the layouts): the files of $VAR/attachments/admin,
 * by name.
 */
public class AttachmentManager {

	private static File getAdminDir() {
		return new File(IMEnvBase.getEnv("VAR") + "/attachments/admin");
	}

	private static File getAdminFile(String name) {
		return new File(getAdminDir(), new File(name).getName());
	}

	/**
	 * Adds the file as the attachment name, moved (bMove) or copied there.
	 *
	 * @param bOverwrite whether it replaces an attachment of that name; else such a one is kept
	 * @param session the user who adds it, for the log (null: not logged)
	 * @throws IMException when the attachment exists and is kept, or the file cannot be stored
	 */
	public static void createAdmin(String name, String srcPath, boolean bMove, boolean bOverwrite, IMSession session) throws IMException {
		File file = getAdminFile(name);
		if (file.exists() && !bOverwrite) throw new IMException("The attachment " + name + " exists");
		try {
			file.getParentFile().mkdirs();
			if (bMove) Helper.renameTo(new File(srcPath), file);
			else Helper.copy(new File(srcPath), file);
		} catch (IOException e) {
			throw new IMException("Cannot store the attachment " + name + ": " + e.getMessage());
		}
		if (session != null) Helper.DEBUG("AttachmentManager", session.regID + " added " + file);
	}

	/**
	 * @throws IMException when there is no attachment of that name
	 */
	public static void deleteAdmin(String name) throws IMException {
		if (!getAdminFile(name).delete()) throw new IMException("No attachment " + name);
	}

	/**
	 * @return the names of the attachments
	 */
	public static String[] getAdminNames() {
		String[] names = getAdminDir().list();
		return names == null ? new String[0] : names;
	}
}
