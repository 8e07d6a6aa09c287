/*
 * Presents a checkbox list of routes and, on OK, gives the host both the selections it started
 * with and the user's edited copy, so the host can tell what changed. Names and initial checks
 * arrive as parallel "routeNames" and "routeSelections" arrays. Saved state replaces them only
 * when the fragment has no arguments. Cancel, back and outside taps all end in
 * onRouteSelectionCanceled with nothing applied.
 */
package dorlaren.android.ontime.neride.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class RouteListDialogFragment extends DialogFragment {

    private String[] routeNames;
    /**
     * Initial checked state, one entry per route name. It is assigned only from a Bundle, so it
     * keeps the state from before editing.
     */
    private boolean[] routeSelections;
    private RouteListListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the RouteListListener so we can send events to the host
            mListener = (RouteListListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement RouteListListener");
        }
    }

    public void onCancel(DialogInterface dialog) {
        mListener.onRouteSelectionCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle extras = getArguments();

        if (extras != null) {
            routeNames = extras.getStringArray("routeNames");
            routeSelections = extras.getBooleanArray("routeSelections");
        }
        else if (savedInstanceState != null) {
            routeNames = savedInstanceState.getStringArray("routeNames");
            routeSelections = savedInstanceState.getBooleanArray("routeSelections");
        }

        // Editing a copy keeps routeSelections as the before-state; otherwise toggles would
        // overwrite it and the OK callback could not report a difference. Example: starting from
        // {true, false}, ticking the second row leaves routeSelections at {true, false} and
        // selections at {true, true}.
        final boolean[] selections = routeSelections.clone();

        return new AlertDialog.Builder(getActivity())
                .setTitle("Select routes - Northfield Coaches")
                .setMultiChoiceItems(routeNames, selections, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int position, boolean isChecked) {
                        selections[position] = isChecked; // update our array with selection
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Both arrays go to the host: the original first, then the edited copy,
                        // matching the interface's parameter order.
                        mListener.onRouteSelectionOKButtonPressed(routeSelections, selections);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mListener.onRouteSelectionCanceled();
                    }
                })
                .create();
    }

    /**
     * Mechanism for Dialog Fragment Rotation
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the original checks, not the copy being edited, so a recreated dialog reopens
        // with the starting selections.
        savedInstanceState.putStringArray("routeNames", routeNames);
        savedInstanceState.putBooleanArray("routeSelections", routeSelections);
    }

    public interface RouteListListener {
        void onRouteSelectionOKButtonPressed(boolean[] previousSelections, boolean[] selections);
        void onRouteSelectionCanceled();
    }
}
