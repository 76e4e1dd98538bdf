package mellevex.util;

/**
 * A yes/no value of a device setting, stored as its name.
 */
public enum DcBool {
	TRUE, FALSE
}
