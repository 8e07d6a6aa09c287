/*
 * Offers a list of stop names and tells the host which row was tapped, or that the user backed
 * out. Only the row position is reported, so the host must resolve it against the same list it
 * supplied as "stopNames". The names come from arguments, or from saved state when none were set.
 */
package dorlaren.android.ontime.neride.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class StopListDialogFragment extends DialogFragment {

	private String[] stopNames;
	private StopListListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the StopListListener so we can send events to the host
			mListener = (StopListListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement StopListListener");
		}
	}

        /**
         * Covers back presses and outside taps. The Cancel button dismisses instead, so the host
         * is notified once per way out.
         */
        public void onCancel(DialogInterface dialog) {
                mListener.onStopListCanceled();
        }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Bundle extras = getArguments();

		if (extras != null) {
			stopNames = extras.getStringArray("stopNames");
		}
		else if (savedInstanceState != null) {
			stopNames = savedInstanceState.getStringArray("stopNames");
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle("Select a stop")
				.setItems(stopNames, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface myDialog, int position) {
						// Passes only the index, unlike the route and client dialogs, which also
						// pass the chosen name.
						mListener.onStopListStopSelected(position);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mListener.onStopListCanceled();
					}
				})
				.create();
	}

	/**
	 * Mechanism for Dialog Fragment Rotation
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Read back in onCreateDialog only when the fragment has no arguments.
		savedInstanceState.putStringArray("stopNames", stopNames);
	}

	public interface StopListListener {
		void onStopListStopSelected(int position);
		void onStopListCanceled();
	}
}
