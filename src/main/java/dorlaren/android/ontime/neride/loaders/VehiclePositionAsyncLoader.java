package dorlaren.android.ontime.neride.loaders;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;

import dorlaren.android.ontime.neride.data.ScheduleData;
import dorlaren.android.ontime.neride.remote.HTTPForbiddenAccessException;
import dorlaren.android.ontime.neride.shared.VehicleOnRoute;

/**
 * Fetches vehicles on the selected routes off the main thread. Unlike the other loaders, it
 * delivers an empty array, not null, when nothing was fetched.
 */
public class VehiclePositionAsyncLoader extends ExceptionHandlingAsyncLoader {

	// LOCAL VARIABLES
	private VehicleOnRoute[] mVehicles;
	private long startTime;
	private Throwable error = null;
	private int[] selectedRoutes;
	private Long companyLocationId;
	private String tdsUser;
	
	// CONSTRUCTOR
	public VehiclePositionAsyncLoader(final Context context,
									 final int[] selectedRoutes,
									 final String tdsUser,
									 final Long companyLocationId){
		super(context);
		this.selectedRoutes = selectedRoutes;
		this.companyLocationId = companyLocationId;
		this.tdsUser = tdsUser;
	}
	
	@Override
	public VehicleOnRoute[] loadInBackground() {
		// Set when each load begins, so callers can measure the age of the latest attempt.
		this.startTime = new Date().getTime();
		// Starting with an empty array keeps the result non-null, even when the fetch throws.
		VehicleOnRoute[] vehicles = new VehicleOnRoute[0];
		try {
			// No selected routes means no remote call and an empty result. A null selectedRoutes
			// throws here; the exception is recorded and an empty array is returned.
			if(this.selectedRoutes.length > 0){
				vehicles = ScheduleData.getVehicleRoutes(this.selectedRoutes, this.tdsUser, this.companyLocationId);				
			}
			// Cleared on success, including the no-routes case.
			this.error = null;
		} catch (Exception e) {
			this.error = e;
		}
		return vehicles;
	}
	
	/**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override 
    public void deliverResult(Object vehicles) {
        if (isReset()) {
            // An async query came in while the loader is reset. We
            // don't need the result.
            onReleaseResources(vehicles);
        } else {
            VehicleOnRoute[] oldVehicles = mVehicles;
            // The cast accepts only a VehicleOnRoute array or null.
            mVehicles = (VehicleOnRoute[])vehicles;

            if (isStarted()) {
                // If the Loader is currently started, we can immediately
                // deliver its results.
                super.deliverResult(vehicles);
            }

            // At this point we can release the resources associated with
            // 'oldVehicles' if needed; now that the new result is delivered we
            // know that it is no longer in use.
            if (oldVehicles != null && oldVehicles != vehicles) {
                // Skipped when the cached array is re-delivered from onStartLoading.
                onReleaseResources(oldVehicles);
            }
        }
    }
	
	  /**
     * Handles a request to start the Loader.
     */
    @Override 
    protected void onStartLoading() {
        if (mVehicles != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mVehicles);
        }

        // The result is never null after a load, even a failed one. A restart therefore
        // re-delivers the cache and reloads only when content changed.
        if (takeContentChanged() || mVehicles == null) {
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
    @Override public void onCanceled(final Object vehicles) {
        super.onCanceled(vehicles);

        // At this point we can release the resources associated with 'vehicles'
        // if needed.
        onReleaseResources(vehicles);
    }
    
    /**
     * Handles a request to completely reset the Loader.
     */
    @Override 
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'mVehicles'
        // if needed.
        if (mVehicles != null) {
            onReleaseResources(mVehicles);
            // Clearing the cache makes the next start load again.
            mVehicles = null;
        }
    }
    
    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(final Object vehicleRoutes) {
        // For a simple array there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }
    
    /**
     * These overrides use this class's own error field, which shadows the base class one.
     */
    @Override
	public boolean hasFatalException() {
		// Only a JSONException is treated as fatal.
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
	
	/**
	 * Changing the routes starts no load; the new routes apply on the next forced load.
	 */
	public void setSelectedRoutes(final int[] selectedRoutes) {
		this.selectedRoutes = selectedRoutes;
	}
}
