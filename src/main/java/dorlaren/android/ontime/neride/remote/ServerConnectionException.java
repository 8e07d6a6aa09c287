package dorlaren.android.ontime.neride.remote;

/**
 * The server could not be reached, or gave an answer that could not be read. Trying again may
 * help.
 */
public class ServerConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerConnectionException(Throwable cause) {
		super(cause);
	}

	public ServerConnectionException(String message) {
		super(message);
	}
}
