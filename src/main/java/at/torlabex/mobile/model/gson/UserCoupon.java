/*
 * Holds one user's coupon usage as read-only values: activation and redemption counts, plus the
 * first and last activation times as longs.
 */
package at.torlabex.mobile.model.gson;

public class UserCoupon {
    protected int activated;
    protected int redeemed;
    protected long lastActivation;
    protected long firstActivation;

    public int getActivated() {
        return activated;
    }

    public int getRedeemed() {
        return redeemed;
    }

    public long getLastActivation() {
        return lastActivation;
    }

    public long getFirstActivation() {
        return firstActivation;
    }
}
