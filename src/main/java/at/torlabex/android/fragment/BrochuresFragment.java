/*
 * Shows a shelf of brochures from the web service and rebuilds it when settings, location, search
 * word or tab change events arrive. Any event that changes the query sets hasToReload, and
 * reload() sends a request only while that flag is set. Each request's callback carries an
 * incremented reloadId, so only the newest response fills the shelf. The accepted result is kept
 * in lastResult, so a brochure id from a push message opens its slideshow as soon as a loaded
 * result contains it, whichever of the two arrives first.
 */
package at.torlabex.android.fragment;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import at.torlabex.android.R;
import at.torlabex.android.activity.SlideshowActivity;
import at.torlabex.android.model.Brochure;
import at.torlabex.android.model.Merchant;
import at.torlabex.android.model.MerchantManager;
import at.torlabex.android.model.Product;
import at.torlabex.android.model.ShelfItem;
import at.torlabex.android.model.ShelfRow;
import at.torlabex.android.model.Word;
import at.torlabex.android.remoting.DataRequestCallback;
import at.torlabex.android.remoting.WebService;
import at.torlabex.android.tool.Event;
import at.torlabex.android.tool.Preferences;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.Lists;
import com.zenvavo.common.location.LocationProvider;
import com.zenvavo.common.util.Logger;

import java.util.HashSet;
import java.util.List;

public class BrochuresFragment extends AbstractShelfFragment {

    private WebService webservice;
    private Preferences preferences;
    /**
     * Incremented by every reload; each callback stores the value it was created with and compares
     * it against this field to drop stale responses.
     */
    private int reloadId;
    private TextView emptyShelf;
    /**
     * Location for the next request; seeded from the provider's current location in onCreate and
     * replaced by each LocationChangeEvent.
     */
    private LatLng reloadLocation;
    /**
     * Set by any change that alters the query and cleared by reload(), so switching back to this
     * tab refetches only when something changed in the meantime.
     */
    private boolean hasToReload;
    /**
     * Null sends the plain brochure request; otherwise the word's type picks a merchant search or
     * a word search in reload().
     */
    private Word searchWord;
    /**
     * -1 means no push brochure is pending; any other id waits until a loaded result contains a
     * brochure with that id.
     */
    private long brochureIdFromPush;
    /**
     * Latest accepted result, null until the first current response arrives; searched for the
     * pending push brochure id.
     */
    private List<Brochure> lastResult;

    public BrochuresFragment() {
        brochureIdFromPush = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webservice = WebService.getInstance(getActivity());

        preferences = Preferences.getInstance(application);

        LocationProvider locationProvider = LocationProvider.getInstance(getActivity());

        Location location = locationProvider.getCurrentLocation();

        reloadLocation = new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyShelf = (TextView) view.findViewById(R.id.empty_shelf);

        setLoadingMessage(R.string.loading_brochures);

        // Forces the first request after the view exists, even though no event has set the flag
        // yet.
        hasToReload = true;

        reload();

        shelf.setOnShelfItemClickListener(this);

        // Top products stay hidden when the preference has never been written.
        shelf.setShowTopProducts(preferences.getBoolean("settings.topproducts", false));
    }

    @Override
    public void onEvent(Event.SettingsChangeEvent event) {
        // tab 0 is the brochures tab
        if (event.getTab() == 0) {
            // Showing top products changes only how loaded items are drawn, so the shelf is
            // updated without a request; every other settings change for tab 0 refetches.
            if (event instanceof Event.TopProductsChangeEvent) {
                boolean value = preferences.getBoolean("settings.topproducts");
                shelf.setShowTopProducts(value);
            } else {
                hasToReload = true;
                reload();
            }
        }
    }

    /**
     * The flag and location are stored even while hidden, so the TabChangeEvent that later shows
     * this tab performs the deferred reload.
     */
    public void onEvent(Event.LocationChangeEvent event) {
        hasToReload = true;
        reloadLocation = event.getLocation();
        if (isVisible()){
            reload();
        }
    }

    public void onEvent(Event.TabChangeEvent event) {
        // Relies on hasToReload: selecting tab 0 with nothing changed sends no request and keeps
        // the current shelf.
        if (event.getSelectedTab() == 0) {
            reload();
        }
    }

    /**
     * A null word, as posted when the search screen is canceled, sends the next reload back to the
     * plain brochure request.
     */
    public void onEvent(Event.SearchEvent event) {
        hasToReload = true;
        searchWord = event.getWord();
        if (isVisible()){
            reload();
        }
    }

