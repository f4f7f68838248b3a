/*
 * Holds a status reply whose result stays a raw JSON element until parseResult turns it into
 * either a CouponCode or an error string. parseResult must run before getResultSuccess or
 * getResultError is read; until then both return null.
 */
package at.torlabex.mobile.model.volley;

import at.torlabex.mobile.model.gson.CouponCode;
import at.torlabex.mobile.util.App;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

public class StatusResponse {
    private static final String TAG = StatusResponse.class.getSimpleName();

    private int total;
    private int statusCode;
    private String type;
    private String error;
    private JsonElement result;
    private String resultError;
    private CouponCode resultSuccess;

    /**
     * Only the status code is checked, so a 200 reply counts as successful even when result holds
     * an error string.
     */
    public boolean isSuccessful() {
        boolean bool = false;
        if(statusCode==200) {
            bool = true;
        }
        return bool;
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

    public String getResultError() {
        return resultError;
    }

    public void setResultError(String resultError) {
        this.resultError = resultError;
    }

    public CouponCode getResultSuccess() {
        return resultSuccess;
    }

    public void setResultSuccess(CouponCode resultSuccess) {
        this.resultSuccess = resultSuccess;
    }

    /**
     * A JSON object is mapped to CouponCode with the app's Gson, JSON null becomes an empty error
     * string, and any other value is read as a string. result must be non-null here.
     */
    public void parseResult() {
        if(result instanceof JsonObject) {
            resultSuccess = App.getInstance().getGson().fromJson(result, CouponCode.class);
        } else if(result instanceof JsonNull) {
            resultError = "";
        } else {
            resultError = result.getAsString();
        }
    }
}
