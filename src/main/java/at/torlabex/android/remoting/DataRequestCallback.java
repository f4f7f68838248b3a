/*
 * Receives a request's outcome: either its result or the exception it raised.
 */
package at.torlabex.android.remoting;

public interface DataRequestCallback<T> {

	public void onWebServiceResult(T result);

	public void onWebServiceException(Exception ex);
}
