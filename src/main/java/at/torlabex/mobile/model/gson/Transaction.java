/*
 * Holds one transaction record as read-only values: verification and rejection flags, value and
 * balance, timestamps, who created or verified it, and coupon and receipt details. getStatus maps
 * such a record to a CouponCodeDataSet.TransactionStatus using only isVerified, isRejected and
 * getBalance, and writes the full record to the debug log through toString. There are no setters,
 * so values are fixed once the object is filled.
 */
package at.torlabex.mobile.model.gson;

import android.util.Log;

import at.torlabex.mobile.model.CouponCodeDataSet;

public class Transaction {

    private boolean verified;
    private long verifiedAt;
    private boolean rejected;
    private double value;
    private double balance;
    private long createdAt;

    private String createdBy;
    private String rejectCode;
    private String rejectReason;
    private String verifiedBy;

    private String couponCode;
    private String receiptUrl;
    private String transactiontype;
    private String originator;
    private int id;

    public boolean isVerified() {
        return verified;
    }

    public double getValue(){
        return value;
    }

    public double getBalance() {
        return balance;
    }

    public long getVerifiedAt() {
        return verifiedAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getVerifiedBy() {
        return verifiedBy;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public String getReceiptUrl() {
        return receiptUrl;
    }

    public String getRejectCode() {
        return rejectCode;
    }

    public String getRejectReason() {
        return rejectReason;
    }

    public boolean isRejected() {
        return rejected;
    }

    public String getTransactiontype() {
        return transactiontype;
    }

    public String getOriginator() {
        return originator;
    }

    /**
     * Picks the status by precedence. A null argument gives NOT_STARTED, and a record that is
     * neither verified nor rejected gives IN_PROGRESS. A rejected record gives REJECTED even if it
     * is also verified. A verified record then goes by balance: above zero gives PAID_OFF and
     * exactly zero gives CHECKED. Example: verified=true, rejected=false, balance=2.5 gives
     * PAID_OFF. A verified record with a negative balance matches no branch and keeps NOT_STARTED.
     */
    public static CouponCodeDataSet.TransactionStatus getStatus(Transaction transaction) {
        CouponCodeDataSet.TransactionStatus status = CouponCodeDataSet.TransactionStatus.NOT_STARTED;

        if (transaction != null) {
            if (transaction.isVerified() || transaction.isRejected()) {
                if (transaction.isRejected()) {
                    status = CouponCodeDataSet.TransactionStatus.REJECTED;
                } else if (transaction.getBalance() > 0) {
                    status = CouponCodeDataSet.TransactionStatus.PAID_OFF;
                } else if (transaction.getBalance() == 0) {
                    status = CouponCodeDataSet.TransactionStatus.CHECKED;
                }
            } else {
                status = CouponCodeDataSet.TransactionStatus.IN_PROGRESS;
            }
        }
        // Every call logs the whole record through toString; a null argument prints as "null".
        Log.d("Transaction", transaction + " set to " + status);
        return status;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order, with string fields single-quoted, so a null
        // string prints as 'null'.
        return "Transaction{" +
                "verified=" + verified +
                ", verifiedAt=" + verifiedAt +
                ", rejected=" + rejected +
                ", value=" + value +
                ", balance=" + balance +
                ", createdAt=" + createdAt +
                ", createdBy='" + createdBy + '\'' +
                ", rejectCode='" + rejectCode + '\'' +
                ", rejectReason='" + rejectReason + '\'' +
                ", verifiedBy='" + verifiedBy + '\'' +
                ", couponCode='" + couponCode + '\'' +
                ", receiptUrl='" + receiptUrl + '\'' +
                ", transactiontype='" + transactiontype + '\'' +
                ", originator='" + originator + '\'' +
                ", id=" + id +
                '}';
    }


}
