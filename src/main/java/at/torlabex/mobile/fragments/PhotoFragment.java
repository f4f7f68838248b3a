/*
 * Runs a camera capture into a timestamped JPEG under external storage, previews it, lets the user
 * choose a quantity, and uploads the photo to redeem a coupon code. On first creation onCreate
 * starts the camera, and onActivityResult then shows the picture or closes the host activity if
 * capture did not return RESULT_OK. imgUri is the shared state: it is set before each capture,
 * saved as a file path across recreation, and read by both the preview and the upload. The OK
 * button sends imgUri with the selected quantity through the API helper; when the server accepts,
 * the local transaction is marked in progress and the activity finishes.
 */
package at.torlabex.mobile.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import at.torlabex.mobile.R;
import at.torlabex.mobile.analytics.EventHelper;
import at.torlabex.mobile.data.DataProvider;
import at.torlabex.mobile.model.CouponCodeDataSet;
import at.torlabex.mobile.model.volley.StatusResponse;
import at.torlabex.mobile.util.App;

import com.adjust.sdk.Adjust;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;

/**
 * This fragment triggers the camera intent and shows the result.
 *
 */
public class PhotoFragment extends Fragment {

    public static final String TAG = PhotoFragment.class.getSimpleName();

    /**
     * Argument keys written by newInstance and read back in onCreateView; the fields they fill are
     * not set before the view is created.
     */
    public static final String ARG_COUPON_BRAND = "extra_coupon_brand";
    public static final String ARG_COUPON_ID = "extra_coupon_id";

    public static final String ARG_MAXIMUM_ITEMS = "ARG_MAXIMUM_ITEMS";
    public static final String ARG_CASHBACK_PER_ITEM = "ARG_CASHBACK_PER_ITEM";

    public static final String ARG_COUPON_CODE_ID = "coupon_code_id";
    public static final String SAVED_IMG_URI = "img_uri";
    /**
     * Folder for captured photos, created on demand by createPicFolder before each capture.
     */
    private static final String picFolder = (Environment.getExternalStorageDirectory() + "/torlaBex");
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private ImageView imgPreview;
    private Button btnOk;
    private Button btnRetake;
    /**
     * Points to the file the camera writes to; it is replaced on every capture, so a retake
     * discards the reference to the previous file.
     */
    private Uri imgUri;
    private View rootView;
    private ProgressDialog loading;
    private String couponCodeUid;
    private String couponUid;
    private String couponBrand;

    private int mMaximumQuantity;
    /**
     * Starts at 1 and is kept within 1..mMaximumQuantity by the add and subtract buttons.
     */
    private int mSelectedQuantity = 1;
    private float mCashBackPerItem;

    private TextView tvCashbackInfo;
    private Button btnAdd;
    private Button btnSubtract;

