/*
 * Builds a text summary of one stop's schedule for a route: route and stop names, an optional
 * direction, the next departure with a countdown, and the full departure list. All inputs come
 * from arguments, or from saved state when there are none, and are written back on save. The
 * countdown is computed once at creation from the stored epoch milliseconds and formatted by
 * formatSeconds, so it does not tick while open. Directions to Stop passes the stop, route and
 * glns offsets back to the host. Cancel, back and outside taps report onStopTimesCanceled.
 */
package dorlaren.android.ontime.neride.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class StopTimesDialogFragment extends DialogFragment {

    private String routeName;
    private String stopName;
    private String direction;
    private String departureTimes;
    private String nextDepartureTime;
    /**
     * Absolute time of the next departure in milliseconds, since it is compared with
     * System.currentTimeMillis(). getLong fills it with 0 when the key is missing.
     */
    private Long nextDepartureEpoch;
    /**
     * Decides whether the Directions to Stop button is added at all; when false, only Cancel is
     * shown.
     */
    private boolean googleNavigationInstalled;
    private int stopOffset;
    private int routeOffset;
    private int glnsOffset;
    private StopTimesDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the StopTimesDialogListener so we can send events to the host
            mListener = (StopTimesDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement StopTimesDialogListener");
        }
    }

    public void onCancel(DialogInterface dialog) {
        mListener.onStopTimesCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle extras = getArguments();

        if (extras != null) {
            routeName = extras.getString("routeName");
            stopName = extras.getString("stopName");
            direction = extras.getString("direction");
            departureTimes = extras.getString("departureTimes");
            nextDepartureTime = extras.getString("nextDepartureTime");
            nextDepartureEpoch = extras.getLong("nextDepartureEpoch");
            googleNavigationInstalled = extras.getBoolean("googleNavigationInstalled");
            stopOffset = extras.getInt("stopOffset");
            routeOffset = extras.getInt("routeOffset");
            glnsOffset = extras.getInt("glnsOffset");
        } else if (savedInstanceState != null) {
            routeName = savedInstanceState.getString("routeName");
            stopName = savedInstanceState.getString("stopName");
            direction = savedInstanceState.getString("direction");
            departureTimes = savedInstanceState.getString("departureTimes");
            nextDepartureTime = savedInstanceState.getString("nextDepartureTime");
            nextDepartureEpoch = savedInstanceState.getLong("nextDepartureEpoch");
            googleNavigationInstalled = savedInstanceState.getBoolean("googleNavigationInstalled");
            stopOffset = savedInstanceState.getInt("stopOffset");
            routeOffset = savedInstanceState.getInt("routeOffset");
            glnsOffset = savedInstanceState.getInt("glnsOffset");
        }

        AlertDialog.Builder stopTimesBuilder = new AlertDialog.Builder(getActivity());
        stopTimesBuilder.setTitle("Stop Times - Northfield Coaches");
        String body = "Route: " + routeName;
        body += "\nStop: " + stopName;
        // "ANY" adds nothing after the stop name; any other value is appended in parentheses, for
        // example "Stop: Main St (Northbound)".
        if (direction != null && !direction.equals("ANY")) {
            body += " (" + direction + ")";
        }
        // Both the time line and the countdown are skipped when no next time is given. Example: an
        // epoch 305000 ms ahead gives 305000 / 1000 = 305 seconds, shown as "5 mins and 5 secs". A
        // time already past gives "--".
        if (nextDepartureTime != null && !nextDepartureTime.equals("")) {
            body += "\n\nNext departure at: " + nextDepartureTime;
            body += "\nWhich is in " + formatSeconds((nextDepartureEpoch - System.currentTimeMillis()) / 1000);
        }
        body += "\n\nDeparture times:\n" + departureTimes;
        stopTimesBuilder.setMessage(body);
        if (googleNavigationInstalled) {
            stopTimesBuilder.setPositiveButton("Directions to Stop",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mListener.onStopTimesNavigationSelected(stopOffset, routeOffset, glnsOffset);
                        }
                    });
        }
        stopTimesBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mListener.onStopTimesCanceled();
                    }
                });
        return stopTimesBuilder.create();
    }

    /**
     * Mechanism for Dialog Fragment Rotation
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("routeName", routeName);
        savedInstanceState.putString("stopName", stopName);
        savedInstanceState.putString("direction", direction);
        savedInstanceState.putString("departureTimes", departureTimes);
        savedInstanceState.putString("nextDepartureTime", nextDepartureTime);
        savedInstanceState.putLong("nextDepartureEpoch", nextDepartureEpoch);
        savedInstanceState.putBoolean("googleNavigationInstalled", googleNavigationInstalled);
        savedInstanceState.putInt("stopOffset", stopOffset);
        savedInstanceState.putInt("routeOffset", routeOffset);
        savedInstanceState.putInt("glnsOffset", glnsOffset);
    }

    /**
     * Turns a count of seconds into at most two units, largest first, leaving out zero units and,
     * when hours are present, the seconds.
     */
    private String formatSeconds(Long seconds) {
        String secondsString = "";
        try {
            // Non-positive values, such as a departure that has already passed, render as a
            // placeholder.
            if (seconds == null || seconds <= 0) { // null, zero or negative
                return "--";
            } else if (seconds > 86400) { // Over a day
                if (seconds > (2 * 86400)) // Over two days
                    secondsString = "> " + (int) Math.floor(seconds / 86400) + " days";
                else
                    secondsString = "> " + (int) Math.floor(seconds / 3600) + " hours";
            } else { // Under a day
                // Example: 3725 seconds gives hours 1, mins 2 and secs 5.
                long hours = (long) Math.floor(seconds / 3600);
                long mins = (long) Math.floor((seconds % 3600) / 60);
                long secs = (seconds % 3600) % 60;
                String hoursString = null;
                String minsString = null;
                String secsString = null;
                // The singular label is used only for exactly 1, so 1 gives "1 hr" and 2 gives "2
                // hrs"; the same holds for minutes and seconds.
                if (hours > 0) {
                    if (hours > 1)
                        hoursString = hours + " hrs";
                    else
                        hoursString = hours + " hr";
                }
                if (mins > 0) {
                    if (mins > 1)
                        minsString = mins + " mins";
                    else
                        minsString = mins + " min";
                }
                if (secs > 0) {
                    if (secs > 1)
                        secsString = secs + " secs";
                    else
                        secsString = secs + " sec";
                }
                // With hours present, seconds are dropped: 3725 becomes "1 hr and 2 mins" and 3605
                // becomes just "1 hr". Without hours, 65 becomes "1 min and 5 secs".
                if (hoursString != null) { // hours present
                    secondsString = hoursString;

                    if (minsString != null) { // use hours and mins only
                        secondsString += " and " + minsString;
                    }
                } else if (minsString != null) { // no hours, mins present
                    secondsString = minsString;

                    if (secsString != null) { // use mins and secs
                        secondsString += " and " + secsString;
                    }
                } else if (secsString != null) { // no hours or mins
                    secondsString = secsString; // use just secs
                }
            }
        } catch (Exception e) {
            // Fall back to the raw value
            return seconds.toString();
        }

        return secondsString;
    }

    public interface StopTimesDialogListener {
        void onStopTimesNavigationSelected(int stopOffset, int routeOffset, int glnsOffset);

        void onStopTimesCanceled();
    }
}
