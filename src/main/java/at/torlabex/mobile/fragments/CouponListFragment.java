/*
 * Shows the stored coupons in a swipe-to-refresh list and runs the login and activation flow that
 * starts when a user taps or scratches a coupon. A CursorLoader reads coupons from the content
 * provider, while each resume and each pull-to-refresh asks the API helper to fetch coupons again.
 * When the loader delivers, the adapter swaps in the new cursor and a coupon uid remembered from a
 * push message is looked up. A tap goes through showCouponDetailOrScratch, which activates the
 * coupon, opens its details or shows the scratch dialog; after scratching, a logged-out user is
 * sent to the login activity for a result. That result picks one of the child dialogs, whose
 * success callbacks end in forwardUser, which activates the coupon named in the dialog arguments
 * or opens the account screen.
 */
package at.torlabex.mobile.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import at.torlabex.android.activity.MainActivity;
import at.torlabex.android.fragment.AbstractLoadingFragment;
import at.torlabex.android.tool.Event;
import at.torlabex.mobile.CouponDetailActivity;
import at.torlabex.mobile.LoginDialogActivity;
import at.torlabex.mobile.R;
import at.torlabex.mobile.adapter.CouponListAdapter;
import at.torlabex.mobile.analytics.EventHelper;
import at.torlabex.mobile.data.DataProvider;
import at.torlabex.mobile.dialogs.LoginUsrPwdDialogFragment;
import at.torlabex.mobile.dialogs.RegisterDialogFragment;
import at.torlabex.mobile.dialogs.ResendEMailDialogFragment;
import at.torlabex.mobile.dialogs.ResetPasswordDialogFragment;
import at.torlabex.mobile.dialogs.ScratchDialog;
import at.torlabex.mobile.model.CouponDataSet;
import at.torlabex.mobile.model.CouponDataSet.CouponStatus;
import at.torlabex.mobile.model.gson.Coupon;
import at.torlabex.mobile.model.gson.CouponCodeTiny;
import at.torlabex.mobile.model.volley.ActivateResponse;
import at.torlabex.mobile.util.App;

import com.adjust.sdk.Adjust;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * The fragment is its own loader callback, refresh listener and listener of the three child
 * dialogs and the scratch dialog, so all their results come back as methods of this class.
 */
