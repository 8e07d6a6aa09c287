package dorlaren.android.ontime.neride.remote;

/**
 * A failure that the app can do nothing about, such as a bad server address.
 */
public class FatalException extends Exception {

	private static final long serialVersionUID = 1L;

	public FatalException(Throwable cause) {
		super(cause);
	}
}
