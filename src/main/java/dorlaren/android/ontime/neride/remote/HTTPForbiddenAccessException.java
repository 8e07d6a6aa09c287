package dorlaren.android.ontime.neride.remote;

/**
 * The server refused a fresh access key: the user's account is not active.
 */
public class HTTPForbiddenAccessException extends Exception {

	private static final long serialVersionUID = 1L;
}