    /**
     * Synchronized so that checking and clearing hasToReload and incrementing reloadId happen as
     * one step for callers on different threads.
     */
    private synchronized void reload() {
        // refresh only if something happened
        if (hasToReload) {
            hasToReload = false;
            reloadId++;
            setLoading(true);
            // make empty shelf while loading
            shelf.setShelf(Lists.<ShelfRow>newArrayList());
            // The empty text is blanked during loading and set again only when the current
            // response arrives or fails.
            emptyShelf.setText("");

            if (searchWord == null) {
                // Sort defaults to "top"; the filter is the set of checked brochure sector ids
                // that the settings screen saves.
                webservice.getBrochures( //
                        reloadLocation, //
                        preferences.getString("settings.brochure.sort", "top"), //
                        new HashSet<Long>(preferences.getLongs("filter.brochure.checked")), //
                        new BrochuresRequestCallback(reloadId));
            } else if (searchWord.getType() == 4) {
                // the search word names a merchant
                MerchantManager merchants = MerchantManager.getInstance();
                Merchant merchant = merchants.get(searchWord.getSlug());
                // An unknown slug sends no request; the shelf shows as an empty result.
                if (merchant != null) {
                    webservice.getBrochuresByMerchant( //
                            reloadLocation, //
                            preferences.getString("settings.brochure.sort", "top"), //
                            merchant.getId(), //
                            new BrochuresRequestCallback(reloadId));
                } else {
                    // The callback runs at once with the current reloadId, so it passes the
                    // staleness check and clears the loading state immediately.
                    new BrochuresRequestCallback(reloadId).onWebServiceResult(Lists.<Brochure>newArrayList());
                }
            } else {
                // Every other word type searches by the word's id.
                webservice.getBrochuresByWord( //
                        reloadLocation, //
                        preferences.getString("settings.brochure.sort", "top"), //
                        searchWord.getId(), //
                        new BrochuresRequestCallback(reloadId));
            }
        }
    }

    @Override
    public void onShelfItemClicked(ShelfItem item) {
        // The cast relies on every shelf item here being a Brochure.
        Intent intent = SlideshowActivity.createIntent(getActivity(), (Brochure) item, null);
        startActivity(intent);
    }

    @Override
    public void onProductClicked(ShelfItem item, Product product) {
        // Like a shelf item click, but the tapped product is also passed to the slideshow intent.
        Intent intent = SlideshowActivity.createIntent(getActivity(), (Brochure) item, product);
        startActivity(intent);
    }

    /**
     * If no result has loaded yet, the id stays pending and is checked again after the next
     * current response.
     */
    public void setBrochureIdFromPush(long id) {
        brochureIdFromPush = id;
        showBrochureFromPushIfNecessary();
    }

    private void showBrochureFromPushIfNecessary() {
        // Resetting the id to -1 after a match opens the push brochure only once; without a match
        // the id stays pending for later results.
        if (brochureIdFromPush != -1 && lastResult != null) {
            for (Brochure b : lastResult) {
                if (b.getId() == brochureIdFromPush) {
                    Intent intent = SlideshowActivity.createIntent(getActivity(), b, null);
                    startActivity(intent);
                    brochureIdFromPush = -1;
                    break;
                }
            }
        }
    }

    /**
     * Delivers the response of one reload, identified by the request id it was built with.
     */
    private class BrochuresRequestCallback implements DataRequestCallback<List<Brochure>> {

        private int requestId;

        public BrochuresRequestCallback(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onWebServiceResult(List<Brochure> result) {
            // Each reload increments reloadId, so a response from an older request is dropped
            // here. Without this check, a slow earlier response could overwrite the newer shelf.
            // Loading is cleared only by the current request's response.
            if (requestId != reloadId) {
                Logger.d(this, "A new reload request is pending - cancel current request.");
            } else {
                showEmptyMessage(result.size() == 0);
                shelf.setShelf(createShelfData(result));
                emptyShelf.setText(R.string.empty_brochures);
                // Stored before the push check so that the lookup sees this result.
                lastResult = result;
                showBrochureFromPushIfNecessary();
                setLoading(false);
            }
        }

        @Override
        public void onWebServiceException(Exception e) {
            // A superseded request's failure leaves the newer request's state alone.
            if (requestId != reloadId) {
                return;
            }
            // The retry handler calls reload(); it sends a request because hasToReload is set to
            // true again below.
            setError(e, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reload();
                }
            });
            emptyShelf.setText(R.string.empty_brochures);

            // Without this, the failed query would not be retried by a later tab switch, because
            // reload() does nothing while the flag is clear.
            hasToReload = true;
            setLoading(false);
        }

    }

}
