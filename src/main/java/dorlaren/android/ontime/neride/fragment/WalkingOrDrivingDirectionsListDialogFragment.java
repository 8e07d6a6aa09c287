package dorlaren.android.ontime.neride.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks for walking or driving directions, then returns the three offsets unchanged with the chosen
 * index. The host activity must implement WalkingOrDrivingDirectionsListener.
 */
public class WalkingOrDrivingDirectionsListDialogFragment extends DialogFragment {
	
	// LOCAL VARIABLES
	private WalkingOrDrivingDirectionsListener mListener;
	/**
	 * The host receives the list index, so this order sets the meaning: 0 is Walking and 1 is
	 * Driving.
	 */
	private String[] directionTypes = { "Walking", "Driving" };
	private int stopOffset;
	private int routeOffset;
	private int glnsOffset;
	
	 /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface WalkingOrDrivingDirectionsListener {
        public void onDirectionsListenerTypeSelected(int stopOffset, int routeOffset, int glnsOffset, int which);
        public void onDirectionsListenerSelectionCanceled();
    }
    
    // Override the Fragment.onAttach() method to instantiate the WalkingOrDrivingDirectionsListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the WalkingOrDrivingDirectionsListener so we can send events to the host
            mListener = (WalkingOrDrivingDirectionsListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement WalkingOrDrivingDirectionsListener");
        }
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        // Picking an item does not come through here; only cancelling the dialog does.
        mListener.onDirectionsListenerSelectionCanceled();
    }
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        // Arguments take priority over saved state. A missing key reads as 0 through getInt.
        if(bundle != null){
        	this.stopOffset = bundle.getInt("stopOffset");
        	this.routeOffset = bundle.getInt("routeOffset");
        	this.glnsOffset = bundle.getInt("glnsOffset");
        } else if(savedInstanceState != null){ // we have previously called this and need to load previous state
        	this.stopOffset = savedInstanceState.getInt("stopOffset");
        	this.routeOffset = savedInstanceState.getInt("routeOffset");
        	this.glnsOffset = savedInstanceState.getInt("glnsOffset");
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Would you like walking or driving directions?").setItems(directionTypes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface myDialog, int which) {
                // The 'which' argument contains the index position of the selected item
            	mListener.onDirectionsListenerTypeSelected(stopOffset, routeOffset, glnsOffset, which);
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	// These keys must match the ones read back in onCreateDialog.
    	savedInstanceState.putInt("stopOffset", this.stopOffset);
    	savedInstanceState.putInt("routeOffset", this.routeOffset);
    	savedInstanceState.putInt("glnsOffset", this.glnsOffset);
    }
    
    
}
