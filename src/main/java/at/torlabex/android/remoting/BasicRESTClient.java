/*
 * Performs JSON requests over HTTP with Restlet and leaves error mapping to subclasses. get builds
 * a GET request, optionally adding an If-None-Match condition from an ETagHandler, and hands it to
 * send. send attaches query parameters and a JSON body, runs the request through a newly built
 * ClientResource, parses the reply into a JSONObject and passes the status to
 * throwExceptionOnError. Subclasses decide which statuses throw; when nothing throws, the parsed
 * object reaches the caller.
 */
package at.torlabex.android.remoting;

import android.text.TextUtils;
import android.util.Pair;


import com.google.common.collect.Lists;
import com.zenvavo.common.util.Logger;

import java.util.List;

import org.json.JSONObject;
import org.restlet.Client;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.data.Conditions;
import org.restlet.data.Method;
import org.restlet.data.Parameter;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.data.Tag;

import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ClientResource;

public abstract class BasicRESTClient {

	public BasicRESTClient() {
	}

	protected JSONObject get(String uri, List<Parameter> queryParameter) {
		return get(uri, queryParameter, null);
	}

	protected JSONObject get(String uri, List<Parameter> queryParameter, ETagHandler etagHandler) {
		Logger.d(this, "GET " + uri);
		Request request = new Request(Method.GET, uri);

		if (etagHandler != null) {
			Conditions condition = request.getConditions();
			// The stored tag is sent as If-None-Match, so the server may answer 304 when nothing
			// has changed.
			condition.setNoneMatch(Lists.newArrayList(etagHandler.getETag()));
		}

		Pair<Representation, JSONObject> result = send(request, queryParameter, null, false);

		if (etagHandler != null) {
			// The reply's tag is stored back for the next conditional request.
			etagHandler.setETag(result.first.getTag());
		}

		return result.second;
	}

	protected Pair<Representation, JSONObject> send(Request request, List<Parameter> queryParameter, JSONObject body,
			boolean ignoreTimeout) {
		// add query parameter
		if (queryParameter != null && queryParameter.size() > 0) {
			for (Parameter parameter : queryParameter) {
				Logger.d(this, "Query parameter: " + parameter.getName() + "=" + parameter.getValue());
			}

			Reference resourceRef = request.getResourceRef();
			// Parameters are appended in list order, so repeated names such as sectorId stay
			// repeated in the query.
			resourceRef.addQueryParameters(queryParameter);
		}

		// add body
		if (body != null) {
			Logger.d(this, "Body: " + body.toString());
			request.setEntity(new JsonRepresentation(body));
		}

		// perform request
		ClientResource clientResource = createClientResource(ignoreTimeout);

		clientResource.setRequest(request);
		Representation entity = clientResource.handle();
		// The body is parsed before the status check, so the error hook can inspect the server's
		// JSON, such as its error field.
		JSONObject jsonObject = getDataFromEntity(entity);
		Status status = clientResource.getStatus();

		// handle() does not throw on error statuses, so the status is checked explicitly.
		throwExceptionOnError(status, jsonObject);

		return Pair.create(entity, jsonObject);
	}

	protected JSONObject getDataFromEntity(Representation entity) {
		JSONObject result = null;

		try {
			String text = entity.getText();
			// An empty body yields an empty JSONObject rather than null.
			if (TextUtils.isEmpty(text)) {
				result = new JSONObject();
			} else {
				result = new JSONObject(text);
			}
		} catch (Exception e) {
			// Any failure while reading or parsing, including a null entity, is reported to the
			// hook as 422 with a null object; if the hook returns, null is returned.
			throwExceptionOnError(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, null);
		}

		return result;
	}

	/**
	 * Overwrite this method to throw exceptions for certain HTTP error codes.
	 */
	protected abstract void throwExceptionOnError(Status status, JSONObject object);

	private ClientResource createClientResource(boolean ignoreTimeout) {
		Context context = new Context();
		if (!ignoreTimeout) {
			// Both timeouts are 15000 milliseconds; passing ignoreTimeout leaves both unset.
			context.getParameters().add("socketTimeout", "15000");
		}

		Client client = new Client(context, Protocol.HTTP);
		if (!ignoreTimeout) {
			client.getContext().getParameters().add("socketConnectTimeoutMs", "15000");
		}

		ClientResource clientResource = new ClientResource("");

		// Enable retries for idempotent request methods (GET, PUT, and DELETE).
		clientResource.setRetryAttempts(2);
		clientResource.setRetryOnError(true);

		clientResource.setNext(client);
		clientResource.setProtocol(Protocol.HTTP);
		return clientResource;
	}

	/**
	 * Lets a caller keep the tag of the last reply for one resource and supply it on the next GET.
	 */
	public static interface ETagHandler {
		public Tag getETag();

		public void setETag(Tag tag);
	}
}
