/*
 * A layout that inflates a side drawer over a tap-to-close overlay. Taps on its five entries go to
 * a feedback mail, a recommendation mail, the report screen, the imprint screen or an outside
 * share listener, and each tap is recorded through Tracking. show, hide and toggle start the slide
 * and fade animations after a 100 ms delay. The animation listeners set visibility when each
 * animation starts and keep isAnimating up to date, and show, hide and toggle all check that flag.
 * Only the drawer view's visibility decides whether the drawer counts as open.
 */
package at.torlabex.android.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import at.torlabex.android.R;
import at.torlabex.android.activity.ImprintActivity;
import at.torlabex.android.activity.ReportActivity;
import at.torlabex.android.tool.Preferences;
import at.torlabex.android.tool.Tracking;

import com.zenvavo.common.convenient.SimpleAnimationListener;

public class DrawerView extends RelativeLayout implements View.OnClickListener {

	/**
	 * The sliding panel; its VISIBLE or INVISIBLE state is the open or closed state that isVisible
	 * reports.
	 */
	private View drawer;
	private View overlay;
	private View feedback;
	private View recommend;
	private View report;
	private View share;
	private View imprint;
	/**
	 * Set true when a slide animation starts and false when it ends; the overlay fades never
	 * change it.
	 */
	private boolean isAnimating;
	private Animation drawerSlideInAnim;
	private Animation drawerSlideOutAnim;
	private Animation fadeInAnim;
	private Animation fadeOutAnim;
	/**
	 * May be null; a tap on share is then only tracked.
	 */
	private OnShareClickListener shareClickListener;
	private Preferences preferences;
	private Resources resources;

	public DrawerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DrawerView(Context context) {
		super(context);
		init(context);
	}

	/* INITIALISING */

