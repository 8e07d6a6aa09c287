/*
 * Shows a single-choice list of public client names and reports the user's pick, or a
 * cancellation, to the host activity through PublicClientListListListener. The names come from the
 * fragment arguments under "publicClientNames". Saved state is read only when the fragment has no
 * arguments, and onSaveInstanceState writes the names back so the list survives recreation.
 * onAttach must bind the listener before any list or button tap can call it.
 */
package dorlaren.android.ontime.neride.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class PublicClientListDialogFragment extends DialogFragment {

    /**
     * Names shown in the list. A tapped row's position indexes this same array, so it must stay in
     * the order passed to setItems.
     */
    private String[] publicClientNames;
    private PublicClientListListListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the PublicClientListListListener so we can send events to the host
            mListener = (PublicClientListListListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement PublicClientListListListener");
        }
    }

    /**
     * Runs for back presses and taps outside the dialog. The Cancel button dismisses the dialog
     * rather than cancelling it, so each way out notifies the host only once.
     */
    public void onCancel(DialogInterface dialog) {
        mListener.onPublicClientListCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle extras = getArguments();

        if (extras != null) {
            publicClientNames = extras.getStringArray("publicClientNames");
        }
        else if (savedInstanceState != null) {
            publicClientNames = savedInstanceState.getStringArray("publicClientNames");
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle("Select a Public Client")
                .setItems(publicClientNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface myDialog, int position) {
                        // setItems closes the dialog after a tap, so exactly one name is reported
                        // per showing.
                        mListener.onPublicClientSelected(publicClientNames[position]);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mListener.onPublicClientListCanceled();
                    }
                })
                .create();
    }

    /**
     * Mechanism for Dialog Fragment Rotation
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putStringArray("publicClientNames", publicClientNames);
    }

    public interface PublicClientListListListener {
        void onPublicClientSelected(String clientName);
        void onPublicClientListCanceled();
    }
}
