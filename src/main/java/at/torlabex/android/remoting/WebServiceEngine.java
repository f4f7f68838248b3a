package at.torlabex.android.remoting;

import android.os.Handler;

import at.torlabex.android.remoting.requests.AbstractRequest;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.zenvavo.common.util.Logger;
import com.zenvavo.common.util.WorkStack;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs web service requests off the calling thread, caches their results keyed by the request
 * object, and posts results or failures back to the thread that built the engine. Cache identity
 * comes from each request's equals and hashCode.
 */
public class WebServiceEngine {

    private LoadingCache<AbstractRequest<?>, Optional<Object>> cache;
    private BlockingQueue<AbstractRequest<?>> requestQueue;
    private Handler handler;
    private WorkStack stack;

    /**
     * Constructor sets up cache and starts the request queueing thread.
     * 
     * @param cacheTime
     *            defines the time data is supposed to be cached in Seconds.
     */
    public WebServiceEngine(int cacheTime) {
        requestQueue = new LinkedBlockingQueue<AbstractRequest<?>>();
        // Entries expire a fixed time after they are written, counted from the load or from a put
        // on bypass. Reads do not extend their life. Stats are recorded so that getCacheStats can
        // report hits and misses.
        cache = CacheBuilder.newBuilder().expireAfterWrite(cacheTime, TimeUnit.SECONDS).concurrencyLevel(3)
                .recordStats().build(new RequestLoader());
        // Binds to the Looper of the constructing thread, so the engine must be created on a
        // thread that has one. All callbacks run on that thread.
        handler = new Handler();
        stack = new WorkStack(3);
        startRequestQueue();
    }

    /**
     * Default constructor using ten minutes for retaining data within the cache.
     */
    public WebServiceEngine() {
        // 10 * 60 = 600 seconds, i.e. ten minutes.
        this(10 * 60);
    }

    public String getCacheStats() {
        final CacheStats stats = cache.stats();
        return stats.toString();
    }

    /**
     * Start a continuously running worker thread that waits for incoming requests and kicks off processing of them on a
     * worker stack.
     */
    private <T> void startRequestQueue() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The loop never ends. An interrupt is only printed, and the thread goes back to
                // waiting on the queue.
                while (true) {
                    try {
                        // Blocks until a request arrives. Execution is handed to the work stack so
                        // that this thread only dispatches.
                        final AbstractRequest<?> activeRequest = requestQueue.take();
                        stack.add(new PerformRequestTask(activeRequest));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Perform a request on the WebService, get the results and post them on the thread that created the engine using
     * 'handler'.
     * 
     * @param request
     */
    private <T> void performRequest(final AbstractRequest<T> request) {
        Preconditions.checkNotNull(request);
        Logger.d(this, request.getClass().getSimpleName() + ": Perform request");
        try {
            final T data = getRequestResult(request);
            // On a cache miss the loader has already called alterCache once, so it runs twice for
            // that request and must tolerate repeats.
            request.alterCache(cache);
            // Runs after the result has been stored, so the entry just written is cleared as well.
            if (request.invalidateAll()) {
                cache.invalidateAll();
            }
            Logger.d(this, getCacheStats());
            postOnWebServiceResultSuccess(request, data);
        } catch (Exception e) {
            // getUnchecked wraps loader failures. Passing the cause lets the callback see the
            // exception the request itself threw, such as an RpcException.
            final Throwable t = (e instanceof UncheckedExecutionException) ? e.getCause() : null;
            Exception innerException = (Exception) ((t == null) ? e : t);
            Logger.w(this, request.getClass().getSimpleName() + ": Request failed due to Exception");
            e.printStackTrace();
            postOnWebServiceException(request, innerException);
        }
    }

    /**
     * - add/get results from cache - if bypass cache flag is set, we repopulate the cache
     * 
     * @param request
     * @return the result of the request
     */
    @SuppressWarnings("unchecked")
    private <T> T getRequestResult(final AbstractRequest<T> request) {
        T data = null;
        if (request.getBypassCache()) {
            Logger.d(this, request.getClass().getSimpleName() + ": Manually bypassing cache");
            data = request.executeRequest();
            // Null results are stored as Optional.absent(), because the cache does not accept null
            // values. The put replaces any older entry, so later non-bypass requests get this
            // fresh value until it expires.
            cache.put(request, (Optional<Object>) Optional.fromNullable(data));
        } else {
            // On a miss this runs RequestLoader.load on the calling thread. Equal requests share
            // one entry.
            Optional<Object> cacheHit = cache.getUnchecked(request);
            if (cacheHit.isPresent()) {
                // An absent entry leaves data null, and the callback then receives null.
                data = (T) cacheHit.get();
            }
        }
        return data;
    }

    /**
     * Post the result on the handler.
     * 
     * @param request
     * @param data
     */
    private <T> void postOnWebServiceResultSuccess(final AbstractRequest<T> request, final T data) {
        final DataRequestCallback<T> callback = request.getCallback();
        // A request without a callback is still executed and cached. Only the posting is skipped.
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onWebServiceResult(data);
                }
            });
        }
    }

    /**
     * Post the exception on the handler.
     * 
     * @param request
     * @param e
     */
    private <T> void postOnWebServiceException(final AbstractRequest<T> request, final Exception e) {
        final DataRequestCallback<T> callback = request.getCallback();
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onWebServiceException(e);
                }
            });
        }
    }

    /**
     * Cache data loading worker class.
     */
    private class RequestLoader extends CacheLoader<AbstractRequest<?>, Optional<Object>> {

        /**
         * Wraps the result in Optional, since a loader must not return null.
         */
        @Override
        public Optional<Object> load(AbstractRequest<?> query) throws Exception {
            Logger.d(this, query.getClass().getSimpleName() + ": Invoking cache loader");
            final Object data = query.executeRequest();
            query.alterCache(cache);
            return Optional.<Object> fromNullable(data);
        }
    }

    /**
     * Provide a request for processing. The request will be added to the request queue and processed by the webservice
     * engine thread.
     */
    public <T> void addRequest(final AbstractRequest<T> request) {
        Preconditions.checkNotNull(request);
        Logger.d(this, "Add request " + request.getClass().getSimpleName() + " to the request queue");
        // The queue is unbounded, so adding does not block the caller. Processing happens later on
        // the engine thread.
        requestQueue.add(request);
    }

    /**
     * Adapter that lets the work stack run a single queued request.
     */
    public class PerformRequestTask implements Runnable {

        private AbstractRequest<?> request;

        PerformRequestTask(final AbstractRequest<?> request) {
            this.request = request;
        }

        @Override
        public void run() {
            performRequest(request);
        }
    }
}
