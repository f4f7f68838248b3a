package at.torlabex.android.remoting;

import org.restlet.data.Status;

/**
 * A failed remote call: the HTTP or connector status and a message fit to show.
 */
public class RpcException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Status status;

	public RpcException(Status status, String message) {
		super(message);
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}
}
