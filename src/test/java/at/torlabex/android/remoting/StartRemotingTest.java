/*
 * Exercises RESTClient and WebServiceEngine against the running TestBackend. Direct client calls
 * are made to fail in two ways: by pointing the static BuildConstants.SERVER_URL at a missing
 * path, or by clearing the active network in Robolectric's ConnectivityManager shadow. Engine
 * requests report through a DataRequestCallback whose results or exceptions are collected in a
 * list. Because that happens asynchronously, the tests wait on the list's size with
 * TestBackend.until. setUp starts the backend before each test and keeps the application for
 * building clients and requests.
 */
package at.torlabex.android.remoting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import at.torlabex.android.BuildConstants;
import at.torlabex.android.R;
import at.torlabex.android.TorlabexApplication;
import at.torlabex.android.model.Sector;
import at.torlabex.android.model.Shop;
import at.torlabex.android.remoting.requests.GetSectorsRequest;
import at.torlabex.android.remoting.requests.GetShopsRequest;
import at.torlabex.mobile.util.App;
import at.torlabex.testing.TestBackend;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.restlet.data.Status;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the start rests on: RESTClient turns failures into RpcException statuses, and the
 * engine caches equal requests and hands a failure's own exception to the callback.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRemotingTest {

	private TorlabexApplication app;

	@Before
	public void setUp() {
		TestBackend.start();
		app = (TorlabexApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void failuresBecomeRpcExceptionsWithTheirStatus() {
		RESTClient client = new RESTClient(app);
		String serverUrl = BuildConstants.SERVER_URL;
		// A path under the server that does not exist makes the call fail with a client-error
		// status and the request-failed message. The finally block puts the URL back, because it
		// is a static field that every later request reads.
		BuildConstants.SERVER_URL = serverUrl + "missing/";
		try {
			client.getSectors();
			fail();
		} catch (RpcException e) {
			assertTrue(e.getStatus().isClientError());
			assertEquals(app.getString(R.string.rpc_error_request_failed), e.getMessage());
		} finally {
			BuildConstants.SERVER_URL = serverUrl;
		}

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the client fails before any request. It reports
		// CONNECTOR_ERROR_CONNECTION, checked as the very same Status constant, together with the
		// offline message.
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			client.getSectors();
			fail();
		} catch (RpcException e) {
			assertSame(Status.CONNECTOR_ERROR_CONNECTION, e.getStatus());
			assertEquals(app.getString(R.string.rpc_error_offline), e.getMessage());
		}
	}

	@Test
	public void engineCachesEqualRequestsAndPassesFailuresOn() {
		RESTClient client = new RESTClient(app);
		WebServiceEngine engine = new WebServiceEngine();
		final List<Object> outcomes = new ArrayList<Object>();
		DataRequestCallback<List<Sector>> callback = new DataRequestCallback<List<Sector>>() {
			@Override
			public void onWebServiceResult(List<Sector> result) {
				outcomes.add(result);
			}

			@Override
			public void onWebServiceException(Exception ex) {
				outcomes.add(ex);
			}
		};

		engine.addRequest(new GetSectorsRequest(app, client, callback));
		// Requests complete off the calling thread, so each step waits for the outcome count to
		// grow before the next request is added.
		TestBackend.until(() -> outcomes.size() == 1, 10000);
		engine.addRequest(new GetSectorsRequest(app, client, callback));
		TestBackend.until(() -> outcomes.size() == 2, 10000);
		assertEquals(3, ((List<?>) outcomes.get(0)).size());
		// The second GetSectorsRequest equals the first, so the same engine answers it from its
		// cache. assertSame checks that the same list object was delivered both times, not merely
		// an equal one; the list holds the backend's 3 sectors.
		assertSame(outcomes.get(0), outcomes.get(1));

		// a fresh engine has no cached list: the offline failure reaches the callback unwrapped
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		new WebServiceEngine().addRequest(new GetSectorsRequest(app, client, callback));
		TestBackend.until(() -> outcomes.size() == 3, 10000);
		assertNotNull(outcomes.get(2));
		// The callback receives the RpcException itself, so the cast works and its status is the
		// offline connection status.
		assertSame(Status.CONNECTOR_ERROR_CONNECTION, ((RpcException) outcomes.get(2)).getStatus());
	}

	@Test
	public void shopRequestsForAnotherRadiusAreNotServedFromTheCache() {
		RESTClient client = new RESTClient(app);
		WebServiceEngine engine = new WebServiceEngine();
		final List<List<Shop>> results = new ArrayList<List<Shop>>();
		DataRequestCallback<List<Shop>> callback = new DataRequestCallback<List<Shop>>() {
			@Override
			public void onWebServiceResult(List<Shop> result) {
				results.add(result);
			}

			@Override
			public void onWebServiceException(Exception ex) {
				throw new AssertionError(ex);
			}
		};

		// all six served shops lie within 20 km of this place, the farthest outside 1 km
		LatLng place = new LatLng(48.206, 16.37);
		// The place stays the same and only the radius changes, 1 km and then 20 km. If the cache
		// matched on the place alone, the second request would get the first, smaller list back
		// and the check for six shops would fail.
		engine.addRequest(new GetShopsRequest(app, client, place, 1, null, null, callback));
		TestBackend.until(() -> results.size() == 1, 10000);
		engine.addRequest(new GetShopsRequest(app, client, place, 20, null, null, callback));
		TestBackend.until(() -> results.size() == 2, 10000);
		assertTrue(results.get(0).size() < 6);
		assertEquals(6, results.get(1).size());
	}
}
