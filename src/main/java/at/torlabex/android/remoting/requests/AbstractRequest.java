package at.torlabex.android.remoting.requests;

import android.content.res.Resources;
import android.text.TextUtils;

import at.torlabex.android.TorlabexApplication;
import at.torlabex.android.R;
import at.torlabex.android.model.Merchant;
import at.torlabex.android.model.MerchantManager;
import at.torlabex.android.model.Sector;
import at.torlabex.android.model.SectorManager;
import at.torlabex.android.remoting.DataRequestCallback;
import at.torlabex.android.remoting.RESTClient;
import at.torlabex.android.remoting.RpcException;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.util.List;

import org.restlet.data.Status;

/**
 * Base class for all web service / REST requests. Takes care of setting up the request and the associated callback to
 * be used when the result arrives.
 * 
 * @see GetMerchantsRequest
 * @see GetSectorsRequest
 * @see GetBrochuresRequest
 * @see GetShopsByBrochureRequest
 */
public abstract class AbstractRequest<T> {

    /**
     * One mapper is shared by all requests and threads. Jackson's ObjectMapper supports concurrent
     * reads once configured.
     */
    protected static ObjectMapper mapper = new ObjectMapper();
    protected TorlabexApplication application;
    protected Resources resources;
    protected RESTClient client;
    protected DataRequestCallback<T> callback;
    private boolean bypassCache;

    /**
     * Constructor, set up the context, the rest client and the result callback.
     * 
     * @param application
     * @param client
     * @param callback
     */
    public AbstractRequest(final TorlabexApplication application, final RESTClient client,
            final DataRequestCallback<T> callback) {
        this.application = application;
        this.resources = application.getResources();
        this.client = client;
        this.callback = callback;
        // Starts false, so requests read through the cache by default.
        this.bypassCache = false;
    }

    /**
     * Get the callback to be called once results arrive.
     * 
     * @return
     */
    public DataRequestCallback<T> getCallback() {
        return callback;
    }

    /**
     * Execute the request by first initialising the sector and merchant tables and then by perfoming the request on the
     * WebService.
     * 
     * @return
     */
    public T executeRequest() {
        // The sector and merchant tables are loaded once, before the first real request. If either
        // fails, an RpcException is thrown and doRequest is not reached.
        if (!application.hasSectors()) {
            initializeSectors();
        }
        if (!application.hasMerchants()) {
            initializeMerchants();
        }
        return doRequest();
    }

    /**
     * Subclass specific implementation of a request using the rest client.
     * 
     * @return the resulting data
     */
    public abstract T doRequest();

    /**
     * Deserialize the data obtained from a REST service. For this we use the Jackson JSON parser.
     * 
     * @param data
     *            raw data in JSON format
     * @return the deserialized Java object
     * @throws JsonMappingException
     * @throws JsonParseException
     * @throws IOException
     */
    protected abstract T deserializeResult(final String data) throws JsonParseException, JsonMappingException,
            IOException;

    /**
     * Convert the data obtained from the REST request.
     * 
     * @param data
     *            The raw data from the REST request in JSON format.
     * @return the converted data.
     * @throws RpcException
     *             on conversion failure.
     */
    protected T convertResult(String data) {
        T result = null;
        try {
            result = deserializeResult(data);
        } catch (Exception e) {
            // Any deserialization error is reported as status 422 (unprocessable entity), carrying
            // the parser's message.
            throw new RpcException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, e.getMessage());
        }
        return result;
    }

    /**
     * Override and return true to clear the whole cache after this request succeeds.
     */
    public boolean invalidateAll() {
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Any two instances of the same concrete class are equal here. Subclasses without their
        // own equals therefore share a single cache entry, whatever their callbacks.
        return true;
    }

    @Override
    public int hashCode() {
        // A constant hash keeps hashCode consistent with the class-only equals above.
        return Objects.hashCode(0);
    }

    public boolean getBypassCache() {
        return bypassCache;
    }

    /**
     * Hook that lets a request adjust the engine's cache after it has executed. The default does
     * nothing.
     */
    public void alterCache(LoadingCache<AbstractRequest<?>, Optional<Object>> cache) {
    }

    /**
     * Make sure that the sector table is filled.
     * 
     * @throws RpcException
     */
    private void initializeSectors() {
        final String rawSectors = client.getSectors();
        // A null or empty body counts as failure, just like unparseable JSON.
        if (!TextUtils.isEmpty(rawSectors)) {
            try {
                List<Sector> sectors = mapper.readValue(rawSectors, new TypeReference<List<Sector>>() {
                });
                SectorManager.getInstance().setSectors(sectors);
                // The flag is set only after a successful parse, so a failed attempt is retried on
                // the next request.
                application.setHasSectors(true);
            } catch (Exception e) {
                throw new RpcException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY,
                        resources.getString(R.string.request_failed_message));
            }
        } else {
            throw new RpcException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY,
                    resources.getString(R.string.request_failed_message));
        }
    }

    /**
     * Make sure that the merchant table is filled.
     * 
     * @throws RpcException
     */
    private void initializeMerchants() {
        final String rawMerchants = client.getMerchants();
        if (!TextUtils.isEmpty(rawMerchants)) {
            try {
                List<Merchant> merchants = mapper.readValue(rawMerchants, new TypeReference<List<Merchant>>() {
                });
                MerchantManager.getInstance().setMerchants(merchants);
                // Set only after the list has been handed to the manager, so a failure leaves the
                // flag unset and the load is retried next time.
                application.setHasMerchants(true);
            } catch (Exception e) {
                throw new RpcException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY,
                        resources.getString(R.string.request_failed_message));
            }
        } else {
            throw new RpcException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY,
                    resources.getString(R.string.request_failed_message));
        }
    }

}
