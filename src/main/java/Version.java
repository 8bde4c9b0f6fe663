/**
 * Holds the version of fccgrade, sent in every report
 */
public class Version {

	/**
	 * Returns a literal, so the version changes only when this line is edited.
	 */
	public static String get_version() {
		return "1.0";
	}
}
