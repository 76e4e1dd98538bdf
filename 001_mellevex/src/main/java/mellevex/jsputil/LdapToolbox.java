package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;

/**
 * The users' directory.
 */
public class LdapToolbox {

	/**
	 * Whether the users come from an LDAP directory (setting LDAP); then they keep no preferences here.
	 */
	public static boolean isLdap = Boolean.parseBoolean(IMEnvBase.getEnv("LDAP"));
}
