/*
 * Gson model of a brochure tracking event; its public field names are the JSON keys.
 */
package at.torlabex.mobile.model.gson;

public class BrochureTracking {

	public String visitor_id;
	public String type;
	public String source;
	public String merchant_slug;
	public String brochure_id;
	public String date;
}
