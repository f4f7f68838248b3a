/*
 * Shows a coupon code as a drawn barcode and lets the user redeem it now, open a redeem link, or
 * ask for a reminder by email. newInstance packs every setting into the argument bundle, and
 * onCreateView reads the bundle, sets up the views and starts LoadQrCode. LoadQrCode draws the
 * code off the main thread and falls back to loading an image from barcodeUrl if drawing fails.
 * Redeeming and reminders go through the app's ApiHelper with Volley listeners. A reminder that
 * lacks an email can loop through the email dialog and a user update before it is sent again.
 */
package at.torlabex.mobile.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import at.torlabex.android.view.ProgressLoadingListener;
import at.torlabex.mobile.R;
import at.torlabex.mobile.analytics.EventHelper;
import at.torlabex.mobile.api.ApiHelper;
import at.torlabex.mobile.data.DataProvider;
import at.torlabex.mobile.dialogs.EnterEmailDialogFragment;
import at.torlabex.mobile.model.CouponCodeDataSet;
import at.torlabex.mobile.model.CouponDataSet;
import at.torlabex.mobile.model.UserPostHelper;
import at.torlabex.mobile.model.volley.StatusResponse;
import at.torlabex.mobile.util.App;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

public class BarcodeFragment extends Fragment {
    public static final String TAG = BarcodeFragment.class.getSimpleName();

    /**
     * Keys of the argument bundle: newInstance writes all of them, and onCreateView, initUi and
     * sendReminder read them back through getArguments().
     */
    public static final String ARG_COUPON_CODE_ID = "arg_coupon_code_id";
    public static final String ARG_BARCODE = "arg_barcode";
    public static final String ARG_BARCODE_TYPE = "arg_barcode_type";
    public static final String ARG_BARCODE_URL = "arg_barcode_url";

    public static final String ARG_SHOW_CODE = "arg_show_code";
    public static final String ARG_SHOW_REDEEM_NOW = "arg_show_redeem_now";
    public static final String ARG_SHOW_REDEEM_LATER = "arg_show_redeem_later";

    public static final String ARG_REDEEM_DESCRIPTION = "arg_redeem_description";
    public static final String ARG_REDEEM_NOW_TEXT = "arg_redeem_now_text";
    public static final String ARG_REDEEM_TARGET = "arg_redeem_target";

    private View rootView;

    private String couponCodeUid;
    /**
     * Raw code from the arguments; for the UPCE type LoadQrCode replaces it with the expanded
     * eleven-digit UPC-A string, which is then shown as text.
     */
    private String barcode;
    private String barcodeType;
    private String barcodeUrl;

    private TextView txtBarcode;
    private ImageView imgBarcode;
    private ProgressBar prgBarcode;
    private Button btnRedeem;

    /**
     * Modal dialog shown by showLoading while a redeem request is running.
     */
    private ProgressDialog loading;

    /**
     * Builds the fragment only through its argument bundle, so the values are kept across
     * recreation. The three flags decide which parts initUi shows, and redeemTarget is the URI
     * that the redeem-now button opens.
     */
    public static BarcodeFragment newInstance(String couponCodeId, String barcode, String barcodeType, String barcodeUrl, boolean showCode, boolean showRedeemNowButton, boolean showRedeemLaterButton, String redeemText, String redeemDescription, String redeemTarget) {
        BarcodeFragment fragment = new BarcodeFragment();

        Bundle params = new Bundle();
        params.putString(ARG_COUPON_CODE_ID, couponCodeId);
        params.putString(ARG_BARCODE, barcode);
        params.putString(ARG_BARCODE_TYPE, barcodeType);
        params.putString(ARG_BARCODE_URL, barcodeUrl);
        params.putBoolean(ARG_SHOW_CODE, showCode);
        params.putBoolean(ARG_SHOW_REDEEM_NOW, showRedeemNowButton);
        params.putBoolean(ARG_SHOW_REDEEM_LATER, showRedeemLaterButton);
        params.putString(ARG_REDEEM_NOW_TEXT, redeemText);
        params.putString(ARG_REDEEM_DESCRIPTION, redeemDescription);
        params.putString(ARG_REDEEM_TARGET, redeemTarget);
        fragment.setArguments(params);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_barcode, container, false);

        // The fields must be filled before initUi and generateBarcode run, because LoadQrCode
        // reads barcodeType and barcode, and redeem reads couponCodeUid.
        couponCodeUid = getArguments().getString(ARG_COUPON_CODE_ID);
        barcode = getArguments().getString(ARG_BARCODE);
        barcodeType = getArguments().getString(ARG_BARCODE_TYPE);
        barcodeUrl = getArguments().getString(ARG_BARCODE_URL);

