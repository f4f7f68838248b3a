package at.torlabex.mobile.model.volley;

import java.util.List;

import at.torlabex.mobile.model.gson.Balance;
import at.torlabex.mobile.model.gson.Transaction;

/**
 * The user as the coupon API sends it in the result of login and get-user. Filled by Gson.
 * Times (createdAt, invitationAt, age as the birthday) are epoch milliseconds.
 */
public class User {
    private String uid;
    private String token;
    private long createdAt;
    private boolean pushEnabled;
    private String invitationCode;
    private long invitationAt;
    private boolean inviteable;
    private String email;
    private String prename;
    private String name;
    private String zipcode;
    private String city;
    private String picture;
    private String sex;
    private long age;
    private List<Transaction> transactions;
    private List<Balance> balances;
    private float transactionVerifiedSum;
    private float balanceSum;
    private float balanceVerifiedSum;

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public String getInvitationCode() {
        return invitationCode;
    }

    public long getInvitationAt() {
        return invitationAt;
    }

    public boolean isUserInviteable() {
        return inviteable;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Prename and name joined by a space; ProfileFragment splits it again at the last space.
     */
    public String getFullName() {
        String fullName = (prename == null ? "" : prename) + " " + (name == null ? "" : name);
        return fullName.trim();
    }

    public String getZipcode() {
        return zipcode;
    }

    public String getCity() {
        return city;
    }

    public String getPicture() {
        return picture;
    }

    public String getSex() {
        return sex;
    }

    public long getAge() {
        return age;
    }

    public List<Transaction> getTransactions() {
        return transactions;
    }

    public List<Balance> getBalances() {
        return balances;
    }

    /**
     * A float, as it travels as the "extra_value" extra read with getFloatExtra.
     */
    public float getTransactionVerifiedSum() {
        return transactionVerifiedSum;
    }

    public float getBalanceSum() {
        return balanceSum;
    }

    public float getBalanceVerifiedSum() {
        return balanceVerifiedSum;
    }
}
