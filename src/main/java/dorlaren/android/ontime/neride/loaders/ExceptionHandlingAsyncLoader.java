/*
 * Abstract AsyncTaskLoader base that keeps one Throwable from a load and sorts it: a JSONException
 * counts as fatal, and an HTTPForbiddenAccessException counts as an authorization failure.
 */
package dorlaren.android.ontime.neride.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import org.json.JSONException;

import dorlaren.android.ontime.neride.remote.HTTPForbiddenAccessException;

public abstract class ExceptionHandlingAsyncLoader extends AsyncTaskLoader<Object> {
	/**
	 * Stays null until setError is called, and while it is null both checks return false.
	 */
	private Throwable error = null;
	
	public ExceptionHandlingAsyncLoader(final Context context) {
		super(context);
	}

	public boolean hasFatalException() {
		return this.error != null && this.error instanceof JSONException;
	}
	
	public boolean hasAuthorizationException() {
		return this.error != null && this.error instanceof HTTPForbiddenAccessException;
	}
	
	public Throwable getError() {
		return this.error;
	}
	
	public void setError(Throwable error) {
		this.error = error;
	}
}