public class CouponListFragment extends AbstractLoadingFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener,
        LoginUsrPwdDialogFragment.LoginUsrPwdDialogListener,
        RegisterDialogFragment.RegisterDialogListener,
        ResetPasswordDialogFragment.ResetPasswordDialogListener, ScratchDialog.ScratchDialogListener{

    public static final String TAG = CouponListFragment.class.getSimpleName();
    /**
     * One request code serves both ways of starting LoginDialogActivity, with a coupon uid after
     * scratching and as a normal login, so onActivityResult handles both in one branch and tells
     * them apart by the result extras.
     */
    public static final int REQUEST_ACTIVITY_DIALOG_LOGIN = 0;

    /**
     * Loader id passed to initLoader; onCreateLoader does not check it, since this fragment uses
     * no other loader.
     */
    private static final int CURSOR_COUPONS = 0;

    private ListView lvCoupons;

    private CouponListAdapter couponsAdapter;

    private View footer = null;
    /**
     * The progress bar is the list's empty view until the first load finishes; onLoadFinished then
     * makes the text view the empty view instead.
     */
    private ProgressBar prgNoCoupons;
    private TextView tvNoCoupons;

    private ResetPasswordDialogFragment resetPasswordDialog;
    private LoginUsrPwdDialogFragment loginUsrPwdDialog;
    private RegisterDialogFragment registerDialog;

    private SwipeRefreshLayout srLayout;

    /**
     * Uid of a coupon named by a push message; the empty string means none is pending. It stays
     * set until the coupon is found in the local data, so a push that arrives before the coupon is
     * stored is tried again after each load.
     */
    private String couponPushId = "";

    /**
     * Set by doLoginWhenPossible; onResume shows the login activity once and clears the flag, so a
     * login asked for earlier is deferred to the next resume.
     */
    private boolean doLoginWhenPossible;

    /**
     * Latest scratch dialog shown; kept so an activation result or a left login can close it.
     */
    private ScratchDialog scratchDialog;

    public void onEvent(Event.SettingsChangeEvent event) {

    }


    /**
     * Called by the scratch dialog when scratching ends. A logged-in user gets the branding screen
     * tracked and the coupon activated with a congratulation toast. Otherwise LoginDialogActivity
     * starts with the coupon uid, and its result either leads through forwardUser to the same
     * activation or, if not OK, closes the scratch dialog and tracks the branding screen under the
     * general event.
     */
    @Override
    public void onScratchingDone(String couponUid) {
        if (App.isUserLoggedIn()) {
            App.getInstance().getApiHelper().postTrackingBrandingScreen(couponUid);
            Adjust.trackEvent(getString(R.string.adjust_event_branding_screen_unknown));
            activateCoupon(couponUid, true);

        } else {
            Intent i = LoginDialogActivity.newInstance(getActivity(), couponUid);
            startActivityForResult(i, REQUEST_ACTIVITY_DIALOG_LOGIN);
            getActivity().overridePendingTransition(R.anim.activity_open_fade, 0);
        }
    }

    /**
     * The arguments bundle is empty; nothing in this class reads it.
     */
    public static CouponListFragment newInstance() {
        CouponListFragment fragment = new CouponListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the child fragment manager has restored the open dialogs; they are
        // taken up by their tags, so their results still find them.
        loginUsrPwdDialog = (LoginUsrPwdDialogFragment) getChildFragmentManager().findFragmentByTag(LoginUsrPwdDialogFragment.class.getSimpleName());
        registerDialog = (RegisterDialogFragment) getChildFragmentManager().findFragmentByTag(RegisterDialogFragment.class.getSimpleName());
        resetPasswordDialog = (ResetPasswordDialogFragment) getChildFragmentManager().findFragmentByTag(ResetPasswordDialogFragment.class.getSimpleName());
    }

    /**
     * The adapter starts without a cursor; the cursor arrives later from the loader in
     * onLoadFinished. The invitation teaser position from App is handed over here and again on
     * each resume and each load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_coupons, container, false);

        couponsAdapter = new CouponListAdapter(getActivity(), null, App.getInstance().getInivitationTeaserPosition());

        srLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srlayout);
        srLayout.setOnRefreshListener(this);

        lvCoupons = (ListView) rootView.findViewById(R.id.lvCoupons);
        lvCoupons.setOnItemClickListener(new ListCouponsClickListener());

        prgNoCoupons = (ProgressBar) rootView.findViewById(R.id.prgNoCoupons);
        // Until the first load finishes, an empty list shows loading rather than the no-coupons
        // text.
        lvCoupons.setEmptyView(prgNoCoupons);
        tvNoCoupons = (TextView) rootView.findViewById(R.id.tvNoCoupons);

        lvCoupons.setAdapter(couponsAdapter);

        return rootView;
    }

    /**
     * Starts a coupon fetch and attaches the coupon loader; initLoader reuses a loader that
     * already exists instead of creating a new one.
     */
    @Override
    public void onResume() {
        super.onResume();
        App.getInstance().getApiHelper().getCoupons();
        getLoaderManager().initLoader(CURSOR_COUPONS, null, this);
        couponsAdapter.setTeaserPosition(App.getInstance().getInivitationTeaserPosition());
        onRefresh();

        // The deferred login runs only once the fragment is resumed, when it can start an activity
        // for a result.
        if(doLoginWhenPossible){
            showLoginDialogActivity();
            doLoginWhenPossible = false;
        }

    }



    /**
     * A new dialog is made on each call; the field keeps only the latest one, which is the one
     * dismissScratchDialog closes.
     */
    private void showScratchDialog(Coupon c) {
        scratchDialog = new ScratchDialog(getActivity(), this, c);
        scratchDialog.show();

    }

    /**
     * Returns whether a showing dialog was closed; false when none was shown or it is already
     * gone.
     */
    private boolean dismissScratchDialog(){
        if(scratchDialog != null && scratchDialog.isShowing()){
            scratchDialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Starts the login activity as a normal login, with no coupon uid; its result comes back under
     * the same request code as a login started after scratching.
     */
    public void showLoginDialogActivity() {
        Intent i = new Intent(getActivity(), LoginDialogActivity.class);
        i.putExtra("extra_normal_login", true);
        startActivityForResult(i, REQUEST_ACTIVITY_DIALOG_LOGIN);
        getActivity().overridePendingTransition(R.anim.activity_open_fade, 0);
    }

    /**
     * On RESULT_OK the result extras pick the next step in this order: the register dialog, the
     * user and password dialog, or forwardUser. The first true flag wins, and the whole extras
     * bundle becomes the dialog arguments. Any other result that carries a coupon uid means the
     * login after scratching was left, so the scratch dialog closes and the branding screen is
     * tracked under the general event rather than the unknown one used on activation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ACTIVITY_DIALOG_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.getBooleanExtra("extra_show_dialog_register", false)) {
                    showRegisterDialog(data.getExtras());
                } else if (data.getBooleanExtra("extra_show_dialog_user_pwd", false)) {
                    showLoginUsrPwdDialog(data.getExtras());
                } else if(data.getBooleanExtra("extra_forward_user", false)){
                    forwardUser(data.getExtras());
                }

            } else {
                if(data != null) {
                    String couponUid = data.getStringExtra("arg_coupon_uid");
                    if(couponUid != null) {
                        dismissScratchDialog();
                        App.getInstance().getApiHelper().postTrackingBrandingScreen(couponUid);
                        Adjust.trackEvent(getString(R.string.adjust_event_branding_screen_general));
                    }
                }
            }
        }
    }

    /**
     * Shared end of the login paths. With a coupon uid in the bundle, the coupon is activated with
     * a congratulation toast and the branding screen is tracked. Without one, the account screen
     * opens. The bundle is the dialog arguments, which came from the login activity's result
     * extras.
     */
    private void forwardUser(Bundle bundle){
        String couponUid = bundle.getString("arg_coupon_uid");
        if(couponUid != null){
            activateCoupon(couponUid, true);
            App.getInstance().getApiHelper().postTrackingBrandingScreen(couponUid);
            Adjust.trackEvent(getString(R.string.adjust_event_branding_screen_unknown));
        } else {
            ((MainActivity) getActivity()).startAccountActivity();
        }
    }

    /**
     * Each dialog is added under its class name as tag, which onCreate uses to find it again after
     * re-creation. commitAllowingStateLoss avoids an exception when the commit comes after the
     * state was saved; the dialog is then not restored.
     */
    private void showRegisterDialog(Bundle bundle) {
        registerDialog = RegisterDialogFragment.newInstance(this, bundle);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(registerDialog,RegisterDialogFragment.class.getSimpleName());
        ft.commitAllowingStateLoss();
    }

    private void showLoginUsrPwdDialog(Bundle bundle) {
        loginUsrPwdDialog = LoginUsrPwdDialogFragment.newInstance(this, bundle);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(loginUsrPwdDialog, LoginUsrPwdDialogFragment.class.getSimpleName());
        ft.commitAllowingStateLoss();
    }

    private void showResetPasswordDialog(){
        resetPasswordDialog = ResetPasswordDialogFragment.newInstance(this);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(resetPasswordDialog, ResetPasswordDialogFragment.class.getSimpleName());
        ft.commitAllowingStateLoss();
    }

    /**
     * Dismisses only a dialog whose window is showing; before its dialog exists, or after it
     * closed, nothing happens.
     */
    private void dismissResetPasswordDialog(){
        if(resetPasswordDialog != null && resetPasswordDialog.getDialog() != null && resetPasswordDialog.getDialog().isShowing())
            resetPasswordDialog.dismiss();
    }

    /**
     * Opens the account screen for a logged-in user, else the normal login.
     */
    public void onProfileClick() {
        if (App.isUserLoggedIn()) {
            ((MainActivity) getActivity()).startAccountActivity();
        } else {
            showLoginDialogActivity();
        }
    }

    /**
     * Selects every coupon except those marked to be deleted or hidden. Statuses are stored as
     * enum ordinals, so the arguments are ordinals written as strings; reordering CouponStatus
     * changes which rows match.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = "couponStatus not in (?,?)";
        String[] selectionArgs = {
                String.valueOf(CouponStatus.TOBEDELETED.ordinal()),
                String.valueOf(CouponStatus.HIDDEN.ordinal())
        };
        return new CursorLoader(getActivity(), CouponDataSet.CONTENT_URI, null, selection,
                selectionArgs, null);
    }

    /**
     * After the first load, an empty list shows the no-coupons text, and any refresh spinner
     * stops. The adapter swaps cursors only when App.validate accepts the cursor. A pending push
     * coupon is then looked up, since the new data may now hold it.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        tvNoCoupons.setVisibility(View.VISIBLE);
        lvCoupons.setEmptyView(tvNoCoupons);
        prgNoCoupons.setVisibility(View.GONE);
        srLayout.setRefreshing(false);
        if (App.validate(c)) {
            couponsAdapter.setTeaserPosition(App.getInstance().getInivitationTeaserPosition());
            couponsAdapter.swapCursor(c);
        }
        checkIfCouponPushIdExists();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Cancelling the register dialog returns to the login activity, so another way to log in can
     * be picked.
     */
    @Override
    public void onRegisterDialogCancel() {
        showLoginDialogActivity();
    }

    /**
     * Asks the user to check their mail. Only the OK button goes on to forwardUser with the
     * register dialog's arguments, so a coupon uid carried into the dialog still leads to
     * activation.
     */
    @Override
    public void onRegisterDialogRegisterSuccessful() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_check_mail_title))
                .setMessage(R.string.dialog_check_mail_text)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        forwardUser(registerDialog.getArguments());
                    }
                });

        b.show();
    }

    @Override
    public void onRegisterDialogRegisterError() {
    }

    /**
     * Same as for the register dialog: cancelling goes back to the login activity.
     */
    @Override
    public void onLoginUsrPwdDialogCancel() {
        showLoginDialogActivity();
    }

    @Override
    public void onLoginUsrPwdDialogLoginSuccessful() {
        // Uses the arguments the dialog was created with, which are the login activity's result
        // extras.
        forwardUser(loginUsrPwdDialog.getArguments());
    }

    @Override
    public void onLoginUsrPwdDialogError() {
        Toast.makeText(getActivity(), getString(R.string.error_email_pwd_wrong),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLoginUsrPwdDialogLocked(String email) {
        // This dialog goes to the activity's fragment manager, not the child one, so onCreate does
        // not look it up after re-creation.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(ResendEMailDialogFragment.newInstance(email),
                        ResendEMailDialogFragment.class.getSimpleName())
                .commitAllowingStateLoss();
    }

    @Override
    public void onLoginUsrPwdDialogResetPassword() {
        showResetPasswordDialog();
    }

    /**
     * Asks the API to activate the coupon. On success the coupon and its new code are stored, an
     * optional toast is shown, the details of the activated code open and the scratch dialog
     * closes. On a refused activation the coupons are fetched again and a dialog with the atlimit
     * texts is shown. showCongrats is true after scratching or a login and false for a tap in the
     * list.
     */
    private void activateCoupon(final String couponUid, final boolean showCongrats) {

        App.getInstance().getApiHelper().activateCoupon(couponUid,
                new Response.Listener<ActivateResponse>() {
                    @Override
                    public void onResponse(ActivateResponse response) {

                        if (response.isSuccessful()) {
                            // Stored also when the screen was closed meanwhile, so the activated
                            // code is kept.
                            DataProvider.insertOrUpdateCouponDataSet(App.getInstance(), response.getResult().getCoupon());
                            DataProvider.insertOrUpdateCouponCodeDataSet(App.getInstance(),
                                    response.getResult().getCoupon(),
                                    new CouponCodeTiny(response.getResult()));
                            // Everything below needs the activity, which is null when the response
                            // arrives after the fragment was detached.
                            if (getActivity() == null) {
                                return;
                            }

                            if (showCongrats) {
                                Toast.makeText(getActivity(), R.string.congratulations, Toast.LENGTH_SHORT)
                                        .show();
                            }

                            Intent i = CouponDetailActivity.newInstance(getActivity(), response.getResult()
                                    .getId());
                            getActivity().startActivity(i);
                            getActivity().overridePendingTransition(R.anim.activity_open_scale,
                                    R.anim.fade_out);
                            dismissScratchDialog();
                        } else {
                            // The coupons are fetched again whether or not the screen is still
                            // shown.
                            App.getInstance().getApiHelper().getCoupons();
                            if (getActivity() == null) {
                                return;
                            }
                            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                            b.setTitle(getActivity().getString(R.string.errtitle_atlimit));
                            b.setMessage(getActivity().getString(R.string.errmsg_atlimit));
                            b.setNeutralButton(R.string.ok, null);
                            dismissScratchDialog();
                            b.create().show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }



    @Override
    public void onResetPasswordDialogCancel() {

    }

    @Override
    public void onResetPasswordDialogSuccessful() {
        dismissResetPasswordDialog();
    }

    @Override
    public void onResetPasswordDialogError() {

    }

    /**
     * Routes a tap. The invitation teaser row, and any row without a coupon tag, open the
     * invitation screen. A clickable coupon goes on with the internal status read from the view's
     * tags; taps on other coupons are ignored.
     */
    private class ListCouponsClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(id == CouponListAdapter.INVITATION_TEASER_ID){
                ((MainActivity) getActivity()).startInvitationAcitivty();
                return;
            }

            Coupon c = (Coupon) view.getTag(R.id.coupon);

            if (c == null) {
                ((MainActivity) getActivity()).startInvitationAcitivty();
                return;
            }

            if (c.isClickable()) {
                CouponStatus internalStatus = (CouponStatus) view.getTag(
                        R.id.coupon_internal_status);

                showCouponDetailOrScratch(c, internalStatus);
            }
        }
    }

    /**
     * Defers a login to the next onResume.
     */
    public void doLoginWhenPossible(){
        this.doLoginWhenPossible = true;
    }

    /**
     * Only starts a network fetch; the spinner is stopped in onLoadFinished.
     */
    @Override
    public void onRefresh() {
        App.getInstance().getApiHelper().getCoupons();
    }


    /**
     * A NEW coupon is first marked SEEN in the stored data. For a logged-in user, a coupon with
     * codes but no first code uid, or one already redeemed, is activated again without a toast,
     * and an ACTIVATED coupon opens the details of its activated code. Every other case, including
     * any coupon while logged out, shows the scratch dialog. Analytics get a tap event for the
     * first two cases and a scratch event for the last.
     */
    private void showCouponDetailOrScratch(Coupon c, CouponStatus internalStatus) {
        if (internalStatus == CouponStatus.NEW) {
            DataProvider.updateCouponStatus(getActivity(), c.getUid(), CouponStatus.SEEN);
        }

        if (App.isUserLoggedIn()) {
            // no code uid known yet or already redeemed: activate and open the details
            if (c.getFirstCouponCodeUid() == null && c.hasCouponCodes()
                    || internalStatus == CouponStatus.REDEEMED) {
                // && binds tighter than ||, so a REDEEMED coupon is activated even when a code uid
                // is known, while a coupon with neither codes nor a code uid falls through.
                activateCoupon(c.getUid(), false);
                EventHelper.event(R.string.a_category_view_coupon_details, new int[]{R.string.a_action_list_offer_tap, R.string.a_action_list_cashback_tap}, c);
                return;
            }

            if (internalStatus == CouponStatus.ACTIVATED) {
                // An ACTIVATED coupon is expected to carry its activated code, whose id selects
                // the detail screen.
                Intent i = CouponDetailActivity.newInstance(getActivity(), c.getActivatedCouponCode().getId());
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.activity_open_scale,
                        R.anim.fade_out);
                EventHelper.event(R.string.a_category_view_coupon_details, new int[]{R.string.a_action_list_offer_tap, R.string.a_action_list_cashback_tap}, c);
                return;
            }
        }


        showScratchDialog(c);
        EventHelper.event(R.string.a_category_view_coupon_details, new int[]{R.string.a_action_list_offer_scratch, R.string.a_action_list_cashback_scratch}, c);

    }

    /**
     * Quotes are stripped, so a push id sent as "abc" with its quotes matches the stored uid abc.
     * The lookup runs at once and again after each load, so the coupon opens as soon as it is
     * stored and an activity is attached.
     */
    public void setCouponIdFromPush(String id) {
        couponPushId = id.replace("\"", "");

        checkIfCouponPushIdExists();
    }

    /**
     * Scans every stored coupon, hidden ones included since no selection is given, and compares
     * uids. On a match the pending id is cleared before the coupon is shown, so a later load does
     * not open it again, and the coupon takes the same path as a tap. Without a match the id stays
     * pending.
     */
    private void checkIfCouponPushIdExists(){
        if (!couponPushId.equals("") && getActivity() != null) {
            Cursor c = getActivity().getContentResolver().query(CouponDataSet.CONTENT_URI, null,
                    null, null, null);
            if(App.validate(c)){
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    CouponDataSet couponDs = new CouponDataSet(c);
                    if (couponDs.getCoupon().getUid().equals(couponPushId)) {
                        // The stored status column holds the enum ordinal, so it indexes
                        // CouponStatus.values(); a stored 0 gives the first declared constant.
                        CouponStatus internalStatus = CouponStatus
                                .values()[c.getInt(c.getColumnIndex("couponStatus"))];
                        Coupon coupon = couponDs.getCoupon();
                        couponPushId = "";
                        showCouponDetailOrScratch(coupon, internalStatus);
                        // Closed here because this return skips the close after the loop.
                        c.close();
                        return;
                    }
                }
            }
            c.close();
        }
    }
}
