package mellevex.jsputil;

/**
 * Where a study's scheduler is to be had: on this server, on the server the user is redirected
 * to, or nowhere.
 */
public enum AVAILABILITY {
	LOCAL, NONE, REDIRECT
}
