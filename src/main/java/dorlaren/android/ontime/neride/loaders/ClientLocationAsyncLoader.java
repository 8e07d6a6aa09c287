package dorlaren.android.ontime.neride.loaders;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;

import dorlaren.android.ontime.neride.data.ScheduleData;
import dorlaren.android.ontime.neride.remote.HTTPForbiddenAccessException;
import dorlaren.android.ontime.neride.shared.ClientLocation;

/**
 * Validates one client against a company location off the main thread. A failure is recorded in
 * error instead of thrown, and the delivered result is then null.
 */
public class ClientLocationAsyncLoader extends ExceptionHandlingAsyncLoader {
	
	// LOCAL VARIABLES
	private ClientLocation mClientLocation;
	private long startTime;
	private Throwable error = null;
	private String clientName;
	private Long companyLocationId;
	private String tdsUser;
	
	// CONSTRUCTOR
	public ClientLocationAsyncLoader(final Context context, final String clientName, final Long companyLocationId, final String tdsUser){
		super(context);
		this.clientName = clientName;
		this.companyLocationId = companyLocationId;
		this.tdsUser = tdsUser;
	}
	
	@Override
	public ClientLocation loadInBackground() {
		// Stamped at the start of every load, so getStartTime reflects the most recent attempt.
		this.startTime = new Date().getTime();
		ClientLocation clientLocation = null;
		try {
			clientLocation = ScheduleData.validateClient(clientName, this.companyLocationId, this.tdsUser);
			// Cleared on success so a failure from an earlier load does not stick to a good
			// result.
			this.error = null;
		} catch (Exception e) {
			// Any exception is swallowed here, so callers must check getError or hasFatalException
			// before trusting a null result.
			this.error = e;
		}
		return clientLocation;
	}
	
	/**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override 
    public void deliverResult(Object clientLocation) {
        if (isReset()) {
            // An async query came in while the loader is reset. We
            // don't need the result.
            onReleaseResources(clientLocation);
        } else {
            ClientLocation oldClientLocation = mClientLocation;
            // The result must be a ClientLocation or null; any other type throws
            // ClassCastException.
            mClientLocation = (ClientLocation)clientLocation;

            if (isStarted()) {
                // If the Loader is currently started, we can immediately
                // deliver its results.
                super.deliverResult(clientLocation);
            }

            // At this point we can release the resources associated with
            // 'oldClientLocation' if needed; now that the new result is delivered we
            // know that it is no longer in use.
            if (oldClientLocation != null && oldClientLocation != clientLocation) {
                // Released only when a different object replaced it, so re-delivering the cached
                // result does not release it.
                onReleaseResources(oldClientLocation);
            }
        }
    }
	
	  /**
     * Handles a request to start the Loader.
     */
    @Override 
    protected void onStartLoading() {
        if (mClientLocation != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mClientLocation);
        }

        // A null cache, including one left by a failed load, starts a fresh load on every start.
        if (takeContentChanged() || mClientLocation == null) {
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

        // At this point we can release the resources associated with 'mClientLocation'
        // if needed.
        if (mClientLocation != null) {
            onReleaseResources(mClientLocation);
            // Clearing the cache makes the next start reload instead of re-delivering stale data.
            mClientLocation = null;
        }
    }
    
    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(final Object clientLocations) {
        // For a simple object there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }
    
    /**
     * These overrides read this class's own error field, which loadInBackground sets. The base
     * class field is separate and is not touched by setError here.
     */
    @Override
	public boolean hasFatalException() {
		// Only a JSONException counts as fatal. Other exceptions are neither fatal nor
		// authorization failures.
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

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

}
