/*
 * Shows the user's invitation code and offers two ways to share it: a plain-text share sheet with
 * code and link, opened by tapping the code or the share menu item, and a Facebook app invite.
 * While the view is built, it also requests the user's transactions. The total of those of type
 * INVITATION is shown and faded in when above zero, and hidden otherwise. Both share actions log
 * analytics events.
 */
package at.torlabex.mobile.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import at.torlabex.mobile.R;
import at.torlabex.mobile.analytics.EventHelper;
import at.torlabex.mobile.model.gson.Transaction;
import at.torlabex.mobile.model.volley.TransactionResponse;
import at.torlabex.mobile.util.App;

import com.adjust.sdk.Adjust;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import java.util.List;

public class InvitationFragment extends Fragment {

    public static final String TAG = InvitationFragment.class.getSimpleName();

    public static final String PARAM_INVITATION_CODE = "invitation_code";

	/**
	 * The code travels in the arguments; a null code leaves the code view without text or a tap
	 * handler.
	 */
	public static InvitationFragment newInstance(String invitationCode) {
		InvitationFragment fragment = new InvitationFragment();

        Bundle args = new Bundle();
		args.putString(PARAM_INVITATION_CODE, invitationCode);
        fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_invitation, container, false);

		TextView tvInvitationCode = (TextView) rootView.findViewById(R.id.tvOfferOption);
		String code = getArguments().getString(PARAM_INVITATION_CODE);
		if (code != null) {
			tvInvitationCode.setText(code);
			tvInvitationCode.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					shareCode();
				}
			});
		}

		rootView.findViewById(R.id.btnFacebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				facebookAppInvite();
			}
		});

		final TextView profit = (TextView) rootView.findViewById(R.id.tvProfit);
		// The request is sent on every view creation; a failed request hides the profit line.
		App.getInstance().getApiHelper().getTransactions(new Response.Listener<TransactionResponse>() {
			@Override
			public void onResponse(TransactionResponse response) {
				// The screen may be closed before the answer arrives.
				if (!isAdded()) {
					return;
				}
				calculateProfit(profit, response.transactions);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				profit.setVisibility(View.GONE);
			}
		});

		return rootView;
	}

	/**
	 * Sums the values of INVITATION transactions; other types, and transactions without a type,
	 * are skipped. For example, INVITATION values 2.5 and 1.5 plus one payout give 4.0, which is
	 * formatted into invitation_profit. A null list, or a sum of zero or less, hides the view.
	 */
	private void calculateProfit(TextView profit, List<Transaction> transactions) {
		if(transactions == null){
			profit.setVisibility(View.GONE);
			return;
		}
		double sum = 0;
		for (Transaction transaction : transactions) {
			if("INVITATION".equals(transaction.getTransactiontype())){
				sum += transaction.getValue();
			}
		}
		if (sum > 0){
			profit.setText(getString(R.string.invitation_profit, sum));
			profit.setVisibility(View.VISIBLE);

			// Fades the line in over 250 ms, slowing toward the end.
			AlphaAnimation animation = new AlphaAnimation(0, 1);
			animation.setDuration(250);
			animation.setInterpolator(new DecelerateInterpolator());
			profit.startAnimation(animation);
		} else {
			profit.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Only the share item is handled here; other items go to the default handling, whose result is
	 * returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
		case R.id.action_share:
			shareCode();
			consumed = true;
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}

		return consumed;
	}

	/**
	 * The code is put into invitationLink to make the link, then code and link fill the plain
	 * text; the HTML variant also gets the link name.
	 */
	private void shareCode() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
		String code = getArguments().getString(PARAM_INVITATION_CODE);
		String link = String.format(getString(R.string.invitationLink), code);
		String text = String.format(getString(R.string.code_and_link), code, link);
		String textHtml = String.format(getString(R.string.code_and_link_html), code, link, getString(R.string.link_name));

		shareIntent.putExtra(Intent.EXTRA_TEXT, text);

		// EXTRA_HTML_TEXT exists only from Jelly Bean on, so older systems get the plain text
		// alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, textHtml);
		}

        EventHelper.event(R.string.a_category_view_invitation, R.string.a_action_list_invitation_share, R.string.a_label_invitation_share_link);
		Adjust.trackEvent(App.getInstance().getString(R.string.invitaion_url));
		Intent intent = Intent.createChooser(shareIntent,
				getString(R.string.action_share));
		startActivity(intent);
	}	

	/**
	 * Does nothing when the app invite dialog cannot be shown; the analytics event is logged only
	 * when it is shown.
	 */
	public void facebookAppInvite() {

		String appLinkUrl, previewImageUrl;

		appLinkUrl = getString(R.string.invitation_deep_link);
		previewImageUrl = getString(R.string.invitation_image_link);


		if (AppInviteDialog.canShow()) {
			AppInviteContent content = new AppInviteContent.Builder()
					.setApplinkUrl(appLinkUrl)
					.setPreviewImageUrl(previewImageUrl)
					.build();
			AppInviteDialog.show(this, content);
            EventHelper.event(R.string.a_category_view_invitation, R.string.a_action_list_invitation_share, R.string.a_label_invitation_share_facebook);
		}
	}

	private Intent gePlainShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, getArguments().getString(PARAM_INVITATION_CODE));
		return shareIntent;
	}
}
