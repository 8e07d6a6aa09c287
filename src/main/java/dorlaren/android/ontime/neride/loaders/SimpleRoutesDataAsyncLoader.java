package dorlaren.android.ontime.neride.loaders;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;

import dorlaren.android.ontime.neride.data.ScheduleData;
import dorlaren.android.ontime.neride.remote.HTTPForbiddenAccessException;
import dorlaren.android.ontime.neride.shared.SimpleRoute;

/**
 * Loads simplified route data for a user, company location and client off the main thread.
 * Failures are recorded, not thrown.
 */
public class SimpleRoutesDataAsyncLoader extends ExceptionHandlingAsyncLoader {
	
	// LOCAL VARIABLES
	private SimpleRoute[] mSimpleRoutes;
	private long startTime;
	private Throwable error = null;
	private String tdsUser;
	private Long companyLocationId;
	private Long clientId;

	// CONSTRUCTOR
	public SimpleRoutesDataAsyncLoader(final Context context, final String tdsUser, final Long companyLocationId, final Long clientId){
		super(context);
		this.tdsUser = tdsUser;
		this.companyLocationId = companyLocationId;
		this.clientId = clientId;
	}
	
	@Override
	public SimpleRoute[] loadInBackground() {
		// Set when each load begins, so callers can tell how old the latest attempt is.
		this.startTime = new Date().getTime();
		SimpleRoute[] simpleRoutes = null;
		try {
			simpleRoutes = ScheduleData.getSimpleRoutes(this.tdsUser, this.companyLocationId, this.clientId);
			// Cleared after a successful call so an earlier failure does not linger.
			this.error = null;
		} catch (Exception e) {
			// The exception is kept and a null array is delivered, so callers must check getError
			// before using the result.
			this.error = e;
		}
		return simpleRoutes;
	}
	
	/**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override 
    public void deliverResult(Object simpleRoutes) {
        if (isReset()) {
            // An async query came in while the loader is reset. We
            // don't need the result.
            onReleaseResources(simpleRoutes);
        } else {
            SimpleRoute[] oldSimpleRoutes = mSimpleRoutes;
            // The cast accepts only a SimpleRoute array or null.
            mSimpleRoutes = (SimpleRoute[])simpleRoutes;

            if (isStarted()) {
                // If the Loader is currently started, we can immediately
                // deliver its results.
                super.deliverResult(simpleRoutes);
            }

            // At this point we can release the resources associated with
            // 'oldSimpleRoutes' if needed; now that the new result is delivered we
            // know that it is no longer in use.
            if (oldSimpleRoutes != null && oldSimpleRoutes != simpleRoutes) {
                // Not released when the same array is re-delivered from the cache.
                onReleaseResources(oldSimpleRoutes);
            }
        }
    }
	
	  /**
     * Handles a request to start the Loader.
     */
    @Override 
    protected void onStartLoading() {
        if (mSimpleRoutes != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mSimpleRoutes);
        }

        // A null cache from a failed load means each start retries the fetch.
        if (takeContentChanged() || mSimpleRoutes == null) {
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
    @Override public void onCanceled(final Object simpleRoutes) {
        super.onCanceled(simpleRoutes);

        // At this point we can release the resources associated with 'simpleRoutes'
        // if needed.
        onReleaseResources(simpleRoutes);
    }
    
    /**
     * Handles a request to completely reset the Loader.
     */
    @Override 
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'mSimpleRoutes'
        // if needed.
        if (mSimpleRoutes != null) {
            onReleaseResources(mSimpleRoutes);
            // Dropping the cache forces a reload on the next start.
            mSimpleRoutes = null;
        }
    }
    
    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(final Object simpleRoutes) {
        // For a simple array there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }
    
    /**
     * These overrides use this class's own error field, not the base class one.
     */
    @Override
	public boolean hasFatalException() {
		// Fatal means a JSONException only; HTTPForbiddenAccessException is reported by
		// hasAuthorizationException instead.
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
