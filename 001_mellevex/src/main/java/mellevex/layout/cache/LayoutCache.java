package mellevex.layout.cache;

import java.io.File;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.util.UserPreferences;

/**
 * Where the layout XML files are: the shipped layout of each group (short type) in
 * $CASES_HOME/cfg/layouts, the others in a folder per group under $VAR/layouts, shared by its
 * subtypes. The layout file that a user, a group ("#group") or the system ("@system") chose for a
 * layout type is kept in its preferences ($USERS_DATA/&lt;selector&gt;/preferences.rec).
 */
public class LayoutCache {

	/**
	 * @return the folder of the layout files of the full layout type, created when missing
	 */
	public static String getXmlDir(String sLayoutType) {
		LayoutPart.checkLayoutType(sLayoutType);
		String sDir = IMEnvBase.getEnv("VAR") + "/layouts/" + LayoutPart.getShortLayoutType(sLayoutType);
		new File(sDir).mkdirs();
		return sDir;
	}

	/**
	 * @param sName the file name (any folder in it is dropped), null or "" for the shipped layout
	 * @return the path of the layout file
	 */
	public static String getXmlFileName(String sLayoutType, String sName) {
		String sDir = getXmlDir(sLayoutType);
		if (sName == null || sName.isEmpty()) return IMEnvBase.getEnv("CASES_HOME") + "/cfg/layouts/" + LayoutPart.getShortLayoutType(sLayoutType) + ".xml";
		return sDir + "/" + getFileName(sName);
	}

	/**
	 * @return the name with any folder in it dropped, so that it stays in the folder it is put in
	 */
	public static String getFileName(String sName) {
		return sName.substring(Math.max(sName.lastIndexOf('/'), sName.lastIndexOf('\\')) + 1);
	}

	/**
	 * @param sSelector a login, "#group" or "@system"
	 * @return the layout file (or special choice) the selector chose for the layout type, else sDefault
	 */
	public static String getUserLayoutXmlName(String sLayoutType, String sSelector, String sDefault) {
		String sName = getSetting(sSelector, "layout_" + sLayoutType);
		return sName == null || sName.isEmpty() ? sDefault : sName;
	}

	public static void setUserLayoutXmlName(String sLayoutType, String sSelector, String sXmlName) {
		setSetting(sSelector, "layout_" + sLayoutType, sXmlName);
	}

	/**
	 * @return the path of the layout file that the session's user uses for the layout type: the
	 *         user's choice, else the group's, else the system's, else the shipped layout
	 */
	public static String getUserLayoutXmlFileName(String sLayoutType, IMSession session) {
		String sName = getUserLayoutXmlName(sLayoutType, session.regID, "@group@");
		if ("@group@".equals(sName)) sName = getUserLayoutXmlName(sLayoutType, "#" + session.getUserProp("UGRP"), "@system@");
		if ("@system@".equals(sName)) sName = getUserLayoutXmlName(sLayoutType, "@system", "@builtin@");
		return getXmlFileName(sLayoutType, "@builtin@".equals(sName) ? null : sName);
	}

	/**
	 * @return the selector's setting of that key, null when unset
	 */
	public static String getSetting(String sSelector, String sKey) {
		UserPreferences prefs = new UserPreferences(sSelector);
		prefs.load();
		return prefs.getPreference(sKey);
	}

	public static void setSetting(String sSelector, String sKey, String sValue) {
		UserPreferences prefs = new UserPreferences(sSelector);
		prefs.load();
		prefs.setPreference(sKey, sValue);
		prefs.save();
	}
}
