/*
 * Exercises the coupon detail screen and the screens it starts (barcode, photo tutorial and photo
 * capture) under Robolectric, against one TestBackend started for the whole class. Tests log a
 * user in through CouponTesting and open a coupon from the coupon list. They follow each started
 * intent by building the next activity from the intent the previous one recorded, and use
 * receiveResult where a caller waits for a result. Two nested shadows, registered in @Config,
 * replace host calls that the share menu and the camera flow make: package-monitor registration
 * does nothing, and a media scan returns the file's own uri. Completion is observed by polling
 * with TestBackend.until within the shared WAIT limit.
 */
package at.torlabex.mobile.fragments;

import static at.torlabex.mobile.CouponTesting.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ApplicationPackageManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.IRemoteCallback;
import android.provider.MediaStore;
import android.widget.ActivityChooserModel;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import at.torlabex.mobile.BarcodeActivity;
import at.torlabex.mobile.CouponDetailActivity;
import at.torlabex.mobile.CouponTesting;
import at.torlabex.mobile.PhotoActivity;
import at.torlabex.mobile.PhotoTutorialActivity;
import at.torlabex.mobile.R;
import at.torlabex.mobile.dialogs.EnterEmailDialogFragment;
import at.torlabex.mobile.model.CouponDataSet;
import at.torlabex.mobile.util.App;
import at.torlabex.testing.TestBackend;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CouponDetailFragmentTest.PackageMonitorless.class, CouponDetailFragmentTest.MediaScanless.class})
public class CouponDetailFragmentTest {

	/** The host's package manager can't watch packages, which the share menu's chooser model asks for. */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class PackageMonitorless extends ShadowApplicationPackageManager {
		/**
		 * The empty body drops the callback, so it is never called.
		 */
		@Implementation
		protected void registerPackageMonitorCallback(IRemoteCallback callback, int userId) {
		}
	}

	/** The host has no media scanner, which a camera intent's file output is handed to: keep the file uri. */
	@Implements(value = MediaStore.class, isInAndroidSdk = false)
	public static class MediaScanless extends ShadowMediaStore {
		@Implementation
		protected static Uri scanFile(ContentResolver resolver, File file) {
			// Returns a file: uri for the scanned file, so the capture output can later be opened
			// through its getPath.
			return Uri.fromFile(file);
		}
	}

	// Runs once for the class, so all tests share the backend and whatever state earlier tests
	// leave on it.
	@BeforeClass
	public static void backend() {
		TestBackend.start();
	}

	private static String text(Activity a, int id) {
		// Throws ClassCastException if the view with that id is not a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static BarcodeActivity openBarcode(CouponDetailActivity detail) {
		// The photo button on a coupon-type detail starts BarcodeActivity for a result, and the
		// test builds that activity directly from the recorded intent.
		detail.findViewById(R.id.coupon_detail_take_photo_btn).performClick();
		Intent barcode = shadowOf(detail).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(BarcodeActivity.class, barcode).setup().get();
	}