        initUi();
        setListener();
        // Starts last because onPostExecute writes into imgBarcode, prgBarcode and txtBarcode,
        // which initUi has just looked up.
        generateBarcode();

        return rootView;
    }

    private void initUi() {
        loading = App.getProgressDialog(getActivity(), getString(R.string.loading_partner));
        imgBarcode = (ImageView) rootView.findViewById(R.id.img_coupon_barcode);
        prgBarcode = (ProgressBar) rootView.findViewById(R.id.prg_coupon_barcode);
        txtBarcode = (TextView) rootView.findViewById(R.id.txt_coupon_barcode);
        btnRedeem = (Button) rootView.findViewById(R.id.btn_redeem);

        // With an empty or missing description the layout's own text is kept.
        if (!TextUtils.isEmpty(getArguments().getString(ARG_REDEEM_DESCRIPTION))){
            TextView description = (TextView) rootView.findViewById(R.id.txt_coupon_code_description);
            description.setText(getArguments().getString(ARG_REDEEM_DESCRIPTION));
        }

        // When code display is off, the whole barcode area is hidden, but the barcode is still
        // generated into it.
        if (!getArguments().getBoolean(ARG_SHOW_CODE)){
            rootView.findViewById(R.id.bg_coupon_barcode).setVisibility(View.GONE);
        }

        Button btnRedeemNow = (Button) rootView.findViewById(R.id.btn_redeem_now);
        if (getArguments().getBoolean(ARG_SHOW_REDEEM_NOW, false)) {
            btnRedeemNow.setText(getArguments().getString(ARG_REDEEM_NOW_TEXT));
            btnRedeemNow.setVisibility(View.VISIBLE);
            btnRedeemNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens redeemTarget with whatever app handles its scheme, for example a web
                    // link in a browser.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    String target = getArguments().getString(ARG_REDEEM_TARGET);
                    Log.d(TAG, "Linking to: " + target);
                    i.setData(Uri.parse(target));
                    startActivity(i);
                }
            });
        } else {
            btnRedeemNow.setVisibility(View.GONE);
        }

        if (getArguments().getBoolean(ARG_SHOW_REDEEM_LATER, false)) {
            Button btnRedeemLater = (Button) rootView.findViewById(R.id.btn_redeem_later);
            ImageButton btnInfo = (ImageButton) rootView.findViewById(R.id.btn_redeem_description);
            // The info button and the redeem-later button both end in the same email check, the
            // info button only after the user confirms the dialog.
            btnInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.title_dialog_redeem_later)
                            .setMessage(R.string.message_dialog_redeem_later)
                            .setPositiveButton(R.string.action_send, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // A reminder needs an email on the logged-in user; without one
                                    // the user is asked for it first and the reminder is sent
                                    // after the profile update succeeds.
                                    final String mail = App.getInstance().getLoggedInUser().getEmail();
                                    Log.d(TAG, "mail: " + mail);
                                    if (!TextUtils.isEmpty(mail)) {
                                        sendReminder();
                                    } else {
                                        queryUserEmail();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.action_cancel, null)
                            .show();
                }
            });

            btnRedeemLater.setVisibility(View.VISIBLE);
            btnRedeemLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String mail = App.getInstance().getLoggedInUser().getEmail();
                    Log.d(TAG, "mail: " + mail);
                    if (!TextUtils.isEmpty(mail)) {
                        sendReminder();
                    } else {
                        queryUserEmail();
                    }
                }
            });
        } else {
            // Without redeem-later, the row that holds the later and info buttons is hidden, so
            // neither can be pressed.
            rootView.findViewById(R.id.btn_redeem_align).setVisibility(View.GONE);
        }
    }

    private void queryUserEmail() {
        Log.d(TAG, "queryUserEmail");

        // The dialog hands the typed address to its listener, and updateUser saves it before
        // another reminder is tried.
        final EnterEmailDialogFragment ft = new EnterEmailDialogFragment();
        ft.setListener(new EnterEmailDialogFragment.OnInputListener() {
            @Override
            public void onResetPassword(final String email) {
                updateUser(email);
            }
        });
        ft.show(getFragmentManager(), ft.getClass().getName());
    }

    private void updateUser(String email) {
        // Copies the logged-in user into a post helper and changes only the email, so the other
        // profile fields are sent unchanged.
        UserPostHelper p = new UserPostHelper(App.getInstance().getLoggedInUser());
        p.setEmail(email);
        Map<String, String> req = p.getPostParams();

        // Logs each post parameter with its value for debugging.
        for (Map.Entry<String, String> r : req.entrySet()) {
            Log.d(TAG, r.getKey() + ": " + r.getValue());
        }

        App.getInstance().getApiHelper().updateUser(p, new Response.Listener<StatusResponse>() {
            @Override
            public void onResponse(StatusResponse response) {
                if (response.isSuccessful()) {
                    // Retries the reminder now that the account holds an email; a second 804
                    // answer would open the email dialog again.
                    sendReminder();
                } else {
                    Log.e(TAG, "Custom: " + response.getError());
                    Toast.makeText(getActivity(), R.string.fetch_reset_pwd_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "" + error.getMessage());
                Toast.makeText(getActivity(), R.string.fetch_reset_pwd_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sendReminder() {
        ApiHelper api = App.getInstance().getApiHelper();
        // Reads the id from the arguments rather than from couponCodeUid, though onCreateView
        // fills both from the same key.
        String ccId = getArguments().getString(ARG_COUPON_CODE_ID);
        api.sendRemindLater(ccId, new Response.Listener<StatusResponse>() {
            @Override
            public void onResponse(StatusResponse response) {
                if (response.isSuccessful()) {
                    Toast.makeText(getActivity(), R.string.reminder_send, Toast.LENGTH_SHORT).show();
                } else {
                    // Only 403 and 804 get a reaction; any other unsuccessful status code leaves
                    // the screen without feedback.
                    if (response.getStatusCode() == 403) {
                        Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_SHORT).show();
                    } else if (response.getStatusCode() == 804) {
                        // A status of 804 sends the user back to the email dialog, which leads to
                        // updateUser and then to this method again.
                        queryUserEmail();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logs only when Volley gives an error object; the toast is shown in both cases.
                if (error != null) {
                    Log.e(TAG, error.getCause() + ", " + error.toString());
                }
                Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setListener() {
        // Redeeming can't be undone from this screen, so the button only opens a confirmation
        // dialog and redeem runs on OK.
        btnRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getActivity())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                redeem();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setTitle(getActivity().getString(R.string.action_redeem))
                        .setMessage(getActivity().getString(R.string.action_redeem_warning))
                        .show();

            }
        });
    }

    private void generateBarcode() {
        // Passes the raw code as the task's single parameter; the task reads the format from
        // barcodeType itself.
        new LoadQrCode().execute(barcode);
    }

    private void redeem() {
        // The dialog stays up until one of the two listeners below dismisses it.
        showLoading(true);

        App.getInstance().getApiHelper().redeemCoupon(couponCodeUid, new Response.Listener<StatusResponse>() {
            @Override
            public void onResponse(StatusResponse response) {
                showLoading(false);
                if (response.isSuccessful()) {
                    //TRACK Coupon Redeemed
                    EventHelper.event(R.string.category_campaign_redeem, R.string.action_campaign_redeemed, response.getResultSuccess().getCoupon());
                    // The local coupon and transaction states are updated only after the server
                    // confirms the redemption, also when the screen was closed meanwhile.
                    DataProvider.updateCouponStatus(App.getInstance(), response.getResultSuccess().getCoupon().getUid(), CouponDataSet.CouponStatus.REDEEMED);
                    // The coupon status is keyed by the coupon uid from the response, while the
                    // transaction status uses this screen's couponCodeUid.
                    DataProvider.updateTransactionStatus(App.getInstance(), couponCodeUid, CouponCodeDataSet.TransactionStatus.PAID_OFF);
                    // After a detached fragment returns, getActivity() could be null; the local
                    // data above is already updated.
                    if (!isAdded()) {
                        return;
                    }
                    // RESULT_OK tells the calling activity that the coupon was redeemed before
                    // this activity is closed.
                    getActivity().setResult(Activity.RESULT_OK);
                    Toast.makeText(getActivity(), getString(R.string.action_redeem_success), Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                } else if (isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.fetch_redeem_error), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.fetch_redeem_error), Toast.LENGTH_SHORT).show();
                }
                showLoading(false);
            }
        });
    }

    /**
     * Used when no bitmap was drawn; loads the server-provided barcode image instead, or hides the
     * spinner when the URL doesn't pass App.validate.
     */
    private void barcodeFallback() {
        Log.w(TAG, "barcodeFallback: " + barcodeUrl);
        // The null check on getActivity() keeps runOnUiThread from running after the fragment has
        // left its activity.
        if (App.validate(barcodeUrl) && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // FIT_CENTER scales the downloaded image to the view while keeping its
                    // proportions.
                    imgBarcode.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    ImageLoader.getInstance().displayImage(barcodeUrl, imgBarcode,
                            new ProgressLoadingListener(prgBarcode));
                    Log.w(TAG, "barcodeFallbackSet");
                }
            });
        } else {
            Log.w(TAG, "barcodeFallback no barcode fallback");
            // Leaves the image empty; txtBarcode still shows the code as text.
            prgBarcode.setVisibility(View.GONE);
        }
    }

    /**
     * Null-guarded so calls before initUi or a null dialog from App do nothing.
     */
    private void showLoading(boolean show) {
        if (loading != null) {
            if (show) loading.show();
            else loading.dismiss();
        }
    }

    /**
     * Draws the barcode as a bitmap in the background and shows it, or triggers barcodeFallback,
     * in onPostExecute on the main thread.
     */
    private class LoadQrCode extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;

            try {
                MultiFormatWriter mfw = new MultiFormatWriter();

                int width = App.getInstance().getDeviceWidth();
                // The bitmap is twice as wide as high: a 1080-pixel-wide device gives a 1080 by
                // 540 image.
                int height = width / 2;

                // Any type other than EAN8, UPCA or UPCE, including a missing match, is drawn as
                // EAN-13.
                BarcodeFormat barcodeFormat = BarcodeFormat.EAN_13;

                // A null barcodeType throws here; the catch below turns that into a null bitmap
                // and so into the image fallback.
                if (barcodeType.equalsIgnoreCase("EAN8")) {
                    barcodeFormat = BarcodeFormat.EAN_8;
                } else if (barcodeType.equalsIgnoreCase("UPCA")) {
                    barcodeFormat = BarcodeFormat.UPC_A;
                } else if (barcodeType.equalsIgnoreCase("UPCE")) {
                    // Expand the six UPC-E digits into the eleven UPC-A data digits

                    char[] upcE = params[0].toCharArray();
                    // Eleven digits, all zero, so positions that no case fills stay zero; position
                    // 0, the number system digit, is always zero.
                    char[] upcA = "00000000000".toCharArray();

                    // The first two UPC-E digits always become UPC-A digits 1 and 2.
                    upcA[1] = upcE[0];
                    upcA[2] = upcE[1];

                    // The sixth UPC-E digit chooses where the other digits go. Input "123450"
                    // takes case 0 and gives "01200000345"; input "012345" takes the default case
                    // and gives "00123400005".
                    switch (upcE[5]) {
                        case '0':
                        case '1':
                        case '2':
                            upcA[3] = upcE[5];
                            upcA[8] = upcE[2];
                            upcA[9] = upcE[3];
                            upcA[10] = upcE[4];
                            break;
                        // Digit 3: the third UPC-E digit goes to position 3, and the fourth and
                        // fifth become the last two digits.
                        case '3':
                            upcA[3] = upcE[2];
                            upcA[9] = upcE[3];
                            upcA[10] = upcE[4];
                            break;
                        // Digit 4: the third and fourth UPC-E digits go to positions 3 and 4, and
                        // the fifth becomes the last digit.
                        case '4':
                            upcA[3] = upcE[2];
                            upcA[4] = upcE[3];
                            upcA[10] = upcE[4];
                            break;
                        // Digits 5 to 9: the third to fifth UPC-E digits go to positions 3 to 5,
                        // and the sixth digit itself becomes the last digit.
                        default:
                            upcA[3] = upcE[2];
                            upcA[4] = upcE[3];
                            upcA[5] = upcE[4];
                            upcA[10] = upcE[5];
                            break;
                    }

                    // Fewer than six input characters would already have thrown above and been
                    // caught; extra characters after the sixth are ignored.
                    params[0] = new String(upcA);
                    barcode = params[0];

                    // The expanded string is drawn as UPC-A, so the UPC-E input itself is never
                    // encoded directly.
                    barcodeFormat = BarcodeFormat.UPC_A;
                }

                // ZXing checks the content for the chosen format, and length or digit errors throw
                // into the catch below.
                BitMatrix mtx = mfw.encode(params[0], barcodeFormat, width, height);

                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // Copies the bit matrix pixel by pixel: a set module turns black and every other
                // pixel white.
                for (int i = 0; i < width; i++) {
                    for (int j = 0; j < height; j++) {
                        bitmap.setPixel(i, j, mtx.get(i, j) ? Color.BLACK : Color.WHITE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, "Can't encode QR-Code Bitmap (WriterException) " + e.toString());
                bitmap = null;
            }
            return bitmap;

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The spinner is hidden here only for a drawn bitmap; on the fallback path
            // barcodeFallback deals with it.
            if (bitmap != null) {
                imgBarcode.setImageBitmap(bitmap);
                prgBarcode.setVisibility(View.GONE);
            } else {
                barcodeFallback();
            }

            // Runs in both cases, so the code is shown as text even when no image could be drawn.
            txtBarcode.setText(barcode);

        }
    }
}
