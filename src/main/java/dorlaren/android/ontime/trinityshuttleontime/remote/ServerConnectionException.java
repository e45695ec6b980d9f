package dorlaren.android.ontime.trinityshuttleontime.remote;

/**
 * The server could not be reached or gave an answer that a later try may mend.
 */
public class ServerConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerConnectionException(String message) {
		super(message);
	}

	public ServerConnectionException(Throwable cause) {
		super(cause);
	}
}
