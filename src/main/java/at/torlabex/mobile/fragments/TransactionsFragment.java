/*
 * Lists the user's coupon transactions from the local content provider and refreshes them from the
 * server on start and on swipe. Server responses are written into the local data through
 * DataProvider, which calls datasetChanged, and the cursor loader with id 0 delivers the stored
 * rows to the list adapter. The swipe indicator stops when loading finishes, not when the request
 * returns.
 */
package at.torlabex.mobile.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import at.torlabex.mobile.R;
import at.torlabex.mobile.adapter.TransactionsListAdapter;
import at.torlabex.mobile.data.DataProvider;
import at.torlabex.mobile.model.CouponCodeDataSet;
import at.torlabex.mobile.model.volley.TransactionResponse;
import at.torlabex.mobile.util.App;

import com.android.volley.Response;

public class TransactionsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener, DataProvider.Callback, Response.Listener<TransactionResponse> {
    public static final String TAG = TransactionsFragment.class.getSimpleName();
    private SwipeRefreshLayout srLayout;
    private ListView lvTransactions;
    private TextView txtEmptyList;
    private View rootView;
    private TransactionsListAdapter transactionAdapter;

    public TransactionsFragment() {

    }

    public static TransactionsFragment newInstance() {
        return new TransactionsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Transactions come back through onResponse; no error listener is passed, so a failed
        // request gives no callback here.
        App.getInstance().getApiHelper().getTransactions(this, null);
        App.getInstance().getApiHelper().getCoupons();
        // Starts loading before the view exists; onLoadFinished uses views set in onCreateView.
        getLoaderManager().initLoader(0, null, this);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_transactions, container, false);
        initUi();
        setupList();
        return rootView;
    }

    private void initUi() {
        txtEmptyList = (TextView) rootView.findViewById(R.id.txtEmptyList);
        lvTransactions = (ListView) rootView.findViewById(R.id.liTransactions);
        srLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srLayout);
        srLayout.setOnRefreshListener(this);
    }


    private void setupList() {
        lvTransactions.setEmptyView(txtEmptyList);
        transactionAdapter = new TransactionsListAdapter(getActivity(), null);
        lvTransactions.setAdapter(transactionAdapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The row id is aliased to _id, which the cursor adapter needs.
        String[] projection = {"couponCodes._id AS _id",
                "jsonCouponCode",
                "jsonTransaction",
                "jsonBalance",
                "transactionStatus",
                "jsonCoupon",
                "couponCodeUid",
        };

        // Hidden and not-started codes are excluded, compared by their enum ordinal as stored in
        // transactionStatus.
        String selection = "transactionStatus" +
                " NOT IN (?, ?)";
        String[] selectionArgs = {
                String.valueOf(CouponCodeDataSet.TransactionStatus.HIDE.ordinal()),
                String.valueOf(CouponCodeDataSet.TransactionStatus.NOT_STARTED.ordinal())
        };
        // Rows are ordered by status ordinal, so the enum order sets the grouping in the list.
        String sort = "transactionStatus" + " ASC";
        return new CursorLoader(getActivity(), CouponCodeDataSet.CONTENT_URI, projection, selection, selectionArgs, sort);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        srLayout.setRefreshing(false);
        // The cursor is swapped in only when App.validate accepts it; otherwise the list keeps its
        // previous data.
        if (App.validate(cursor)) {
            transactionAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }


    @Override
    public void onRefresh() {
        App.getInstance().getApiHelper().getTransactions(this, null);
        App.getInstance().getApiHelper().getCoupons();
    }

    @Override
    public void onResponse(TransactionResponse response) {
        // Stores the fetched transactions and balances; this fragment is passed as the callback
        // that reloads the list.
        DataProvider.updateTransactionsAndBalances(getActivity(), response.transactions, response.balances, this);
    }

    @Override
    public void datasetChanged() {

        // The callback may arrive after the fragment is detached, when its loader manager is not
        // usable; initLoader with id 0 reuses the loader made in onCreate if it still exists.
        if (isAdded()) {
            getLoaderManager().initLoader(0, null, this);
        }
    }
}
