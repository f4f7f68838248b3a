/*
 * Lets the user choose the location the rest of the app uses, either from a history list or
 * through a place search, and posts each choice as a LocationChangeEvent on the default EventBus.
 * While resumed, it listens to the location provider and reverse-geocodes each fix on a background
 * task to label the history adapter's current-location entry. A search starts
 * LocationSearchActivity. The place reference it returns is resolved by PlacesDetailsTask, which
 * requests place details over HTTP and parses coordinates and address names from the JSON. The
 * resolved place is then added to the history and posted.
 */
package at.torlabex.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import at.torlabex.android.BuildConstants;
import at.torlabex.android.R;
import at.torlabex.android.activity.LocationSearchActivity;
import at.torlabex.android.adapter.LocationHistoryAdapter;
import at.torlabex.android.model.LocationAddress;
import at.torlabex.android.tool.Event;
import at.torlabex.android.tool.SimpleAlertDialogBuilder;
import at.torlabex.android.view.SectionListView;

import com.google.common.collect.Iterables;
import com.zenvavo.common.location.LocationProvider;
import com.zenvavo.common.util.Logger;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationFragment extends Fragment implements LocationListener,
        View.OnClickListener, AdapterView.OnItemClickListener {

    private LocationProvider locationProvider;
    private Geocoder geocoder;
    private SectionListView historyList;
    private LocationHistoryAdapter historyAdapter;
    private View search;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locationProvider = LocationProvider.getInstance(getActivity());
        geocoder = new Geocoder(getActivity());

        // The fragment instance survives configuration changes, so the provider and geocoder
        // created above are kept, not rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates stop and the listener is removed while paused, so no geocoding runs for a hidden
        // screen; onResume adds the listener and requests updates again.
        locationProvider.removeUpdates();
        locationProvider.removeListener(this);
    }

    @Override
    public void onResume() {
        locationProvider.addListener(this);
        locationProvider.requestUpdates();
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        search = view.findViewById(R.id.location_search);
        search.setOnClickListener(this);

        historyList = (SectionListView) view.findViewById(R.id.location_history_list);

        historyAdapter = new LocationHistoryAdapter(getActivity());
        // The adapter loads its saved history from preferences before it is attached to the list.
        historyAdapter.initFromPreferences();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View header = inflater.inflate(R.layout.adapter_location_history_header, historyList, false);
        // The header view is inflated against the list but not attached, and is handed to the list
        // as its pinned section header.
        historyList.setPinnedHeaderView(header);

        historyList.setAdapter(historyAdapter);
        historyList.setOnItemClickListener(this);
    }

    private void onSearchClick() {
        Intent intent = new Intent(getActivity(), LocationSearchActivity.class);
        // onActivityResult ignores the request code and acts only on the result code.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onClick(View v) {
        if (v == search) {
            onSearchClick();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LocationAddress address = (LocationAddress) historyAdapter.getItem(position);
        if (address != null) {
            EventBus.getDefault().post(new Event.LocationChangeEvent(address.getLatLng()));
            // Picking any entry except position 0 adds that address to the history again; picking
            // position 0 only posts the location.
            if (position != 0) {
                historyAdapter.add(address);
            }
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Geocoder.getFromLocation can block, so the lookup runs off the main thread, and the
        // adapter is only touched in onPostExecute on the main thread.
        new AsyncTask<Void, Void, LocationAddress>() {

            @Override
            protected LocationAddress doInBackground(Void... params) {
                try {
                    // retrieve only one location (maxResults = 1)
                    List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                    // An empty result or an IOException gives null, which leaves the
                    // current-location entry unchanged.
                    if (addresses != null && addresses.size() > 0) {
                        // get the only returned address
                        Address geoAddress = Iterables.getOnlyElement(addresses);

                        return new LocationAddress(geoAddress);
                    }

                } catch (IOException e) {
                }

                return null;
            }

            @Override
            protected void onPostExecute(LocationAddress address) {
                if (address != null) {
                    historyAdapter.setCurrentLocationAddress(address);
                }
            }

        }.execute();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The place reference comes from the "place" extra of the returned intent and is
            // resolved in the background; a canceled search does nothing.
            String reference = data.getStringExtra("place");
            new PlacesDetailsTask(reference).execute();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private class PlacesDetailsTask extends AsyncTask<String, Void, LocationAddress> {
        String reference;

        public PlacesDetailsTask(String reference) {
            this.reference = reference;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected LocationAddress doInBackground(String... params) {
            // The reference is taken from the constructor, since execute() is called with no
            // parameters.
            return getDetails(reference);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(LocationAddress details) {
            // details is null when the URL, the connection or the JSON fails, including a JSON
            // response missing any field. The user gets a dialog, unless the fragment has no
            // activity any more, and the location stays unchanged.
            if (details == null) {
                // The dialog needs an activity context, so nothing is shown once the fragment is
                // detached.
                if (getActivity() == null) {
                    return;
                }
                SimpleAlertDialogBuilder builder = new SimpleAlertDialogBuilder(getActivity());
                builder.setTitleAndMessage(R.string.places_no_details_title,
                        R.string.places_no_details_message);
                builder.create().show();
            } else {
                // A resolved place goes into the history and then becomes the app's location
                // through the event bus.
                historyAdapter.add(details);
                EventBus.getDefault().post(new Event.LocationChangeEvent(details.getLatLng()));
            }
        }

        private LocationAddress getDetails(String reference) {
            // A null string means the URL or the connection failed and was logged.
            String detailsResult = executeGooglePlacesRequest(reference);

            if (detailsResult == null) {
                return null;
            }

            // Parsing the response json and get the necessary components
            try {
                JSONObject jsonObj = new JSONObject(detailsResult);

                // Reads result.geometry.location.lat and lng for the coordinates,
                // result.formatted_address as the long address and result.name as the short one.
                JSONObject result = jsonObj.getJSONObject("result");
                JSONObject geo = result.getJSONObject("geometry");
                JSONObject loc = geo.getJSONObject("location");

                LocationAddress details = new LocationAddress();
                details.setLatitude(loc.getDouble("lat"));
                details.setLongitude(loc.getDouble("lng"));
                details.setAddressLong(result.getString("formatted_address"));
                details.setAddressShort(result.getString("name"));

                return details;
            } catch (JSONException e) {
                Logger.e(this, "Cannot process JSON results");
            }

            return null;
        }

        private String executeGooglePlacesRequest(String reference) {
            HttpURLConnection conn = null;
            StringBuilder result = new StringBuilder();
            
            try {
                // The details endpoint comes from a string resource; sensor, key and the place
                // reference are appended as query parameters.
                URL url = new URL(getString(R.string.places_details_url) + "?sensor=false&key=" + BuildConstants.PLACES_KEY
                        + "&reference=" + reference);
                conn = (HttpURLConnection) url.openConnection();
                // The whole body is read in chunks of up to 1024 characters with the platform's
                // default charset.
                InputStreamReader in = new InputStreamReader(conn.getInputStream());

                int read;
                char[] buff = new char[1024];
                while ((read = in.read(buff)) != -1) {
                    result.append(buff, 0, read);
                }
            } catch (MalformedURLException e) {
                Logger.e(this, "Error processing Places API URL");
                return null;
            } catch (IOException e) {
                Logger.e(this, "Error connecting to Places API");
                return null;
            } finally {
                // The finally block disconnects on success and on both error paths, including when
                // a catch block returns null.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            
            // An empty body returns an empty string, which then fails JSON parsing in getDetails
            // and gives null details.
            return result.toString();
        }
    }
}
