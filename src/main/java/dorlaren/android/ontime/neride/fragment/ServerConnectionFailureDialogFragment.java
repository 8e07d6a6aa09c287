/*
 * Shows an error that cannot be dismissed after a failed server request, and lets the user either
 * abandon the request or retry it. The dialog is told which loader failed and what inputs that
 * loader needs, through arguments or saved state. On Try again it packs those inputs into a new
 * Bundle and hands it to the host, which can restart the request from it; Cancel reports only the
 * loader id. The kind of loader decides the retry contents. A stop lookup carries route, stop,
 * offsets and direction, while any other loader carries only the client name.
 */
package dorlaren.android.ontime.neride.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import dorlaren.android.ontime.neride.MainActivity;
import dorlaren.android.ontime.neride.R;

public class ServerConnectionFailureDialogFragment extends DialogFragment {

    /**
     * These zero and null defaults remain when the dialog is created with neither arguments nor
     * saved state, and they are then what Try again sends.
     */
    private int routeId = 0;
    private Long stopId = 0L;
    private int stopOffset = 0;
    private int routeOffset = 0;
    private int glnsOffset = 0;
    private String clientName = null;
    private String direction = null;
    /**
     * Identifies the request that failed. It is compared with MainActivity.SINGLE_STOP_INFO_LOADER
     * to choose the retry fields and is echoed in both callbacks.
     */
    private int loader = 0;
    private ServerConnectionFailureButtonListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ServerConnectionFailureButtonListener so we can send events to the host
            mListener = (ServerConnectionFailureButtonListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement ServerConnectionFailureButtonListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle extras = getArguments();

        if (extras != null) {
            routeId = extras.getInt("routeId");
            // getLong returns a primitive that is boxed into the Long field; a missing key yields
            // 0.
            stopId = extras.getLong("stopId");
            stopOffset = extras.getInt("stopOffset");
            routeOffset = extras.getInt("routeOffset");
            glnsOffset = extras.getInt("glnsOffset");
            loader = extras.getInt("loader");
            clientName = extras.getString("clientName");
            direction = extras.getString("direction");
        }
        else if (savedInstanceState != null) {
            routeId = savedInstanceState.getInt("routeId");
            stopId = savedInstanceState.getLong("stopId");
            stopOffset = savedInstanceState.getInt("stopOffset");
            routeOffset = savedInstanceState.getInt("routeOffset");
            glnsOffset = savedInstanceState.getInt("glnsOffset");
            loader = savedInstanceState.getInt("loader");
            clientName = savedInstanceState.getString("clientName");
            direction = savedInstanceState.getString("direction");
        }

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.server_connection_error_title))
                .setCancelable(false)
                .setMessage(getString(R.string.server_connection_error_message))
                .setPositiveButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mListener.onServerConnectionFailureCancelSelected(loader);
                            }
                        })
                .setNegativeButton(getString(R.string.try_again),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // A fresh Bundle is built on each tap, so the host gets its own
                                // object and the loader key is always present.
                                Bundle args = new Bundle();
                                args.putInt("loader", loader);
                                // The stop info loader retries a stop lookup; any other retries a client lookup
                                if (loader == MainActivity.SINGLE_STOP_INFO_LOADER) {
                                    args.putInt("routeId", routeId);
                                    args.putLong("stopId", stopId);
                                    args.putInt("stopOffset", stopOffset);
                                    args.putInt("routeOffset", routeOffset);
                                    args.putInt("glnsOffset", glnsOffset);
                                    args.putString("direction", direction);
                                }
                                else {
                                    args.putString("clientName", clientName);
                                }
                                mListener.onServerConnectionFailureTryAgainSelected(args);
                            }
                        })
                .create();
        // DialogFragment applies its own cancelable flag to the dialog it shows, so this call, and
        // not only the builder setting, stops back presses and outside taps from closing the
        // error. The two buttons are the only way out.
        setCancelable(false);

        return alertDialog;
    }

    /**
     * Mechanism for Dialog Fragment Rotation
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("routeId", routeId);
        savedInstanceState.putLong("stopId", stopId);
        savedInstanceState.putInt("stopOffset", stopOffset);
        savedInstanceState.putInt("routeOffset", routeOffset);
        savedInstanceState.putInt("glnsOffset", glnsOffset);
        savedInstanceState.putInt("loader", loader);
        savedInstanceState.putString("clientName", clientName);
        savedInstanceState.putString("direction", direction);
    }

    public interface ServerConnectionFailureButtonListener {
        void onServerConnectionFailureTryAgainSelected(Bundle args);
        void onServerConnectionFailureCancelSelected(int loader);
    }
}