	/** The detail of an activated coupon shows its values and sections and shares its text and link. */
	@Test
	public void detailShowsValuesAndSectionsAndShares() {
		CouponTesting.loginTestUser();
		CouponDetailActivity d = CouponTesting.openDetail(CouponTesting.openCoupons(), "coupon-chocolate");

		assertEquals("Chocolate 100 g", text(d, R.id.coupon_detail_headline));
		assertEquals("Schoko", text(d, R.id.coupon_detail_merchant));
		// The value label holds the amount and the percent sign on two lines.
		assertEquals("-20\n%", text(d, R.id.coupon_detail_coupon_value_label));
		assertEquals("2 left for you", text(d, R.id.coupon_detail_amount));
		LinearLayout sections = (LinearLayout) d.findViewById(R.id.coupon_detail_section_holder);
		// Three sections; findViewById returns the first section title it finds, which must be
		// Campaign, and the third section's text must hold the link.
		assertEquals(3, sections.getChildCount());
		assertEquals("Campaign", text(d, R.id.coupon_detail_section_title));
		assertTrue(((TextView) sections.getChildAt(2).findViewById(R.id.coupon_detail_section_text)).getText()
				.toString().contains("www.example.com"));

		// Reads the intent held by the share menu's chooser model under the default share history
		// file.
		Intent share = ActivityChooserModel.get(d, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
		String shared = share.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text is passed as the failure message; it must open with the offer line and
		// end with the coupon path and its invite parameter.
		assertTrue(shared, shared.startsWith("Look at this: 20 % off chocolate\n"));
		assertTrue(shared, shared.endsWith("/coupons/coupon-chocolate?invite=TINA01"));
	}

	/** The photo or open button and the conditions button do nothing while no code is loaded. */
	@Test
	public void buttonsWaitForTheLoadedCode() {
		CouponTesting.loginTestUser();
		// An intent for a code id the store does not hold, so the detail never gets a loaded code.
		CouponDetailActivity d = Robolectric.buildActivity(CouponDetailActivity.class,
				CouponDetailActivity.newInstance(App.getInstance(), "no-such-code")).setup().get();
		d.findViewById(R.id.coupon_detail_take_photo_btn).performClick();
		d.findViewById(R.id.coupon_detail_cop_btn).performClick();
		// Neither click may start any activity.
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	/** A coupon-type detail shows its barcode (drawn by ZXing); redeeming marks the coupon redeemed. */
	@Test
	public void barcodeShownAndRedeemMarksRedeemed() {
		CouponTesting.loginNewUser();
		BarcodeActivity b = openBarcode(CouponTesting.openDetail(CouponTesting.openCoupons(), "coupon-coffee"));
		ImageView img = (ImageView) b.findViewById(R.id.img_coupon_barcode);
		// The barcode drawable appears some time after setup, so the test polls for it, then
		// requires its bitmap to be exactly as wide as the device.
		TestBackend.until(() -> img.getDrawable() != null, WAIT);
		assertEquals(App.getInstance().getDeviceWidth(), ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
		assertEquals("9001234567896", text(b, R.id.txt_coupon_barcode));

		b.findViewById(R.id.btn_redeem).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestBackend.until(b::isFinishing, WAIT);
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		assertEquals(CouponDataSet.CouponStatus.REDEEMED, CouponTesting.stored("coupon-coffee").getStatus());
	}

	/** A redeem answered after the barcode screen closed still marks the coupon redeemed. */
	@Test
	public void redeemAnsweredAfterClosingMarksRedeemed() {
		CouponTesting.loginNewUser();
		CouponDetailActivity detail = CouponTesting.openDetail(CouponTesting.openCoupons(), "coupon-coffee");
		detail.findViewById(R.id.coupon_detail_take_photo_btn).performClick();
		// The controller is kept so the activity can be destroyed while the redeem call is still
		// outstanding.
		ActivityController<BarcodeActivity> b = Robolectric.buildActivity(BarcodeActivity.class,
				shadowOf(detail).getNextStartedActivityForResult().intent).setup();

		b.get().findViewById(R.id.btn_redeem).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Destroys the barcode screen right after confirming; settled then waits, and the stored
		// status must still become REDEEMED.
		b.pause().stop().destroy();
		CouponTesting.settled();
		assertEquals(CouponDataSet.CouponStatus.REDEEMED, CouponTesting.stored("coupon-coffee").getStatus());
	}

	/** "Remind me later" for a user without mail asks for one, saves it, then sends the reminder. */
	@Test
	public void remindLaterAsksForMailThenSends() {
		CouponTesting.loginNewUser();
		BarcodeActivity b = openBarcode(CouponTesting.openDetail(CouponTesting.openCoupons(), "coupon-coffee"));

		b.findViewById(R.id.btn_redeem_later).performClick();
		// The mail dialog is added under its full class name from getName, not its simple name.
		TestBackend.until(() -> b.getSupportFragmentManager()
				.findFragmentByTag(EnterEmailDialogFragment.class.getName()) != null, WAIT);
		// The dialog's view is an EditText, written through the shadow, and the address is unique
		// per run.
		AlertDialog ask = (AlertDialog) ((EnterEmailDialogFragment) b.getSupportFragmentManager()
				.findFragmentByTag(EnterEmailDialogFragment.class.getName())).getDialog();
		((EditText) shadowOf(ask).getView()).setText("reminded-" + System.nanoTime() + "@example.com");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Success appears as a toast with the reminder_send text, so the test polls until the
		// latest toast matches it.
		String sent = b.getString(R.string.reminder_send);
		TestBackend.until(() -> sent.equals(ShadowToast.getTextOfLatestToast()), WAIT);
	}

	/** A cashback detail takes a receipt photo and uploads it with the chosen quantity. */
	@Test
	public void receiptPhotoUploadedWithQuantity() throws IOException {
		CouponTesting.loginNewUser();
		CouponListFragment list = CouponTesting.openCoupons();
		CouponDetailActivity d = CouponTesting.openDetail(list, "cashback-juice");

		d.findViewById(R.id.coupon_detail_take_photo_btn).performClick();
		// A cashback detail starts the photo tutorial first; button2 leaves it, and its result
		// code, with no data, goes back to the detail, which must then start PhotoActivity.
		Intent tutorial = shadowOf(d).getNextStartedActivityForResult().intent;
		PhotoTutorialActivity t = Robolectric.buildActivity(PhotoTutorialActivity.class, tutorial).setup().get();
		t.findViewById(R.id.button2).performClick();
		shadowOf(d).receiveResult(tutorial, shadowOf(t).getResultCode(), null);

		Intent photo = shadowOf(d).getNextStartedActivityForResult().intent;
		assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
		PhotoActivity p = Robolectric.buildActivity(PhotoActivity.class, photo).setup().get();
		// PhotoActivity must start the camera for a result with an output uri in EXTRA_OUTPUT.
		Intent camera = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a 400 by 300 RGB JPEG at the output path as the captured picture, then reports
		// RESULT_OK to PhotoActivity.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, new Intent());

		// Clicks btnAdd once and then btnOk; the activity must finish with RESULT_OK.
		p.findViewById(R.id.btnAdd).performClick();
		p.findViewById(R.id.btnOk).performClick();
		TestBackend.until(p::isFinishing, WAIT);
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());

		// Refreshes the list so the stored coupon is reloaded from the server, then polls until
		// its redeems left reach 8.
		list.onRefresh();
		TestBackend.until(() -> CouponTesting.stored("cashback-juice").getCoupon().getRedeemsLeft() == 8, WAIT);
	}
}
