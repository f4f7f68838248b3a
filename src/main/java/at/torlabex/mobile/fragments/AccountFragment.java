/*
 * Shows the signed-in user's account screen: name, picture, credit, pending and saved amounts, and
 * buttons for payout, transactions, profile, invitations, terms, imprint, FAQ and logout. The
 * fragment is its own Volley listener, so each getUser call from onResume or pull-to-refresh ends
 * in onResponse or onErrorResponse, and both hide the spinner and stop the refresh indicator. A
 * successful response fills the views through fillUp, which also sets the user-dependent payout
 * and redeem handlers, and is then stored in UserManager. The payout dialog maps the tapped row to
 * a PayoutFragment.PayoutMethod to choose the next activity.
 */
package at.torlabex.mobile.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.torlabex.android.activity.ImprintActivity;
import at.torlabex.android.dialog.WebViewDialogFragment;
import at.torlabex.android.view.ProgressLoadingListener;
import at.torlabex.mobile.DonationSelectionActivity;
import at.torlabex.mobile.FAQActivity;
import at.torlabex.mobile.InvitationActivity;
import at.torlabex.mobile.InvitationRedeemActivity;
import at.torlabex.mobile.PayoutActivity;
import at.torlabex.mobile.ProfileActivity;
import at.torlabex.mobile.R;
import at.torlabex.mobile.TransactionsActivity;
import at.torlabex.mobile.analytics.EventHelper;
import at.torlabex.mobile.data.DataProvider;
import at.torlabex.mobile.model.volley.ConfigResponse;
import at.torlabex.mobile.model.volley.LoginResponse;
import at.torlabex.mobile.model.volley.User;
import at.torlabex.mobile.util.App;
import at.torlabex.mobile.util.UserManager;
import at.torlabex.mobile.views.ObservableScrollView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class AccountFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
                                                         ObservableScrollView.Callbacks,
                                                         Response.ErrorListener,
                                                         Response.Listener<LoginResponse> {

    public static final String TAG = AccountFragment.class.getSimpleName();

    /**
     * The header moves by half of the scroll distance; see onScrollChanged.
     */
    private static final float PARALAXE_FACTOR = .5f;

    private ProgressBar prgLoading;

    private SwipeRefreshLayout srLayout;

    private ObservableScrollView observableScrollView;
    private RelativeLayout parallaxeView;

    private ImageView imgProfile;
    private ImageView imgProfilePh;

    private TextView txtName;
    private TextView txtCredit;
    private TextView txtInProgress;
    private TextView txtTotalSaved;

    private Button btnPayout;
    private Button btnTransactions;
    private Button btnProfile;
    private Button btnInvite;
    private LinearLayout rlInvite;
    private Button btnRedeem;
    private Button btnTos;
    private Button btnImprint;
    private Button btnLogout;

    private LinearLayout rlRedeemInivtation;

    /**
     * The arguments are an empty Bundle, and nothing in this class reads them.
     */
    public static AccountFragment newInstance() {
        AccountFragment fragment = new AccountFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The user is fetched on every resume, so coming back from the profile, payout or redeem
        // screens shows fresh values.
        App.getInstance().getApiHelper().getUser(this, this);
    }

    private void showLoading(boolean show) {
        // Content and spinner are switched together, so exactly one of the two is visible at a
        // time.
        if (show) {
            observableScrollView.setVisibility(View.GONE);
            prgLoading.setVisibility(View.VISIBLE);
        } else {
            observableScrollView.setVisibility(View.VISIBLE);
            prgLoading.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_account, container, false);
        initUi(rootView);
        setListener();
        // The content stays hidden until the first getUser response arrives in onResponse or
        // onErrorResponse.
        showLoading(true);
        return rootView;
    }

    private void initUi(View rootView) {
        prgLoading = (ProgressBar) rootView.findViewById(R.id.prgLoading);

        srLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srLayout);
        // The fragment itself receives onRefresh.
        srLayout.setOnRefreshListener(this);

        observableScrollView = (ObservableScrollView) rootView.findViewById(R.id.observableScrollView);
        parallaxeView = (RelativeLayout) rootView.findViewById(R.id.parallaxeView);

        imgProfile = (ImageView) rootView.findViewById(R.id.imgProfile);
        imgProfilePh = (ImageView) rootView.findViewById(R.id.imgProfilePh);

        txtName = (TextView) rootView.findViewById(R.id.txtName);
        txtCredit = (TextView) rootView.findViewById(R.id.txtCredit);
        txtInProgress = (TextView) rootView.findViewById(R.id.txtInProgress);
        txtTotalSaved = (TextView) rootView.findViewById(R.id.txtTotalSaved);

        btnPayout = (Button) rootView.findViewById(R.id.btnPayout);
        btnTransactions = (Button) rootView.findViewById(R.id.btnTransactions);
        btnProfile = (Button) rootView.findViewById(R.id.btnProfile);
        rlInvite = (LinearLayout) rootView.findViewById(R.id.rlInvite);
        btnInvite = (Button) rootView.findViewById(R.id.btnInvite);
        btnRedeem = (Button) rootView.findViewById(R.id.btnRedeem);
        btnTos = (Button) rootView.findViewById(R.id.btnTos);
        btnImprint = (Button) rootView.findViewById(R.id.btnImprint);

        rootView.findViewById(R.id.btnFaq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(FAQActivity.newFAQIntent(getActivity()));
            }
        });

        btnLogout = (Button) rootView.findViewById(R.id.btnLogout);
        rlRedeemInivtation = (LinearLayout) rootView.findViewById(R.id.rlRedeemInivtation);

        // Scroll offsets arrive in onScrollChanged.
        observableScrollView.setCallbacks(this);
    }

    private void setListener() {
        btnTransactions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTransactionsActivity();
            }
        });

        btnProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProfileActivity();
            }
        });

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On logout the Facebook session, the stored login credentials and the local
                // database are cleared in that order, and then the host activity is finished.
                EventHelper.event(R.string.ga_logout, R.string.ga_user, "");

                App.getInstance().logoutFromFacebook();
                App.getInstance().removeLoginCredentials();
                DataProvider.clearDatabase(getActivity());
                getActivity().finish();
            }
        });

        // The invitation code is read once, when the listeners are set. An empty code hides the
        // invite row, and the invite button's intent uses this same captured value.
        final String code = App.getInstance().getInvitationCode();
        if (code.isEmpty()) {
            rlInvite.setVisibility(View.GONE);
        }

        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = InvitationActivity.newInstance(getActivity(), code);
                startActivity(intent);
                // overridePendingTransition right after startActivity sets the animations for that
                // transition; every screen opened from this fragment uses the same pair.
                getActivity().overridePendingTransition(R.anim.open_next, R.anim.close_main);
            }
        });

        btnTos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWebViewDialog(getString(R.string.landing_page_tos_url));
            }
        });

        btnImprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImprint();
            }
        });
    }

    private void showWebViewDialog(String url) {
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        final DialogFragment fragment = WebViewDialogFragment.createInstance(url);
        fragment.show(fm, "fragment_webview");
    }

    private void showImprint() {
        getActivity().startActivity(ImprintActivity.newImprintIntent(getActivity()));
    }

    private void showPayoutDialog() {
        EventHelper.event(R.string.ga_popup_payment, R.string.ga_popup, "");

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.p_payout);

        // Rows use the platform's select_dialog_item layout, and their order decides the index
        // passed to the click handler.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item);
        arrayAdapter.add(getString(R.string.payout_bank));
        arrayAdapter.add(getString(R.string.payout_paypal));

        List<ConfigResponse.Config> options = App.getInstance().getDonateOptions();
        // The donate row is added only when donate options exist. With none, the list has two
        // rows, at indexes 0 and 1.
        if (options != null && options.size() > 0) {
            arrayAdapter.add(getString(R.string.o_donate));
        }

        b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        b.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The clicked row index is used directly as the enum ordinal. The adapter items
                // must therefore be added in PayoutMethod order: bank, PayPal, then donate.
                // Reordered constants, or rows added without a matching constant, would pick the
                // wrong method.
                PayoutFragment.PayoutMethod method = PayoutFragment.PayoutMethod.values()[which];
                Intent payoutIntent;
                if (method == PayoutFragment.PayoutMethod.DONATE) {
                    payoutIntent = new Intent(getActivity(), DonationSelectionActivity.class);
                } else {
                    payoutIntent = new Intent(getActivity(), PayoutActivity.class);
                    // The chosen method goes along as the extra_methode extra. The donate path
                    // opens DonationSelectionActivity instead and sends only the amount.
                    payoutIntent.putExtra("extra_methode", method);
                }

                // The amount comes from the user that the last successful onResponse stored in
                // UserManager, not from the user captured in fillUp.
                payoutIntent.putExtra("extra_value", UserManager.getInstance().getUser().getTransactionVerifiedSum());
                startActivity(payoutIntent);
                getActivity().overridePendingTransition(R.anim.open_next, R.anim.close_main);

                // Maps the method to an analytics label; a method without its own case gets the
                // platform's untitled string.
                int ga_id;
                switch (method) {
                    default:
                        ga_id = android.R.string.untitled;
                        break;

                    case PAYPAL:
                        ga_id = R.string.ga_paypal;
                        break;

                    case IBAN:
                        ga_id = R.string.ga_bankaccount;
                        break;

                    case DONATE:
                        ga_id = R.string.ga_donate;
                        break;
                }
                EventHelper.event(R.string.ga_popup_payment, R.string.ga_payout_method, ga_id);
            }
        });
        b.show();

        // The payout screen is recorded as soon as the dialog is shown, before any row is picked.
        EventHelper.screenStart(getActivity().getString(R.string.ga_screen_payout));
    }

    private void startTransactionsActivity() {
        Intent transactionsIntent = new Intent(getActivity(), TransactionsActivity.class);
        startActivity(transactionsIntent);
        getActivity().overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }

    private void startProfileActivity() {
        Intent profileIntent = new Intent(getActivity(), ProfileActivity.class);
        startActivity(profileIntent);
        getActivity().overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }

    /**
     * Pull-to-refresh reloads the user and the coupons. onResponse and onErrorResponse stop the
     * refresh indicator.
     */
    @Override
    public void onRefresh() {
        App.getInstance().getApiHelper().getUser(this, this);
        // Coupons are reloaded too, but that result does not come back to this fragment; only the
        // getUser reply ends the refresh indicator.
        App.getInstance().getApiHelper().getCoupons();
    }

    @Override
    public void onScrollChanged(int scrollY) {
        // Example: a scroll of 200 pixels moves the header down by 100, so the header appears to
        // scroll at half the speed of the content.
        parallaxeView.setTranslationY(scrollY * PARALAXE_FACTOR);
    }

    /**
     * Touch-down and up/cancel events from the scroll view are not used.
     */
    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent() {
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // getString needs an attached fragment, so the toast is skipped once the fragment has left
        // its activity.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), getString(R.string.login_doesnt_exists), Toast.LENGTH_SHORT).show();
        }
        // The spinner is hidden and the refresh is stopped whether or not a toast was shown.
        showLoading(false);
        srLayout.setRefreshing(false);
    }

    @Override
    public void onResponse(LoginResponse loginResponse) {
        if (loginResponse.isSuccessful()) {
            // fillUp runs before the user is stored, so the screen is filled straight from the
            // response object.
            fillUp(loginResponse.getResult());
            UserManager.getInstance().setUser(loginResponse.getResult());
        } else if (getActivity() != null) {
            // Like onErrorResponse: a detached fragment shows no toast.
            Toast.makeText(getActivity(), getString(R.string.login_doesnt_exists), Toast.LENGTH_SHORT).show();
        }

        showLoading(false);
        srLayout.setRefreshing(false);
    }

    /**
     * Fills the screen from the user and stores its transactions and balances locally, also when
     * the fragment is already detached.
     */
    private void fillUp(final User user) {
        // Transactions and balances are written through the application instance rather than the
        // activity, so the write does not depend on the fragment being attached.
        DataProvider.updateTransactionsAndBalances(App.getInstance(), user.getTransactions(), user.getBalances(), null);

        App.setTextView(txtName, user.getFullName());
        txtCredit.setText(App.currencySignFormat.format(user.getTransactionVerifiedSum()));

        // The pending amount is the full balance minus its verified part. For example, a balance
        // sum of 12.50 with 10.00 verified shows 2.50 here and 10.00 as the total saved.
        txtInProgress.setText(App.currencySignFormat.format(user.getBalanceSum() - user.getBalanceVerifiedSum()));
        txtTotalSaved.setText(App.currencySignFormat.format(user.getBalanceVerifiedSum()));

        // The picture loads only for a non-null, non-empty URL, and imgProfilePh is handed to the
        // progress listener while it loads.
        if (user.getPicture() != null && !user.getPicture().isEmpty()) {
            ImageLoader.getInstance().displayImage(user.getPicture(), imgProfile, new ProgressLoadingListener(imgProfilePh));
        }

        // The payout handler is set here, so the payout button has no handler until a user has
        // been loaded.
        btnPayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens when the verified sum is at least the payout value. For
                // example, with a payout value of 20, a verified sum of 15 shows the hint toast
                // instead.
                if (user.getTransactionVerifiedSum() >= App.getInstance().getPayoutValue()
                        || "atLive".toLowerCase().contains("dev")) {
                    showPayoutDialog();
                } else {
                    // p_hint_payout is formatted with the payout value as its argument.
                    Toast.makeText(getActivity(), String.format(getString(R.string.p_hint_payout), App.getInstance().getPayoutValue()), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A zero or negative invitationAt shows the redeem row and sets its handler, and any
        // positive value hides the row. Both branches set visibility because fillUp runs again on
        // every successful response.
        if (user.getInvitationAt() <= 0) {
            rlRedeemInivtation.setVisibility(View.VISIBLE);

            btnRedeem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = InvitationRedeemActivity.newInstance(getActivity());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.open_next, R.anim.close_main);
                }
            });
        } else {
            rlRedeemInivtation.setVisibility(View.GONE);
        }
    }
}
