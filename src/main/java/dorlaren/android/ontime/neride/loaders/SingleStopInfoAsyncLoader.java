package dorlaren.android.ontime.neride.loaders;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;

import dorlaren.android.ontime.neride.data.ScheduleData;
import dorlaren.android.ontime.neride.remote.HTTPForbiddenAccessException;
import dorlaren.android.ontime.neride.shared.FormattedStopSchedule;

/**
 * Loads the formatted schedule for one stop on one route. Direction and the three offsets are not
 * sent to ScheduleData; they are kept only for callers to read back.
 */
public class SingleStopInfoAsyncLoader extends ExceptionHandlingAsyncLoader {
	
	// LOCAL VARIABLES
	private FormattedStopSchedule[] mFormattedStopSchedule = null;
	private long startTime;
	private Throwable error = null;
	private Integer routeId;
	private Long stopId;
	private String direction;
	private int stopOffset;
	private int routeOffset;
	private int glnsOffset;
	private String tdsUser;
	private Long companyLocationId;
	
	
	// CONSTRUCTOR
	public SingleStopInfoAsyncLoader(final Context context, 
									 final Integer routeId, 
									 final Long stopId, 
									 final String direction, 
									 final int stopOffset, 
									 final int routeOffset, 
									 final int glnsOffset, 
									 final String tdsUser,
									 final Long companyLocationId){
		super(context);
		this.routeId = routeId;
		this.stopId = stopId;
		this.direction = direction;
		this.stopOffset = stopOffset;
		this.routeOffset = routeOffset;
		this.glnsOffset = glnsOffset;
		this.tdsUser = tdsUser;
		this.companyLocationId = companyLocationId;
	}
	
	@Override
	public FormattedStopSchedule[] loadInBackground() {
		// Recorded at the start of every attempt, whether it succeeds or not.
		this.startTime = new Date().getTime();
		FormattedStopSchedule[] formattedStopSchedule = null;
		try {
			formattedStopSchedule = ScheduleData.getFormattedStopInfoForSingleStop(this.routeId, this.stopId, this.tdsUser, this.companyLocationId);
			// Reset on success so an earlier failure does not outlive a good result.
			this.error = null;
		} catch (Exception e) {
			// Exceptions are captured, not thrown; the delivered result is then null.
			this.error = e;
		}
		return formattedStopSchedule;
	}
	
	/**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override 
    public void deliverResult(Object formattedStopSchedule) {
        if (isReset()) {
            // An async query came in while the loader is reset. We
            // don't need the result.
            onReleaseResources(formattedStopSchedule);
        } else {
            FormattedStopSchedule[] oldFormattedStopSchedule = mFormattedStopSchedule;
            // The result must be a FormattedStopSchedule array or null, otherwise the cast throws.
            mFormattedStopSchedule = (FormattedStopSchedule[])formattedStopSchedule;

            if (isStarted()) {
                // If the Loader is currently started, we can immediately
                // deliver its results.
                super.deliverResult(formattedStopSchedule);
            }

            // At this point we can release the resources associated with
            // 'oldFormattedStopSchedule' if needed; now that the new result is delivered we
            // know that it is no longer in use.
            if (oldFormattedStopSchedule != null && oldFormattedStopSchedule != formattedStopSchedule) {
                // Skipped when the cached array is re-delivered, since it is still in use.
                onReleaseResources(oldFormattedStopSchedule);
            }
        }
    }
	
	  /**
     * Handles a request to start the Loader.
     */
    @Override 
    protected void onStartLoading() {
        if (mFormattedStopSchedule != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mFormattedStopSchedule);
        }

        // A null cache, which a failed load leaves, triggers a new load each start.
        if (takeContentChanged() || mFormattedStopSchedule == null) {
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
    @Override public void onCanceled(final Object formattedStopSchedule) {
        super.onCanceled(formattedStopSchedule);

        // At this point we can release the resources associated with 'formattedStopSchedule'
        // if needed.
        onReleaseResources(formattedStopSchedule);
    }
    
    /**
     * Handles a request to completely reset the Loader.
     */
    @Override 
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'mFormattedStopSchedule'
        // if needed.
        if (mFormattedStopSchedule != null) {
            onReleaseResources(mFormattedStopSchedule);
            // The next start will then force a reload.
            mFormattedStopSchedule = null;
        }
    }
    
    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(final Object formattedStopSchedule) {
        // For a simple array there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }
    
    /**
     * These overrides read this class's own error field, which loadInBackground writes; the base
     * class field stays untouched.
     */
    @Override
	public boolean hasFatalException() {
		// Only a JSONException counts as fatal.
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
	 * Only stores the new values and starts no load; the next forceLoad or content change uses
	 * them. Direction, tdsUser and companyLocationId keep their earlier values.
	 */
	public void updateParms(final Integer routeId, final Long stopId, int stopOffset, final int routeOffset, final int glnsOffset) {
		this.routeId = routeId;
		this.stopId = stopId;
		this.stopOffset = stopOffset;
		this.routeOffset = routeOffset;
		this.glnsOffset = glnsOffset;
	}
	
	public int getStopOffset() {
		return this.stopOffset;
	}
	public int getRouteOffset() {
		return this.routeOffset;
	}
	public int getGlnsOffset() {
		return this.glnsOffset;
	}

	public Integer getRouteId() {
		return routeId;
	}

	public Long getStopId() {
		return stopId;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}
}
