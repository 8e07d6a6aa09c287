/*
 * Lets the user pick one route for a stop from a list built from the "routeNames" argument. It
 * then reports the stop offset it was given, the tapped position and that route's name to the host
 * activity. The dialog never uses the stop offset itself; it carries it through arguments or saved
 * state so the host can tell which stop the choice belongs to.
 */
package dorlaren.android.ontime.neride.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class RouteForStopDialogFragment extends DialogFragment {

    private String[] routeNames;
    /**
     * Copied straight into the selection callback. It holds 0 when neither arguments nor saved
     * state supplied it, because getInt defaults to 0.
     */
    private int selectedStopOffset;
    private RouteForStopListListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the RouteForStopListListener so we can send events to the host
            mListener = (RouteForStopListListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement RouteForStopListListener");
        }
    }

    /**
     * The dialog has no Cancel button, so back presses and outside taps reaching here are the only
     * way it reports a cancellation.
     */
    public void onCancel(DialogInterface dialog) {
        mListener.onRouteForStopListCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle extras = getArguments();

        if (extras != null) {
            routeNames = extras.getStringArray("routeNames");
            selectedStopOffset = extras.getInt("selectedStopOffset");
        }
        else if (savedInstanceState != null) {
            routeNames = savedInstanceState.getStringArray("routeNames");
            selectedStopOffset = savedInstanceState.getInt("selectedStopOffset");
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle("Select a route")
                .setItems(routeNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface myDialog, int position) {
                        // The route index is the row position, which is also the index used to
                        // look up the name.
                        mListener.onRouteForStopListRouteSelected(selectedStopOffset, position, routeNames[position]);
                    }
                })
                .create();
    }

    /**
     * Mechanism for Dialog Fragment Rotation
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putStringArray("routeNames", routeNames);
        savedInstanceState.putInt("selectedStopOffset", selectedStopOffset);
    }

    public interface RouteForStopListListener {
        void onRouteForStopListRouteSelected(int stopOffset, int routeIndex, String routeName);
        void onRouteForStopListCanceled();
    }
}
