package at.torlabex.android;

/**
 * Settings copied from the string resources when the application starts (App.onCreate).
 */
public class BuildConstants {

	public static String SERVER_URL;
	public static String ANALYTICS_WRITE_KEY;
	public static String PLACES_KEY;
	public static String PLACES_COUNTRY;
	public static String PLACES_LANGUAGE;
}
