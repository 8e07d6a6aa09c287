package dorlaren.android.ontime.neride.loaders;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;

import dorlaren.android.ontime.neride.data.ScheduleData;
import dorlaren.android.ontime.neride.remote.HTTPForbiddenAccessException;
import dorlaren.android.ontime.neride.shared.ClientLocation;

/**
 * Loads all client locations for a company off the main thread. On failure the result is null and
 * the exception is kept in error.
 */
public class ClientLocationsAsyncLoader extends ExceptionHandlingAsyncLoader {
	
	// LOCAL VARIABLES
	private ClientLocation[] mClientLocations;
	private long startTime;
	private Throwable error = null;
	private Long companyId;
	private String tdsUser;
	
	// CONSTRUCTOR
	public ClientLocationsAsyncLoader(final Context context, final Long companyId, final String tdsUser){
		super(context);
		this.companyId = companyId;
		this.tdsUser = tdsUser;
	}
	
	@Override
	public ClientLocation[] loadInBackground() {
		// Stamped at the start of each load attempt, including ones that fail.
		this.startTime = new Date().getTime();
		ClientLocation[] clientLocations = null;
		try {
			clientLocations = ScheduleData.getClientLocations(this.companyId, this.tdsUser);
			// Reset on success so an earlier failure is not reported alongside fresh data.
			this.error = null;
		} catch (Exception e) {
			// Exceptions are not rethrown; a null array with a non-null error means the load
			// failed.
			this.error = e;
		}
		return clientLocations;
	}
	
	/**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override 
    public void deliverResult(Object clientLocations) {
        if (isReset()) {
            // An async query came in while the loader is reset. We
            // don't need the result.
            onReleaseResources(clientLocations);
        } else {
            ClientLocation[] oldClientLocations = mClientLocations;
            // Only a ClientLocation array or null is accepted; anything else throws
            // ClassCastException.
            mClientLocations = (ClientLocation[])clientLocations;

            if (isStarted()) {
                // If the Loader is currently started, we can immediately
                // deliver its results.
                super.deliverResult(clientLocations);
            }

            // At this point we can release the resources associated with
            // 'oldClientLocations' if needed; now that the new result is delivered we
            // know that it is no longer in use.
            if (oldClientLocations != null && oldClientLocations != clientLocations) {
                // Skipped when the same array is delivered again, as happens from onStartLoading.
                onReleaseResources(oldClientLocations);
            }
        }
    }
	
	  /**
     * Handles a request to start the Loader.
     */
    @Override 
    protected void onStartLoading() {
        if (mClientLocations != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mClientLocations);
        }

        // A failed load leaves the cache null, so every later start retries.
        if (takeContentChanged() || mClientLocations == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }
    
    /**
     * Handles a request to stop the Loader.
     */
    @Override 
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override public void onCanceled(final Object clientLocations) {
        super.onCanceled(clientLocations);

        // At this point we can release the resources associated with 'clientLocations'
        // if needed.
        onReleaseResources(clientLocations);
    }
    
    /**
     * Handles a request to completely reset the Loader.
     */
    @Override 
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'mClientLocations'
        // if needed.
        if (mClientLocations != null) {
            onReleaseResources(mClientLocations);
            // The next start then forces a reload.
            mClientLocations = null;
        }
    }
    
    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(final Object clientLocations) {
        // For a simple array there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }
    
    /**
     * This class's error field shadows the base one; these overrides keep the checks on the field
     * loadInBackground writes.
     */
    @Override
	public boolean hasFatalException() {
		// A JSONException is treated as fatal; other exceptions are reported only through
		// getError.
		return this.error != null && this.error instanceof JSONException;
	}
	
	@Override
	public boolean hasAuthorizationException() {
		return this.error != null && this.error instanceof HTTPForbiddenAccessException;
	}

	@Override
	public Throwable getError() {
		return this.error;
	}
	
	@Override
	public void setError(Throwable error) {
		this.error = error;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

}
