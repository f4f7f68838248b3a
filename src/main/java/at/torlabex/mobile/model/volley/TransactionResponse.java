/*
 * Exposes balances and transactions as public lists, with each one's total sum and verified-only
 * sum as doubles.
 */
package at.torlabex.mobile.model.volley;

import at.torlabex.mobile.model.gson.Balance;
import at.torlabex.mobile.model.gson.Transaction;

import java.util.List;

public class TransactionResponse {

    public List<Balance> balances;
    public List<Transaction> transactions;
    public double transactionSum;
    public double transactionVerifiedSum;
    public double balanceSum;
    public double balanceVerifiedSum;

}
