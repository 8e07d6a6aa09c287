/*
 * Runs the rider's flow as a chain of loaders and dialogs. onCreate starts the client list loader,
 * and each onLoadFinished branch stores its result in the activity's fields and opens the next
 * dialog. Each dialog's listener callback then restarts the next loader or opens the next dialog.
 * The fields clientLocations, client, routes, routeSelections and stops are shared state that
 * later steps index into, so a client must be loaded before its routes, and routes before vehicle
 * positions or stop lookups. Stop lookups carry three offsets (into stops, into routes and into
 * one route's glns) through the dialogs and back.
 */
package dorlaren.android.ontime.neride;

import android.app.DialogFragment;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dorlaren.android.ontime.neride.art.ColorPicker;
import dorlaren.android.ontime.neride.fragment.PublicClientListDialogFragment;
import dorlaren.android.ontime.neride.fragment.PublicClientListDialogFragment.PublicClientListListListener;
import dorlaren.android.ontime.neride.fragment.RouteForStopDialogFragment;
import dorlaren.android.ontime.neride.fragment.RouteForStopDialogFragment.RouteForStopListListener;
import dorlaren.android.ontime.neride.fragment.RouteListDialogFragment;
import dorlaren.android.ontime.neride.fragment.RouteListDialogFragment.RouteListListener;
import dorlaren.android.ontime.neride.fragment.RouteStopDirectionDialogFragment;
import dorlaren.android.ontime.neride.fragment.RouteStopDirectionDialogFragment.RouteStopDirectionListListener;
import dorlaren.android.ontime.neride.fragment.ServerConnectionFailureDialogFragment;
import dorlaren.android.ontime.neride.fragment.ServerConnectionFailureDialogFragment.ServerConnectionFailureButtonListener;
import dorlaren.android.ontime.neride.fragment.StopListDialogFragment;
import dorlaren.android.ontime.neride.fragment.StopListDialogFragment.StopListListener;
import dorlaren.android.ontime.neride.fragment.StopTimesDialogFragment;
import dorlaren.android.ontime.neride.fragment.StopTimesDialogFragment.StopTimesDialogListener;
import dorlaren.android.ontime.neride.fragment.VehicleInfoDialogFragment;
import dorlaren.android.ontime.neride.fragment.VehicleInfoDialogFragment.VehicleInfoDialogListener;
import dorlaren.android.ontime.neride.fragment.WalkingOrDrivingDirectionsListDialogFragment;
import dorlaren.android.ontime.neride.fragment.WalkingOrDrivingDirectionsListDialogFragment.WalkingOrDrivingDirectionsListener;
import dorlaren.android.ontime.neride.loaders.ClientLocationAsyncLoader;
import dorlaren.android.ontime.neride.loaders.ClientLocationsAsyncLoader;
import dorlaren.android.ontime.neride.loaders.ExceptionHandlingAsyncLoader;
import dorlaren.android.ontime.neride.loaders.SimpleRoutesDataAsyncLoader;
import dorlaren.android.ontime.neride.loaders.SingleStopInfoAsyncLoader;
import dorlaren.android.ontime.neride.loaders.VehiclePositionAsyncLoader;
import dorlaren.android.ontime.neride.shared.ClientLocation;
import dorlaren.android.ontime.neride.shared.FormattedStopSchedule;
import dorlaren.android.ontime.neride.shared.SimpleRoute;
import dorlaren.android.ontime.neride.shared.VehicleOnRoute;

/**
 * The app's start. Loads the company's clients, validates the one the rider picks, offers its
 * routes and lists the vehicles on the chosen ones. The options menu reopens the route list or
 * looks up the times of a stop.
 */
