package dorlaren.android.ontime.neride.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows a vehicle's name and route, plus next-stop details when known. The host activity must
 * implement VehicleInfoDialogListener or attaching throws.
 */
public class VehicleInfoDialogFragment extends DialogFragment {
	
	// LOCAL VARIABLES
	private VehicleInfoDialogListener mListener;
	private String routeName;
	private String assetName;
	private String nextStopTime;
	private String nextStopName;
	/* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface VehicleInfoDialogListener {
        public void onVehicleInfoCanceled();
    }
    
    // Override the Fragment.onAttach() method to instantiate the VehicleInfoDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the VehicleInfoDialogListener so we can send events to the host
            mListener = (VehicleInfoDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement VehicleInfoDialogListener");
        }
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        // Back press or an outside touch reports the same callback as the Cancel button, so the
        // host handles both paths one way.
        mListener.onVehicleInfoCanceled();
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = this.getArguments();
		// Arguments take priority, so saved state is read only when no arguments were set. A
		// missing key leaves its field null.
		if(bundle != null){
			this.routeName = bundle.getString("routeName");
			this.assetName = bundle.getString("assetName");
			this.nextStopTime = bundle.getString("nextStopTime");
			this.nextStopName = bundle.getString("nextStopName");
		} else if(savedInstanceState != null){ // we have previously called this and need to load previous state
			this.routeName = savedInstanceState.getString("routeName");
			this.assetName = savedInstanceState.getString("assetName");
			this.nextStopTime = savedInstanceState.getString("nextStopTime");
			this.nextStopName = savedInstanceState.getString("nextStopName");
		}
	    
		// Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle("Vehicle Info - Sample Coach Company");
	    // A null name or route shows as the text "null". For example, name "Bus 12" and route
	    // "Red" give "Name:\nBus 12\n\nRoute:\nRed".
	    String message = "Name:\n" + this.assetName + "\n\nRoute:\n" + this.routeName;
	    // Next-stop lines are added only when the value is non-null and non-empty.
	    if(this.nextStopName!= null && !this.nextStopName.equals("")){
	    	message += "\n\nNext Stop:\n" + this.nextStopName;
	    }
	    if(this.nextStopTime != null && !this.nextStopTime.equals("")){
	    	message += "\n\nNext Stop Time:\n" + this.nextStopTime;
	    }
	    builder.setMessage(message);
	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mListener.onVehicleInfoCanceled();
			}
		});
	    // Create the AlertDialog object and return it
	    return builder.create();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// These keys must match the ones read back in onCreateDialog.
		savedInstanceState.putString("routeName", this.routeName);
		savedInstanceState.putString("assetName", this.assetName);
		savedInstanceState.putString("nextStopTime", this.nextStopTime);
		savedInstanceState.putString("nextStopName", this.nextStopName);
	}

}
