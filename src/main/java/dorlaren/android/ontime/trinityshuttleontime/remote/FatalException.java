package dorlaren.android.ontime.trinityshuttleontime.remote;

/**
 * A failure that trying again cannot mend, such as a bad server address or an unexpected answer.
 */
public class FatalException extends Exception {

	private static final long serialVersionUID = 1L;

	public FatalException(String message) {
		super(message);
	}

	public FatalException(Throwable cause) {
		super(cause);
	}
}
