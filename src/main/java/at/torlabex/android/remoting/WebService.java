/*
 * Process-wide entry point for server data. Each public method packs its arguments, together with
 * the shared application and RESTClient, into a matching request object and hands it to a single
 * WebServiceEngine. Results come back through the caller's DataRequestCallback rather than as
 * return values. The instance is created lazily under the class lock from the first non-null
 * context and reused afterwards.
 */
package at.torlabex.android.remoting;

import android.content.Context;

import at.torlabex.android.TorlabexApplication;
import at.torlabex.android.model.Brochure;
import at.torlabex.android.model.Merchant;
import at.torlabex.android.model.Sector;
import at.torlabex.android.model.Shop;
import at.torlabex.android.model.Word;
import at.torlabex.android.remoting.requests.GetBrochuresByMerchantRequest;
import at.torlabex.android.remoting.requests.GetBrochuresByWordRequest;
import at.torlabex.android.remoting.requests.GetBrochuresRequest;
import at.torlabex.android.remoting.requests.GetMerchantsRequest;
import at.torlabex.android.remoting.requests.GetSectorsRequest;
import at.torlabex.android.remoting.requests.GetShopsByBrochureRequest;
import at.torlabex.android.remoting.requests.GetShopsByWordRequest;
import at.torlabex.android.remoting.requests.GetShopsRequest;
import at.torlabex.android.remoting.requests.GetWordsRequest;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Set;

public class WebService {

	private static WebService instance = null;

	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public synchronized static WebService getInstance(Context context) {
		if (instance == null) {
			// A context is needed only on the first call; later calls return the existing instance
			// and ignore the argument.
			Preconditions.checkNotNull(context);
			instance = new WebService(context);
		}

		return instance;
	}

	private TorlabexApplication application;

	/**
	 * Every request this service issues goes to this one engine.
	 */
	private WebServiceEngine engine;

	/**
	 * Shared by every request object; its fields are set once in its constructor, and each call
	 * builds its own parameter list and client resource.
	 */
	private RESTClient client;

	private WebService(Context context) {
		// Holding the application context keeps no activity alive. The cast requires the
		// application to be a TorlabexApplication.
		this.application = (TorlabexApplication) context.getApplicationContext();
		// The client is built from the application, so its preferences and resources are
		// application-scoped.
		this.client = new RESTClient(application);
		this.engine = new WebServiceEngine();
	}

	public void getWords(String name, DataRequestCallback<List<Word>> callback) {
		// Every public method has this shape: the request object receives the shared application,
		// the client, the arguments and the callback, and is then handed to the engine.
		GetWordsRequest request = new GetWordsRequest(application, client, name, callback);
		engine.addRequest(request);
	}

	public void getBrochures(LatLng location, String sortBy, Set<Long> sectorIds, DataRequestCallback<List<Brochure>> callback) {
		GetBrochuresRequest request = new GetBrochuresRequest(application, client, location, sortBy, sectorIds, callback);
		engine.addRequest(request);
	}

	public void getBrochuresByMerchant(LatLng location, String sortBy, Long merchantId,
			DataRequestCallback<List<Brochure>> callback) {
		GetBrochuresByMerchantRequest request = new GetBrochuresByMerchantRequest(application, client, location,
				sortBy, merchantId, callback);
		engine.addRequest(request);
	}

	public void getBrochuresByWord(LatLng location, String sortBy, Long wordId,
			DataRequestCallback<List<Brochure>> callback) {
		GetBrochuresByWordRequest request = new GetBrochuresByWordRequest(application, client, location, sortBy, wordId, callback);
		engine.addRequest(request);
	}

	public void getShops(LatLng location, int radiusInKm, Set<Long> sectorIds, Long merchantId, DataRequestCallback<List<Shop>> callback) {
		GetShopsRequest request = new GetShopsRequest(application, client, location, radiusInKm, sectorIds, merchantId, callback);
		engine.addRequest(request);
	}

	public void getShopsByBrochure(LatLng location, Long brochureId, DataRequestCallback<List<Shop>> callback) {
		GetShopsByBrochureRequest request = new GetShopsByBrochureRequest(application, client, location, brochureId, callback);
		engine.addRequest(request);
	}

	public void getShopsByWord(LatLng location, Long wordId, DataRequestCallback<List<Shop>> callback) {
		GetShopsByWordRequest request = new GetShopsByWordRequest(application, client, location, wordId, callback);
		engine.addRequest(request);
	}

	public void getSectors(DataRequestCallback<List<Sector>> callback) {
		GetSectorsRequest request = new GetSectorsRequest(application, client, callback);
		engine.addRequest(request);
	}

	public void getMerchants(DataRequestCallback<List<Merchant>> callback) {
		GetMerchantsRequest request = new GetMerchantsRequest(application, client, callback);
		engine.addRequest(request);
	}
}
