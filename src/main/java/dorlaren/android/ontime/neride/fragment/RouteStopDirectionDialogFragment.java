/*
 * Asks which direction to use for a chosen route at a chosen stop. It lists "directionNames" and
 * titles the dialog with the route and stop names on two lines. Stop and route offsets and both
 * names are read from arguments, or from saved state when there are no arguments, and are passed
 * back unchanged with the tapped direction index. Only the direction index comes from the user;
 * every other callback value is echoed from the inputs.
 */
package dorlaren.android.ontime.neride.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class RouteStopDirectionDialogFragment extends DialogFragment {

    private String[] directionNames;
    private int selectedStopOffset;
    private int selectedRouteOffset;
    private String stopName;
    private String routeName;
    private RouteStopDirectionListListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the RouteStopDirectionListListener so we can send events to the host
            mListener = (RouteStopDirectionListListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement RouteStopDirectionListListener");
        }
    }

    /**
     * The dialog has no Cancel button, so back presses and outside taps are its only cancel path.
     */
    public void onCancel(DialogInterface dialog) {
        mListener.onRouteStopDirectionCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle extras = getArguments();

        if (extras != null) {
            directionNames = extras.getStringArray("directionNames");
            selectedStopOffset = extras.getInt("selectedStopOffset");
            selectedRouteOffset = extras.getInt("selectedRouteOffset");
            stopName = extras.getString("stopName");
            routeName = extras.getString("routeName");
        }
        else if (savedInstanceState != null) {
            directionNames = savedInstanceState.getStringArray("directionNames");
            selectedStopOffset = savedInstanceState.getInt("selectedStopOffset");
            selectedRouteOffset = savedInstanceState.getInt("selectedRouteOffset");
            stopName = savedInstanceState.getString("stopName");
            routeName = savedInstanceState.getString("routeName");
        }

        // Example: route "10" and stop "Main St" give "Route: 10" with "Stop: Main St" on a second
        // line. A missing name is concatenated as the text null.
        String title = "Route: " + routeName;
        title += "\nStop: " + stopName;

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setItems(directionNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface myDialog, int position) {
                        // The position indexes directionNames and is passed as directionIndex. The
                        // names go in route-then-stop order, matching the interface declaration.
                        mListener.onRouteStopDirectionSelected(selectedStopOffset, selectedRouteOffset, position, routeName, stopName);
                    }
                })
                .create();
    }

    /**
     * Mechanism for Dialog Fragment Rotation
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These keys must match the ones read in onCreateDialog; a mismatch silently restores zero
        // or null after recreation.
        savedInstanceState.putStringArray("directionNames", directionNames);
        savedInstanceState.putInt("selectedStopOffset", selectedStopOffset);
        savedInstanceState.putInt("selectedRouteOffset", selectedRouteOffset);
        savedInstanceState.putString("routeName", routeName);
        savedInstanceState.putString("stopName", stopName);
    }

    public interface RouteStopDirectionListListener {
        void onRouteStopDirectionSelected(int stopOffset, int routeOffset, int directionIndex, String routeName, String stopName);
        void onRouteStopDirectionCanceled();
    }
}
