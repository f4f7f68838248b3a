/*
 * Carries the reply to creating a balance: status code, type, error text, total count and a
 * CreateBalanceResult. isSuccessful is true only when the result is present and the status code is
 * 200.
 */
package at.torlabex.mobile.model.volley;

public class CreateBalanceResponse {
    private int total;
    private int statusCode;
    private String type;
    private String error;
    private CreateBalanceResult result;

    public boolean isSuccessful() {
        return result != null && statusCode == 200;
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

    public CreateBalanceResult getResult() {
        return result;
    }
}
