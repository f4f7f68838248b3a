/*
 * Checks GetBrochuresRequest by handing it a RESTClient whose get is overridden, so nothing goes
 * over the network. The query helper records the sort and sector parameters the request passes to
 * get and answers with an empty result. The NoData test returns a bad-request answer that has
 * passed through throwExceptionOnError, and shows that the request yields an empty list instead of
 * failing.
 */
package at.torlabex.android.remoting;

import static org.junit.Assert.assertEquals;

import at.torlabex.android.TorlabexApplication;
import at.torlabex.android.model.Sector;
import at.torlabex.android.model.SectorManager;
import at.torlabex.android.remoting.requests.GetBrochuresRequest;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The shelf request's sort and sector parameters: a chosen sort with its direction, and sectors
 * only while the choice leaves some out. A NoData answer gives an empty shelf.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfRequestTest {

	/** The sort and sector parameters the shelf request sends. */
	private static String query(String sort, Long... sectorIds) {
		final List<String> sent = new ArrayList<>();
		TorlabexApplication app = (TorlabexApplication) RuntimeEnvironment.getApplication();
		// The anonymous subclass replaces the network call. It keeps only the parameters whose
		// names start with sort or sector, in the order they were sent, and returns an empty
		// result array so that doRequest can finish.
		RESTClient client = new RESTClient(app) {
			@Override
			protected JSONObject get(String uri, List<Parameter> parameters) {
				for (Parameter p : parameters) {
					if (p.getName().startsWith("sort") || p.getName().startsWith("sector")) {
						sent.add(p.getName() + "=" + p.getValue());
					}
				}
				try {
					return new JSONObject("{\"result\": []}");
				} catch (JSONException e) {
					throw new AssertionError(e);
				}
			}
		};
		new GetBrochuresRequest(app, client, new LatLng(48.2, 16.37), sort, new HashSet<>(Arrays.asList(sectorIds)), null)
				.doRequest();
		// The parameters are joined with &. For example, sort recent with sector 2 out of three
		// known sectors gives sectors=true&sectorId=2&sort=recent&sortDir=desc.
		return String.join("&", sent);
	}

	@Test
	public void sortAndLeftOutSectorsBecomeParameters() {
		// These three sectors are the whole known set. Choosing all of them (1, 2, 3) sends no
		// sector parameter, and choosing only 2 sends it. The direction is desc for recent and asc
		// for nearest, and top sends none.
		SectorManager.getInstance().setSectors(Arrays.asList(new Sector(1, "Food", "food"),
				new Sector(2, "Electronics", "electronics"), new Sector(3, "Fashion", "fashion")));
		assertEquals("sectors=true&sectorId=2&sort=recent&sortDir=desc", query("recent", 2L));
		assertEquals("sort=nearest&sortDir=asc", query("nearest", 1L, 2L, 3L));
		assertEquals("sort=top", query("top"));
	}

	@Test
	public void noDataAnswerGivesAnEmptyShelf() {
		TorlabexApplication app = (TorlabexApplication) RuntimeEnvironment.getApplication();
		RESTClient client = new RESTClient(app) {
			@Override
			protected JSONObject get(String uri, List<Parameter> parameters) {
				try {
					// the server's bad request with error NoData and no result, which the client lets through
					JSONObject answer = new JSONObject("{\"error\": \"NoData\"}");
					throwExceptionOnError(Status.CLIENT_ERROR_BAD_REQUEST, answer);
					return answer;
				} catch (JSONException e) {
					throw new AssertionError(e);
				}
			}
		};
		// A size of 0 shows that an answer with an error and no result key becomes an empty list
		// rather than an exception.
		assertEquals(0, new GetBrochuresRequest(app, client, new LatLng(48.2, 16.37), "top", new HashSet<Long>(), null)
				.doRequest().size());
	}
}