	private void init(Context context) {
		// The layout is inflated with this view as root, so its children are attached before the
		// findViewById lookups below.
		LayoutInflater.from(context).inflate(R.layout.drawer_view, this);
		preferences = Preferences.getInstance(context);
		resources = context.getResources();

		drawer = findViewById(R.id.drawerView);

		overlay = findViewById(R.id.overlay);

		feedback = findViewById(R.id.drawerFeedback);
		feedback.setOnClickListener(this);

		recommend = findViewById(R.id.drawerRecommend);
		recommend.setOnClickListener(this);

		report = findViewById(R.id.drawerReport);
		report.setOnClickListener(this);

		share = findViewById(R.id.drawerShare);
		share.setOnClickListener(this);

		imprint = findViewById(R.id.drawerImprint);
		imprint.setOnClickListener(this);

		// Both views start invisible, so the drawer begins closed. Tapping the overlay while it is
		// shown closes the drawer.
		drawer.setVisibility(View.INVISIBLE);
		overlay.setVisibility(View.INVISIBLE);
		overlay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hide();
			}
		});

		initAnims(context);
	}

	private void initAnims(Context context) {

		drawerSlideInAnim = AnimationUtils.loadAnimation(context, R.anim.drawer_slide_in);
		// The slide listeners own the drawer's visibility and the isAnimating flag.
		drawerSlideInAnim.setAnimationListener(new DrawerAnimationListener(true));

		drawerSlideOutAnim = AnimationUtils.loadAnimation(context, R.anim.drawer_slide_out);
		drawerSlideOutAnim.setAnimationListener(new DrawerAnimationListener(false));

		fadeInAnim = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		// some offset until it appears
		fadeInAnim.setStartOffset(150);
		fadeInAnim.setAnimationListener(new OverlayAnimationListener(true));

		// overlay fade out anim
		fadeOutAnim = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		// some offset until it disappears
		fadeOutAnim.setStartOffset(150);
		fadeOutAnim.setAnimationListener(new OverlayAnimationListener(false));
	}

	/* EVENTS */

	public void onClick(View v) {
		// Each view is matched by identity against the stored entry views; any other view is
		// ignored.
		if (v == feedback) {
			Tracking.track("Social", "Feedback", null);
			onFeedbackClick();
		} else if (v == recommend) {
			Tracking.track("Social", "Recommend", null);
			onRecommendClick();
		} else if (v == report) {
			Tracking.track("Social", "New-Store", null);
			onReportClick();
		} else if (v == share) {
			Tracking.track("Social", "Share", null);
			if (shareClickListener != null)
				shareClickListener.onDrawerShareClick();
		} else if (v == imprint) {
			// The imprint is recorded as a screen view, unlike the other entries, which are
			// recorded as events.
			Tracking.sendView("Imprint");
			onImprintClick();
		}

	}

	public void setOnShareClickListener(OnShareClickListener listener) {
		shareClickListener = listener;

	}

	private void onFeedbackClick() {
		// The feedback mail has a fixed recipient and subject but no body. The recommendation mail
		// below has a subject and body but no recipient.
		startEmailActivity(resources.getString(R.string.mail_feedback_address), resources.getString(R.string.mail_feedback_subject), null);
	}

	private void onRecommendClick() {
		startEmailActivity(null, resources.getString(R.string.mail_recommend_subject), resources.getString(R.string.mail_recommend_body));
	}

	private void onReportClick() {
		getContext().startActivity(new Intent(getContext(), ReportActivity.class));
	}

	private void onImprintClick() {
		getContext().startActivity(ImprintActivity.newImprintIntent(getContext()));
	}

	/* PUBLIC METHODS */

	public void toggle() {
		if (!isAnimating) {
			// Only opening is tracked, as "Open-Social"; closing sends no event.
			if (isVisible())
				hide();
			else {
				Tracking.track("InApp", "Open-Social", null);
				show();
			}
		}
	}

	public void show() {
		if (!isAnimating && !isVisible()) {
			// isAnimating only turns true when the slide starts, so the check above runs before
			// the 100 ms delay, not when the Runnable fires.
			drawer.postDelayed(new Runnable() {

				@Override
				public void run() {
					overlay.startAnimation(fadeInAnim);
					drawer.startAnimation(drawerSlideInAnim);
					// Asks the whole layout to redraw once both animations are started.
					invalidate();
				}
			}, 100);
		}
	}

	public void hide() {

		if (!isAnimating && isVisible()) {
			drawer.postDelayed(new Runnable() {

				@Override
				public void run() {
					overlay.startAnimation(fadeOutAnim);
					drawer.startAnimation(drawerSlideOutAnim);
				}
			}, 100);
		}
	}

	public boolean isAnimating() {
		return isAnimating;
	}

	public boolean isVisible() {
		// A closed drawer is INVISIBLE rather than GONE, so it keeps its place in the layout and
		// only VISIBLE counts as open.
		return drawer.getVisibility() == View.VISIBLE;
	}

	private void startEmailActivity(String recipient, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The "message/rfc822" MIME type points the send intent at mail apps.
		intent.setType("message/rfc822");
		// Null or empty parts are left out of the intent entirely, instead of being sent as empty
		// extras.
		if (!TextUtils.isEmpty(recipient))
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
		if (!TextUtils.isEmpty(subject))
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (!TextUtils.isEmpty(text))
			intent.putExtra(Intent.EXTRA_TEXT, text);
		getContext().startActivity(intent);
	}

	public interface OnShareClickListener {

		public void onDrawerShareClick();
	}

	public class OverlayAnimationListener extends SimpleAnimationListener {

		/**
		 * True for the fade-in, false for the fade-out.
		 */
		private boolean setOverlayVisible;

		public OverlayAnimationListener(boolean setOverlayVisible) {
			this.setOverlayVisible = setOverlayVisible;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// Visibility changes when the animation starts. Android still draws a view with a
			// running animation even when it is INVISIBLE, so the fade-out plays and the overlay
			// stays hidden once it ends.
			overlay.setVisibility(setOverlayVisible ? View.VISIBLE : View.INVISIBLE);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}
	}

	public class DrawerAnimationListener extends SimpleAnimationListener {

		private boolean setDrawerVisible;

		public DrawerAnimationListener(boolean setDrawerVisible) {
			this.setDrawerVisible = setDrawerVisible;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// From here until onAnimationEnd, show, hide and toggle do nothing. The drawer's new
			// visibility shows at once for a slide-in, and for a slide-out it takes effect once
			// the animation finishes.
			isAnimating = true;
			drawer.setVisibility(setDrawerVisible ? View.VISIBLE : View.INVISIBLE);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Only the flag is reset here, because visibility was already set when the animation
			// started.
			isAnimating = false;
		}
	}
}
