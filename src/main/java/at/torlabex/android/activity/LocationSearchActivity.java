/*
 * Searches places by name: each edit with at least two trimmed characters starts a background
 * request to the Places autocomplete service, and its predictions fill the list as
 * description/reference pairs. Tapping a row returns its reference as the String extra "place"
 * with RESULT_OK, and the back button returns RESULT_CANCELED. A result arriving for a text the
 * user has since changed is dropped, so the list only shows predictions for the current text.
 */
package at.torlabex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import at.torlabex.android.BuildConstants;
import at.torlabex.android.R;
import at.torlabex.android.adapter.LocationSearchAdapter;
import at.torlabex.android.view.TopBarView;

import com.zenvavo.common.util.Logger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Place search: lists the Places autocomplete predictions for the typed text and returns the
 * chosen one's reference as the String extra "place" with RESULT_OK.
 */
public class LocationSearchActivity extends Activity implements TextWatcher, AdapterView.OnItemClickListener,
        TopBarView.OnTopBarClickListener {

    /**
     * Each finished AutocompleteTask reads this again to see whether its text is still the one
     * typed.
     */
    private EditText input;
    private LocationSearchAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_search);

        TopBarView topBar = (TopBarView) findViewById(R.id.top_bar);
        topBar.setOnTopBarClickListener(this);
        topBar.addLeftButton(R.drawable.ic_back_arrow, 0);
        topBar.setLabel(R.string.location_search_title);

        adapter = new LocationSearchAdapter(this);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        // The empty view shows while the adapter has no rows, such as before two characters are
        // typed.
        list.setEmptyView(findViewById(R.id.empty));
        list.setOnItemClickListener(this);

        input = (EditText) findViewById(R.id.input);
        input.addTextChangedListener(this);
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString().trim();
        // Fewer than two characters after trimming, such as " a ", clear the list instead of
        // querying. Every longer text starts its own task, so fast typing can have several
        // requests in flight.
        if (text.length() < 2) {
            adapter.clear();
        } else {
            new AutocompleteTask(text).execute();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        // second is the prediction's reference. The description shown in the row is not returned.
        data.putExtra("place", adapter.getItem(position).second);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onButtonClick(int identifier) {
        // The only button added in onCreate is the back arrow, so any button press cancels.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onSearchClick() {
        // ignore
    }

    @Override
    public void onCancelSearchClick() {
        // ignore
    }

    @Override
    public void onLogoClick() {
        // ignore
    }

    /**
     * Fetches the predictions on a background thread. A result for a text that is no longer the
     * typed one is dropped.
     */
    private class AutocompleteTask extends AsyncTask<Void, Void, List<Pair<String, String>>> {
        /**
         * The trimmed text this request was made for, compared with the field when the result
         * arrives.
         */
        private String text;

        public AutocompleteTask(String text) {
            this.text = text;
        }

        @Override
        protected List<Pair<String, String>> doInBackground(Void... params) {
            HttpURLConnection conn = null;
            try {
                // The key, country and language are taken from BuildConstants as they are. Only
                // the user's text is URL-encoded, so "Graz Süd" becomes "Graz+S%C3%BCd".
                URL url = new URL(getString(R.string.places_autocomplete_url) + "?sensor=false&key=" + BuildConstants.PLACES_KEY
                        + "&components=country:" + BuildConstants.PLACES_COUNTRY + "&language="
                        + BuildConstants.PLACES_LANGUAGE + "&input=" + URLEncoder.encode(text, "UTF-8"));
                conn = (HttpURLConnection) url.openConnection();
                InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
                StringBuilder result = new StringBuilder();
                char[] buff = new char[1024];
                int read;
                while ((read = in.read(buff)) != -1) {
                    result.append(buff, 0, read);
                }

                // A missing "predictions" array, or a missing field in one prediction, throws
                // JSONException and discards the whole result.
                JSONArray predictions = new JSONObject(result.toString()).getJSONArray("predictions");
                List<Pair<String, String>> places = new ArrayList<Pair<String, String>>();
                for (int i = 0; i < predictions.length(); i++) {
                    JSONObject prediction = predictions.getJSONObject(i);
                    places.add(Pair.create(prediction.getString("description"), prediction.getString("reference")));
                }
                return places;
            } catch (IOException e) {
                Logger.e(this, "Error connecting to Places API");
            } catch (JSONException e) {
                Logger.e(this, "Cannot process JSON results");
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // This is reached only after a caught IOException or JSONException. Null tells
            // onPostExecute to leave the list unchanged.
            return null;
        }

        @Override
        protected void onPostExecute(List<Pair<String, String>> places) {
            // If the user types "gra" and then "graz", a "gra" result that arrives afterwards
            // fails this check and is dropped.
            if (places != null && text.equals(input.getText().toString().trim())) {
                adapter.set(places);
            }
        }
    }
}
