/*
 * Carries a login reply whose result is a User. isSuccessful needs a non-null User and status code
 * 200, so any other code counts as failure, including 402, the value of
 * STATUS_LOCKED_NOT_ACTIVATED.
 */
package at.torlabex.mobile.model.volley;

public class LoginResponse {
    public static final int STATUS_LOCKED_NOT_ACTIVATED = 402;

    private int total;
    private int statusCode;
    private String type;
    private String error;
    private User result;

    public boolean isSuccessful() {
        boolean bool = false;
        if(result != null && statusCode==200) {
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

    public User getResult() {
        return result;
    }
}
