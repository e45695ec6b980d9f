package dorlaren.android.ontime.trinityshuttleontime.remote;

/**
 * The server refused the request (HTTP 403): an unknown user or an expired date key.
 */
public class HTTPForbiddenAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public HTTPForbiddenAccessException(String message) {
		super(message);
	}
}
