/*
 * Holds the new balance's id as a long, together with the list of Transaction records returned
 * with it.
 */
package at.torlabex.mobile.model.volley;

import at.torlabex.mobile.model.gson.Transaction;

import java.util.ArrayList;

public class CreateBalanceResult {
    private long id;
    private ArrayList<Transaction> transactions;

    public long getId() {
        return id;
    }

    public ArrayList<Transaction> getTransactions() {
        return transactions;
    }
}