    /**
     * Only the arguments bundle survives fragment recreation, which is why all coupon data travels
     * through it rather than through fields.
     */
    public static PhotoFragment newInstance(String couponBrand, String couponId, String couponCodeId, int maximumItems, float cashBackPerItem) {
        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_COUPON_ID, couponId);
        args.putString(ARG_COUPON_BRAND, couponBrand);
        args.putString(ARG_COUPON_CODE_ID, couponCodeId);
        args.putInt(ARG_MAXIMUM_ITEMS, maximumItems);
        args.putFloat(ARG_CASHBACK_PER_ITEM, cashBackPerItem);
        fragment.setArguments(args);
        return fragment;
    }

    public PhotoFragment() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores only the path; onCreateView rebuilds a file Uri from it, so imgUri must be set
        // before the state is saved.
        outState.putString(SAVED_IMG_URI, imgUri.getPath());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the camera is not restarted; the saved path is restored and previewed in
        // onCreateView instead.
        if (savedInstanceState == null) {
            triggerPhotoIntent();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_photo, container, false);
        couponCodeUid = getArguments().getString(ARG_COUPON_CODE_ID);
        couponUid = getArguments().getString(ARG_COUPON_ID);
        couponBrand = getArguments().getString(ARG_COUPON_BRAND);
        mMaximumQuantity = getArguments().getInt(ARG_MAXIMUM_ITEMS);
        mCashBackPerItem = getArguments().getFloat(ARG_CASHBACK_PER_ITEM);

        // With a maximum of 1 the quantity controls are hidden with INVISIBLE, which keeps their
        // space in the layout, and the quantity stays at 1.
        if (mMaximumQuantity == 1) {
            rootView.findViewById(R.id.layAdjustQuantity).setVisibility(View.INVISIBLE);
        }
        initUi();
        setListener();

        if (savedInstanceState != null) {
            // Rebuilds the Uri from the path saved in onSaveInstanceState and shows the existing
            // photo, which must be done after initUi has bound imgPreview.
            imgUri = Uri.fromFile(new File(savedInstanceState.getString(SAVED_IMG_URI)));
            showPhoto();
        }

        return rootView;
    }

    private void initUi() {
        loading = App.getProgressDialog(getActivity(), getString(R.string.loader_please_wait));
        imgPreview = (ImageView) rootView.findViewById(R.id.imgPreview);
        btnRetake = (Button) rootView.findViewById(R.id.btnRetake);
        btnOk = (Button) rootView.findViewById(R.id.btnOk);
        btnAdd = (Button) rootView.findViewById(R.id.btnAdd);
        btnSubtract = (Button) rootView.findViewById(R.id.btnSubtract);

        Log.e(TAG, "btnSubtract " + btnSubtract);

        tvCashbackInfo = (TextView) rootView.findViewById(R.id.txtCashbackInfo);
        updateQuantityTextView();
    }

    private void updateQuantityTextView() {
        // Shows the quantity and the total cashback; for example 2 items at 1.5 each format 3.0
        // through the app currency format.
        tvCashbackInfo.setText(getString(R.string.app_coupon_details_days_valid, mSelectedQuantity, App.currencySignFormat.format(mSelectedQuantity * mCashBackPerItem)));
    }

    /**
     * Sets all needed listener.
     */
    private void setListener() {
        // new photo
        btnRetake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // event
                EventHelper.eventUid(R.string.ANALYTICS_SCREEN_COUPON, R.string.ANALYTICS_COUPON_ACTION_RETYPE, couponBrand, couponUid);
                // trigger intent
                triggerPhotoIntent();
            }
        });
        // upload photo
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // event
                EventHelper.eventUid(R.string.ANALYTICS_SCREEN_COUPON, R.string.ANALYTICS_COUPON_ACTION_ACCEPT, couponBrand, couponUid);
                // upload photo
                uploadPhoto();
            }
        });
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamps at the maximum, so with a maximum of 3 pressing add at 3 keeps 3.
                mSelectedQuantity = Math.min(mMaximumQuantity, mSelectedQuantity + 1);
                updateQuantityTextView();
            }
        });
        btnSubtract.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Never drops below 1, so an upload always claims at least one item.
                mSelectedQuantity = Math.max(1, mSelectedQuantity - 1);
                updateQuantityTextView();
            }
        });

    }

    /**
     * Uploads the photo and handles success/failure.
     */
    private void uploadPhoto() {
        showLoading(true);

        // Sends the photo at imgUri together with the chosen quantity; both callbacks hide the
        // progress dialog first.
        App.getInstance().getApiHelper().redeemCoupon(couponCodeUid, imgUri, mSelectedQuantity, new Response.Listener<StatusResponse>() {
            @Override
            public void onResponse(StatusResponse response) {
                showLoading(false);

                // A 403 status is handled exactly like success: the transaction is set to
                // IN_PROGRESS locally, RESULT_OK is returned to the caller and the activity
                // closes.
                if (response.isSuccessful() || response.getStatusCode() == 403) {
                    DataProvider.updateTransactionStatus(getActivity(), couponCodeUid, CouponCodeDataSet.TransactionStatus.IN_PROGRESS);
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                    Toast.makeText(getActivity(), getString(R.string.coupon_upload_success), Toast.LENGTH_SHORT).show();
                    Adjust.trackEvent(getString(R.string.ADJUST_COUPON_REDEEMED)); // AdjustTracking
                } else {
                    Toast.makeText(getActivity(), getString(R.string.coupon_upload_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoading(false);

                Toast.makeText(getActivity(), getString(R.string.coupon_upload_fail), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * @param on hide or show loading
     */
    private void showLoading(boolean on) {
        // The dialog is created in initUi, so calls made before the view exists do nothing.
        if (loading != null) {
            if (on) {
                loading.show();
            } else {
                loading.dismiss();
            }
        }
    }

    /**
     * Creates all necessary uri & folder to store the photo. Triggers the take photo intent.
     */
    private void triggerPhotoIntent() {
        createPicFolder();
        // The file name is the current time in milliseconds plus .jpg, giving each capture its own
        // file in picFolder.
        File photo = new File(picFolder, System.currentTimeMillis() + ".jpg");
        imgUri = Uri.fromFile(photo);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // EXTRA_OUTPUT makes the camera write the full image to imgUri instead of returning a
        // thumbnail in the result intent.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
    }

    /**
     * Shows the recently captured/taken photo
     */
    private void showPhoto() {
        ContentResolver cr = getActivity().getContentResolver();
        cr.notifyChange(imgUri, null);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at half width and half height, a quarter of the pixels; a 4000x3000 image
            // becomes 2000x1500.
            options.inSampleSize = 2;
            AssetFileDescriptor file = cr.openAssetFileDescriptor(imgUri, "r");
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(file.getFileDescriptor(), null, options);
            file.close();
            // The rotation read for the photo is applied to the ImageView, not to the bitmap, so
            // the decoded pixels keep their stored orientation.
            int angle = App.getCameraPhotoOrientation(getActivity(), imgUri);
            imgPreview.setRotation(angle);
            imgPreview.setImageBitmap(bitmap);
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.coupon_upload_error, Toast.LENGTH_SHORT).show();
            Log.e("Camera", e.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_IMAGE_CAPTURE:
                // Any result other than RESULT_OK, such as a cancelled capture, closes the host
                // activity, since the screen has nothing to show without a photo.
                if (resultCode == Activity.RESULT_OK) {
                    showPhoto();
                    // event
                    EventHelper.eventUid(R.string.ANALYTICS_SCREEN_COUPON, R.string.ANALYTICS_COUPON_SCREEN_PREVIEW, couponBrand, couponUid);

                } else {
                    // close
                    getActivity().finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Creates a picture folder if necessary.
     */
    private void createPicFolder() {
        File folder = new File(picFolder);
        // mkdir creates only the last folder level and its result is not checked; a failure shows
        // up later when the camera cannot write.
        if (!folder.exists()) {
            folder.mkdir();
        }
    }

    /**
     * Deletes the current photo file if it exists.
     */
    private void deleteOldFile() {
        if (imgUri != null) {
            File old = new File(imgUri.getPath());

            old.delete();
        }

    }

}