public class MainActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Object>,
		PublicClientListListListener, RouteListListener, StopListListener, RouteForStopListListener,
		RouteStopDirectionListListener, StopTimesDialogListener, WalkingOrDrivingDirectionsListener,
		VehicleInfoDialogListener, ServerConnectionFailureButtonListener {

	/**
	 * Loader ids: onLoadFinished switches on loader.getId(), so each must be distinct, and
	 * onCreateLoader builds the stop lookup for any id not listed in its other cases.
	 */
	private static final int CLIENT_LOCATIONS_LOADER = 72;
	private static final int CLIENT_LOCATION_LOADER = 73;
	private static final int SIMPLE_ROUTES_LOADER = 74;
	private static final int VEHICLE_POSITION_LOADER = 75;
	// ServerConnectionFailureDialogFragment hands back the stop lookup's keys for this id
	public static final int SINGLE_STOP_INFO_LOADER = 76;

	/**
	 * Item ids matched in onOptionsItemSelected.
	 */
	private static final int MENU_ROUTES = 1;
	private static final int MENU_STOP_TIMES = 2;

	// LOCAL VARIABLES
	private String tdsUser;
	/**
	 * Read from an integer resource in onCreate, then widened and boxed.
	 */
	private Long companyId;
	/**
	 * These start empty so that loops and lengths read before the first load finishes see zero
	 * items instead of null.
	 */
	private ClientLocation[] clientLocations = new ClientLocation[0];
	private ClientLocation client;
	private SimpleRoute[] routes = new SimpleRoute[0];
	/**
	 * Parallel to routes: entry i says whether routes[i] is chosen. A new routes load resets it to
	 * all false, and the route dialog's OK replaces it wholesale.
	 */
	private boolean[] routeSelections = new boolean[0];
	// Every stop of the client's routes once, in route order
	private List<SimpleRoute.Gln> stops = new ArrayList<SimpleRoute.Gln>();
	/**
	 * Rows of the activity's list; it stays empty until the vehicle position loader finishes.
	 */
	private ArrayAdapter<VehicleOnRoute> vehicleAdapter;

	/**
	 * Reads the user and company id the loaders need, installs the vehicle adapter and starts the
	 * first step of the flow.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tdsUser = getString(R.string.tds_user);
		companyId = (long) getResources().getInteger(R.integer.company_id);

		// Each two-line row shows the vehicle's asset name in text1 and its route's name in text2,
		// both coloured by the route's position among the loaded routes.
		vehicleAdapter = new ArrayAdapter<VehicleOnRoute>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				VehicleOnRoute vehicle = getItem(position);
				// The vehicle's route id is resolved to a position in routes, which gives both the
				// colour and the name. For example, the second of two routes gives
				// ColorPicker.getColor(1, 2).
				int routeIndex = routeIndex(vehicle.getRouteId());
				int color = ColorPicker.getColor(routeIndex, routes.length);
				TextView assetName = row.findViewById(android.R.id.text1);
				TextView routeName = row.findViewById(android.R.id.text2);
				assetName.setText(vehicle.getAssetName());
				assetName.setTextColor(color);
				routeName.setText(routes[routeIndex].getRouteName());
				routeName.setTextColor(color);
				return row;
			}
		};
		setListAdapter(vehicleAdapter);

		// initLoader reuses an existing loader with this id if the LoaderManager still holds one,
		// so a recreated activity does not start a second client list load.
		getLoaderManager().initLoader(CLIENT_LOCATIONS_LOADER, null, this);
	}

	/**
	 * Builds each loader from the activity's fields. The client lookup needs a clientName argument
	 * that names an entry of clientLocations, and every later loader needs client to be set.
	 */
	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		switch (id) {
		case CLIENT_LOCATIONS_LOADER:
			return new ClientLocationsAsyncLoader(this, companyId, tdsUser);
		case CLIENT_LOCATION_LOADER:
			// The name comes from onPublicClientSelected, or from the retry bundle that
			// showServerConnectionFailure filled in.
			String clientName = args.getString("clientName");
			return new ClientLocationAsyncLoader(this, clientName, clientLocation(clientName).getCompanyLocationId(), tdsUser);
		case SIMPLE_ROUTES_LOADER:
			return new SimpleRoutesDataAsyncLoader(this, tdsUser, client.getCompanyLocationId(), client.getClientID());
		case VEHICLE_POSITION_LOADER:
			return new VehiclePositionAsyncLoader(this, selectedRouteIds(), tdsUser, client.getCompanyLocationId());
		// The stop lookup reads the keys written by stopInfoArgs, and the three offsets ride along
		// so that its result can be matched back to routes and glns.
		default:
			return new SingleStopInfoAsyncLoader(this, args.getInt("routeId"), args.getLong("stopId"), args.getString("direction"),
					args.getInt("stopOffset"), args.getInt("routeOffset"), args.getInt("glnsOffset"), tdsUser, client.getCompanyLocationId());
		}
	}

	/**
	 * The cast requires every loader built in onCreateLoader to extend
	 * ExceptionHandlingAsyncLoader. Checks run in order: fatal or authorization failures end the
	 * app, other errors offer a retry, and only then is data used.
	 */
	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		ExceptionHandlingAsyncLoader result = (ExceptionHandlingAsyncLoader) loader;
		if (result.hasFatalException() || result.hasAuthorizationException()) {
			Toast.makeText(this, "Unable to use the schedule server", Toast.LENGTH_SHORT).show();
			Intent fin = new Intent(this, FinActivity.class);
			// Clearing the task leaves FinActivity as the only activity, so Back cannot return to
			// this one.
			fin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(fin);
			return;
		}
		// A recoverable error: data is ignored and the rider can restart the same loader from the
		// failure dialog.
		if (result.getError() != null) {
			showServerConnectionFailure(loader);
			return;
		}
		switch (loader.getId()) {
		case CLIENT_LOCATIONS_LOADER:
			// A null result is treated as no clients, so the dialog still opens, with an empty
			// list.
			clientLocations = data == null ? new ClientLocation[0] : (ClientLocation[]) data;
			showPublicClientList();
			break;
		case CLIENT_LOCATION_LOADER:
			// A null result here means the server does not know the client, and the rider chooses
			// again.
			if (data == null) {
				// the server does not know the client
				showPublicClientList();
			} else {
				client = (ClientLocation) data;
				// restartLoader rather than initLoader, so choosing another client discards the
				// previous client's routes loader and its cached result.
				getLoaderManager().restartLoader(SIMPLE_ROUTES_LOADER, null, this);
			}
			break;
		case SIMPLE_ROUTES_LOADER:
			// Selections are resized to the new routes and all cleared, keeping the two arrays
			// parallel.
			routes = data == null ? new SimpleRoute[0] : (SimpleRoute[]) data;
			routeSelections = new boolean[routes.length];
			// Collects each stop once, in the order first seen across routes and their glns. For
			// example, route A with glns [S1 north, S2, S1 south] and route B with [S3, S1] give
			// stops [S1, S2, S3]. The first Gln seen supplies the stop's name.
			stops.clear();
			for (SimpleRoute route : routes) {
				for (SimpleRoute.Gln gln : route.getGlns()) {
					if (stopOffset(gln.getStopId()) < 0) {
						stops.add(gln);
					}
				}
			}
			showRouteList();
			break;
		case VEHICLE_POSITION_LOADER:
			// Replaces the list rather than appending, so vehicles from routes no longer chosen
			// drop out.
			vehicleAdapter.clear();
			vehicleAdapter.addAll((VehicleOnRoute[]) data);
			break;
		case SINGLE_STOP_INFO_LOADER:
			// The loader, not the data, carries the offsets of the stop that was looked up.
			showStopTimes((SingleStopInfoAsyncLoader) loader, (FormattedStopSchedule[]) data);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
	}

	/**
	 * Every dialog opens through here, with its arguments set before the fragment is added.
	 */
	private void show(DialogFragment dialog, Bundle args) {
		dialog.setArguments(args);
		// Dialogs open from onLoadFinished too, where a plain commit is refused
		getFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
	}

	/**
	 * Only visible clients are offered, and the chosen name is later matched back with
	 * clientLocation.
	 */
	private void showPublicClientList() {
		List<String> names = new ArrayList<String>();
		for (ClientLocation clientLocation : clientLocations) {
			if (clientLocation.isVisible()) {
				names.add(clientLocation.getClientName());
			}
		}
		Bundle args = new Bundle();
		args.putStringArray("publicClientNames", names.toArray(new String[names.size()]));
		show(new PublicClientListDialogFragment(), args);
	}

	/**
	 * The current selections go in, so the dialog shows the routes already chosen and can hand
	 * back both the old and the new array.
	 */
	private void showRouteList() {
		Bundle args = new Bundle();
		args.putStringArray("routeNames", routeNames(allRouteOffsets()));
		args.putBooleanArray("routeSelections", routeSelections);
		show(new RouteListDialogFragment(), args);
	}

	/**
	 * The retry bundle holds the arguments that onCreateLoader needs to rebuild the failed loader:
	 * all stop lookup keys, or the client name. The other loaders read only fields. The "loader"
	 * key names the id to restart.
	 */
	private void showServerConnectionFailure(Loader<Object> loader) {
		Bundle args = new Bundle();
		if (loader instanceof SingleStopInfoAsyncLoader) {
			SingleStopInfoAsyncLoader stopInfo = (SingleStopInfoAsyncLoader) loader;
			args = stopInfoArgs(stopInfo.getStopOffset(), stopInfo.getRouteOffset(), stopInfo.getGlnsOffset());
		} else if (loader instanceof ClientLocationAsyncLoader) {
			args.putString("clientName", ((ClientLocationAsyncLoader) loader).getClientName());
		}
		args.putInt("loader", loader.getId());
		show(new ServerConnectionFailureDialogFragment(), args);
	}

	/**
	 * The route and the Gln come from the offsets the loader carried. Only the schedule whose
	 * direction equals the requested one is used; if several match, the last one wins, and if none
	 * match, the time keys are left out.
	 */
	private void showStopTimes(SingleStopInfoAsyncLoader loader, FormattedStopSchedule[] schedules) {
		SimpleRoute.Gln stop = routes[loader.getRouteOffset()].getGlns()[loader.getGlnsOffset()];
		Bundle args = new Bundle();
		args.putString("routeName", routes[loader.getRouteOffset()].getRouteName());
		args.putString("stopName", stop.getStopName());
		args.putString("direction", loader.getDirection());
		// A null result is treated as no schedules.
		for (FormattedStopSchedule schedule : schedules == null ? new FormattedStopSchedule[0] : schedules) {
			if (schedule.getDirection().equals(loader.getDirection())) {
				args.putString("departureTimes", schedule.getDepartureTimes());
				args.putString("nextDepartureTime", schedule.getNextDepartureTime());
				args.putLong("nextDepartureEpoch", schedule.getNextDepartureEpoch());
			}
		}
		// The directions button depends on whether any installed activity resolves the navigation
		// intent; the driving mode here only serves the query.
		args.putBoolean("googleNavigationInstalled", !getPackageManager().queryIntentActivities(navigationIntent(stop, "d"), 0).isEmpty());
		// Handed back by the dialog through onStopTimesNavigationSelected.
		args.putInt("stopOffset", loader.getStopOffset());
		args.putInt("routeOffset", loader.getRouteOffset());
		args.putInt("glnsOffset", loader.getGlnsOffset());
		show(new StopTimesDialogFragment(), args);
	}

	/**
	 * The keys of a stop lookup, as SingleStopInfoAsyncLoader and the connection failure dialog take
	 * them.
	 */
	private Bundle stopInfoArgs(int stopOffset, int routeOffset, int glnsOffset) {
		// The direction and stop id come from the Gln itself, so the lookup asks for exactly the
		// direction the rider picked.
		SimpleRoute.Gln gln = routes[routeOffset].getGlns()[glnsOffset];
		Bundle args = new Bundle();
		args.putInt("routeId", routes[routeOffset].getRouteId());
		args.putLong("stopId", gln.getStopId());
		args.putInt("stopOffset", stopOffset);
		args.putInt("routeOffset", routeOffset);
		args.putInt("glnsOffset", glnsOffset);
		args.putString("direction", gln.getDirection());
		return args;
	}

	/**
	 * Builds a "google.navigation" view URI from the stop's coordinates and a mode letter, for
	 * example "google.navigation:q=44.4583,-93.1616&mode=w".
	 */
	private Intent navigationIntent(SimpleRoute.Gln stop, String mode) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + stop.getLatitude() + "," + stop.getLongitude() + "&mode=" + mode));
	}

	/**
	 * Linear scan that returns the first client whose name is equal, or null.
	 */
	private ClientLocation clientLocation(String clientName) {
		for (ClientLocation clientLocation : clientLocations) {
			if (clientLocation.getClientName().equals(clientName)) {
				return clientLocation;
			}
		}
		return null;
	}

	/**
	 * Position of the first route with an equal id, or -1. The comparison uses Integer.equals, not
	 * ==.
	 */
	private int routeIndex(Integer routeId) {
		for (int i = 0; i < routes.length; i++) {
			if (routes[i].getRouteId().equals(routeId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Position in stops of the first Gln with an equal stop id, or -1. The -1 result is what lets
	 * the routes load add a stop only once.
	 */
	private int stopOffset(Long stopId) {
		for (int i = 0; i < stops.size(); i++) {
			if (stops.get(i).getStopId().equals(stopId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The ids are collected into a list and then copied to an int array, keeping the order of
	 * routes.
	 */
	private int[] selectedRouteIds() {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < routes.length; i++) {
			if (routeSelections[i]) {
				ids.add(routes[i].getRouteId());
			}
		}
		int[] selectedRoutes = new int[ids.size()];
		for (int i = 0; i < selectedRoutes.length; i++) {
			selectedRoutes[i] = ids.get(i);
		}
		return selectedRoutes;
	}

	/**
	 * The offsets 0 to routes.length - 1, so routeNames yields every route's name.
	 */
	private List<Integer> allRouteOffsets() {
		List<Integer> offsets = new ArrayList<Integer>();
		for (int i = 0; i < routes.length; i++) {
			offsets.add(i);
		}
		return offsets;
	}

	/**
	 * Names follow the order of the given offsets, so a position picked in a dialog indexes into
	 * that same offsets list.
	 */
	private String[] routeNames(List<Integer> routeOffsets) {
		String[] names = new String[routeOffsets.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = routes[routeOffsets.get(i)].getRouteName();
		}
		return names;
	}

	/** The offsets in the route's glns at which the stop is served, one per direction. */
	private List<Integer> glnsOffsets(int stopOffset, int routeOffset) {
		// Example: for a route with glns [S1 north, S2, S1 south] and stop S1, the result is [0,
		// 2].
		List<Integer> offsets = new ArrayList<Integer>();
		SimpleRoute.Gln[] glns = routes[routeOffset].getGlns();
		for (int i = 0; i < glns.length; i++) {
			if (glns[i].getStopId().equals(stops.get(stopOffset).getStopId())) {
				offsets.add(i);
			}
		}
		return offsets;
	}

	/** The offsets of the routes that serve the stop. */
	private List<Integer> routeOffsets(int stopOffset) {
		// Example: with the routes A and B above, stop S3 gives [1] and stop S1 gives [0, 1].
		List<Integer> offsets = new ArrayList<Integer>();
		for (int i = 0; i < routes.length; i++) {
			if (!glnsOffsets(stopOffset, i).isEmpty()) {
				offsets.add(i);
			}
		}
		return offsets;
	}

	/**
	 * Adds both items; returning true lets the menu show.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ROUTES, Menu.NONE, "Routes");
		menu.add(Menu.NONE, MENU_STOP_TIMES, Menu.NONE, "Stop Times");
		return true;
	}

	/**
	 * Handled items return true, and any other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ROUTES) {
			showRouteList();
		} else if (item.getItemId() == MENU_STOP_TIMES) {
			// Names are in stops order, so the position the stop list hands back is a stops
			// offset.
			String[] stopNames = new String[stops.size()];
			for (int i = 0; i < stopNames.length; i++) {
				stopNames[i] = stops.get(i).getStopName();
			}
			Bundle args = new Bundle();
			args.putStringArray("stopNames", stopNames);
			show(new StopListDialogFragment(), args);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * The position indexes the adapter, whose vehicle gives the route and the next stop shown in
	 * the info dialog.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		VehicleOnRoute vehicle = vehicleAdapter.getItem(position);
		Bundle args = new Bundle();
		args.putString("routeName", routes[routeIndex(vehicle.getRouteId())].getRouteName());
		args.putString("assetName", vehicle.getAssetName());
		args.putString("nextStopName", vehicle.getNextStopName());
		args.putString("nextStopTime", vehicle.getNextStopTime());
		show(new VehicleInfoDialogFragment(), args);
	}

	/**
	 * restartLoader, so choosing again after an unknown name looks the new name up rather than
	 * reusing the old result.
	 */
	@Override
	public void onPublicClientSelected(String clientName) {
		Bundle args = new Bundle();
		args.putString("clientName", clientName);
		getLoaderManager().restartLoader(CLIENT_LOCATION_LOADER, args, this);
	}

	/**
	 * Declining to choose a client closes the app.
	 */
	@Override
	public void onPublicClientListCanceled() {
		finish();
	}

	/**
	 * Positions are reloaded only when the selections changed; pressing OK with no change leaves
	 * the list as it is.
	 */
	@Override
	public void onRouteSelectionOKButtonPressed(boolean[] previousSelections, boolean[] selections) {
		if (!Arrays.equals(previousSelections, selections)) {
			routeSelections = selections;
			getLoaderManager().restartLoader(VEHICLE_POSITION_LOADER, null, this);
		}
	}

	/**
	 * The dialog lists only the routes that serve the stop. The index it hands back is a position
	 * in routeOffsets(position), not in routes.
	 */
	@Override
	public void onStopListStopSelected(int position) {
		Bundle args = new Bundle();
		args.putStringArray("routeNames", routeNames(routeOffsets(position)));
		args.putInt("selectedStopOffset", position);
		show(new RouteForStopDialogFragment(), args);
	}

	/**
	 * routeOffsets is recomputed in the same order as when the dialog was shown, so routeIndex
	 * maps back to the same route. The direction names come from that route's glns for this stop.
	 */
	@Override
	public void onRouteForStopListRouteSelected(int stopOffset, int routeIndex, String routeName) {
		int routeOffset = routeOffsets(stopOffset).get(routeIndex);
		List<Integer> glnsOffsets = glnsOffsets(stopOffset, routeOffset);
		String[] directionNames = new String[glnsOffsets.size()];
		for (int i = 0; i < directionNames.length; i++) {
			directionNames[i] = routes[routeOffset].getGlns()[glnsOffsets.get(i)].getDirection();
		}
		Bundle args = new Bundle();
		args.putStringArray("directionNames", directionNames);
		args.putInt("selectedStopOffset", stopOffset);
		args.putInt("selectedRouteOffset", routeOffset);
		args.putString("stopName", stops.get(stopOffset).getStopName());
		args.putString("routeName", routeName);
		show(new RouteStopDirectionDialogFragment(), args);
	}

	/**
	 * directionIndex is a position in the same glnsOffsets list whose directions were offered.
	 */
	@Override
	public void onRouteStopDirectionSelected(int stopOffset, int routeOffset, int directionIndex, String routeName, String stopName) {
		int glnsOffset = glnsOffsets(stopOffset, routeOffset).get(directionIndex);
		getLoaderManager().restartLoader(SINGLE_STOP_INFO_LOADER, stopInfoArgs(stopOffset, routeOffset, glnsOffset), this);
	}

	/**
	 * The offsets pass through the walking or driving dialog unchanged.
	 */
	@Override
	public void onStopTimesNavigationSelected(int stopOffset, int routeOffset, int glnsOffset) {
		Bundle args = new Bundle();
		args.putInt("stopOffset", stopOffset);
		args.putInt("routeOffset", routeOffset);
		args.putInt("glnsOffset", glnsOffset);
		show(new WalkingOrDrivingDirectionsListDialogFragment(), args);
	}

	/**
	 * Position 0 maps to mode "w"; any other position maps to "d".
	 */
	@Override
	public void onDirectionsListenerTypeSelected(int stopOffset, int routeOffset, int glnsOffset, int which) {
		// 0 is Walking, 1 is Driving
		startActivity(navigationIntent(routes[routeOffset].getGlns()[glnsOffset], which == 0 ? "w" : "d"));
	}

	/**
	 * The bundle doubles as the loader's arguments, so a stop lookup is rebuilt from the same keys
	 * it failed with.
	 */
	@Override
	public void onServerConnectionFailureTryAgainSelected(Bundle args) {
		getLoaderManager().restartLoader(args.getInt("loader"), args, this);
	}

	// The cancel callbacks leave the app as it is.

	@Override
	public void onRouteSelectionCanceled() {
	}

	@Override
	public void onStopListCanceled() {
	}

	@Override
	public void onRouteForStopListCanceled() {
	}

	@Override
	public void onRouteStopDirectionCanceled() {
	}

	@Override
	public void onStopTimesCanceled() {
	}

	@Override
	public void onDirectionsListenerSelectionCanceled() {
	}

	@Override
	public void onVehicleInfoCanceled() {
	}

	/**
	 * No loader is restarted, so the flow stays at the step that failed.
	 */
	@Override
	public void onServerConnectionFailureCancelSelected(int loader) {
	}
}
