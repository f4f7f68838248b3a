/*
 * Lists donation targets and, on a tap, starts the payout activity as a donation of the amount
 * passed in the arguments. The tapped row's position is sent as the donation id. The rows come
 * from DonationListAdapter, and each tap also logs an analytics event with the chosen config's
 * value1 and key.
 */
package at.torlabex.mobile.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import at.torlabex.mobile.PayoutActivity;
import at.torlabex.mobile.R;
import at.torlabex.mobile.adapter.DonationListAdapter;
import at.torlabex.mobile.analytics.EventHelper;
import at.torlabex.mobile.model.volley.ConfigResponse;

public class DonationSelectionFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static final String ARG_VALUE = "arg_value";

	/**
	 * The amount is kept in the arguments, which survive re-creation of the fragment; onItemClick
	 * reads it back from there.
	 */
	public static Fragment newInstance(float value) {
		DonationSelectionFragment f = new DonationSelectionFragment();
		Bundle b = new Bundle();
        b.putFloat(ARG_VALUE, value);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_donation_selection, container, false);
		ListView lvDonations = (ListView)root.findViewById(R.id.lvDonations);
		lvDonations.setAdapter(new DonationListAdapter(getActivity()));
		lvDonations.setOnItemClickListener(this);
		return root;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent payoutIntent = new Intent(getActivity(), PayoutActivity.class);
		payoutIntent.putExtra("extra_value", getArguments().getFloat(ARG_VALUE));
		payoutIntent.putExtra("extra_methode", PayoutFragment.PayoutMethod.DONATE);
		// The donation id is the row position, not a value taken from the config item.
		payoutIntent.putExtra("extra_donate_id", position);

        // The adapter's items are expected to be ConfigResponse.Config; any other item type fails
        // this cast.
        ConfigResponse.Config donationconfig = (ConfigResponse.Config)parent.getItemAtPosition(position);
        EventHelper.event(R.string.a_category_view_payout_donation, R.string.a_action_list_payout_select, donationconfig.value1 + " : " + donationconfig.key);
        startActivity(payoutIntent);
        getActivity().overridePendingTransition(R.anim.activity_open_scale, R.anim.fade_out);
	}
}
