/*
 * Carries the reply to a brochure tracking call, with a plain string result. isSuccessful holds
 * only when App.validate accepts that result and the status code is 200.
 */
package at.torlabex.mobile.model.volley;

import at.torlabex.mobile.util.App;

public class TrackBrochureResponse {
    private int total;
    private int statusCode;
    private String type;
    private String error;
    private String result;

    public boolean isSuccessful() {
        return App.validate(result) && statusCode==200;
    }

    public int getTotal() {
        return total;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getType() {
        return type;
    }

    public String getError() {
        return error;
    }

    public String getResult() {
        return result;
    }
}
