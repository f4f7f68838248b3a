/*
 * Presents a coupon as a fullscreen scratch card. The brand and product images load through
 * ImageLoader, while the cover layer is downloaded as a Bitmap on a background thread and handed
 * to the WScratchView. Once the cover is set, the product image appears and scratching is enabled.
 * Each time the finger lifts, the scratched ratio is compared with SCRATCH_THRESHOLD: above it the
 * view stops, an activation event is logged and the coupon uid goes to the listener; otherwise a
 * toast asks for more. Closing by the icon or the back key passes through cancel, which stops the
 * view first.
 */
package at.torlabex.mobile.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import at.torlabex.android.view.ProgressLoadingListener;
import at.torlabex.mobile.R;
import at.torlabex.mobile.analytics.EventHelper;
import at.torlabex.mobile.model.gson.Coupon;
import at.torlabex.mobile.model.gson.Image;
import at.torlabex.mobile.util.App;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.net.URL;

import winsontan520.WScratchView;

@SuppressLint("Instantiatable")
public class ScratchDialog extends Dialog {

    /**
     * This value is passed to setRevealSize in initUi and is also the value of SCRATCH_THRESHOLD.
     */
    private static final int SCRATCH_SIZE = 70;
    private static final float SCRATCH_THRESHOLD = SCRATCH_SIZE;

    public static final String TAG = ScratchDialog.class.getSimpleName();

    public interface ScratchDialogListener {
        public void onScratchingDone(String couponUid);
    }

    private final ScratchDialogListener callback;
    private Coupon coupon;

    private ImageView imgCloseDialog;

    private ImageView nivClearImage;

    private ProgressBar prgProduct;
    private ProgressBar prgClearImage;

    private ImageView nivProduct;

    private WScratchView scratchView;

    @Override
    public void cancel() {
        // Stops the scratch view and clears its click listener before the normal cancel, both for
        // the close icon and for the back key, which is enabled by setCancelable(true).
        scratchView.stop();
        scratchView.setOnClickListener(null);
        super.cancel();
    }

    public ScratchDialog(Context context, ScratchDialogListener callback, Coupon c) {
        super(context, R.style.ScratchDialogTheme);
        this.coupon = c;
        this.callback = callback;

        // requestWindowFeature must be called before setContentView, or Android throws. The views
        // looked up in initUi exist only after setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Leaves whatever lies behind the dialog undimmed.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        setCancelable(true);
        setContentView(R.layout.dialog_scratch);

        initUi();
        setListener();

        expandToFullscreen();
        // Runs last because it writes into the views that initUi found.
        requestImages();
    }

    private void initUi() {
        imgCloseDialog = (ImageView) findViewById(R.id.imgCloseDialog);
        nivClearImage = (ImageView) findViewById(R.id.nivClearImage);
        nivProduct = (ImageView) findViewById(R.id.nivProduct);
        prgProduct = (ProgressBar) findViewById(R.id.prgProduct);
        prgClearImage = (ProgressBar) findViewById(R.id.prgClearImage);
        scratchView = (WScratchView) findViewById(R.id.scratch_view);

        scratchView.setRevealSize(SCRATCH_SIZE);
    }

    private void setListener() {
        imgCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScratchDialog.this.cancel();
            }
        });

        scratchView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Only a finger lift triggers the check, so each lift below the threshold shows
                // the toast again.
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    if (scratchView.getScratchedRatio() > SCRATCH_THRESHOLD) {
                        scratchView.stop();
                        scratchView.setOnClickListener(null);

                        EventHelper.event(R.string.ga_activate_coupon,
                                new int[]{R.string.ga_coupon_id,
                                        R.string.ga_provider_id},
                                coupon);

                        callback.onScratchingDone(coupon.getUid());
                    } else {
                        Toast.makeText(getContext(), getContext().getString(R.string.scratch_is_not_enough), Toast.LENGTH_SHORT).show();
                    }
                }
                // Returning false leaves the event unconsumed, so WScratchView still handles the
                // touch itself and the scratching still happens.
                return false;
            }
        });
    }

    private void requestImages() {
        // The device width is passed to getImageUrl to pick images that fit this screen.
        final int width = App.getInstance().getDeviceWidth();
        final String urlBrand = coupon.getImageUrl(width, Image.ImageType.BRAND, Image.ImageVariant.SMARTPHONE);
        final String urlProduct = coupon.getImageUrl(width, Image.ImageType.ACTIVATION_BACKGROUND, Image.ImageVariant.SMARTPHONE);
        final String urlOverlay = coupon.getImageUrl(width, Image.ImageType.ACTIVATION_OVERLAY, Image.ImageVariant.SMARTPHONE);

        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap bitmap = null;

                try {
                    // A malformed URL throws MalformedURLException, a subclass of IOException, so
                    // it is caught here as well.
                    URL url = new URL(urlOverlay);
                    bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // On failure null is returned, and onPostExecute passes that null to
                // setScratchBitmap unchanged.
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // onPostExecute runs on the UI thread, so the views can be changed here.
                super.onPostExecute(bitmap);

                scratchView.setScratchBitmap(bitmap);
                // The product image is made visible only after the cover bitmap is set, and before
                // scratching is enabled.
                nivProduct.setVisibility(View.VISIBLE);

                scratchView.setScratchable(true);
            }
        }.execute();

        // Each ProgressLoadingListener gets the progress bar that belongs to its own image.
        ImageLoader.getInstance().displayImage(urlBrand, nivClearImage, new ProgressLoadingListener(prgClearImage));
        ImageLoader.getInstance().displayImage(urlProduct, nivProduct, new ProgressLoadingListener(prgProduct));
    }

    private void expandToFullscreen() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The current window attributes are copied first, so only the width and height change.
        lp.copyFrom(getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventHelper.screenStart("Brand-Screen");
    }
}
