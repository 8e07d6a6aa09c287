/*
 * Drives MainActivity under Robolectric through client choice, route choice, the vehicle list,
 * stop times, navigation, retry and an authorization failure, with server answers coming through
 * the StandIn rule. Results arrive from loaders, so the helpers wait for a dialog with a given
 * title and then pick items by their text, as a rider would. The helpers build on one another
 * (launch, client choice, route choice, stop choice), so a break early in the flow fails every
 * later test.
 */
package dorlaren.android.ontime.neride;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import dorlaren.android.ontime.neride.art.ColorPicker;
import dorlaren.android.ontime.neride.data.ScheduleData;
import dorlaren.android.ontime.neride.remote.HTTPForbiddenAccessException;

/**
 * The app's jobs, driven through MainActivity as Robolectric starts it from the manifest, against
 * the forecasting server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Title of the stop times dialog, awaited by three tests.
	 */
	private static final String STOP_TIMES = "Stop Times - Northfield Coaches";

	/**
	 * The retry test switches it between unreachable and reachable.
	 */
	@Rule
	public StandIn standIn = new StandIn();

	private MainActivity activity;

	/**
	 * Waits until the latest alert dialog is showing with this title. String.valueOf turns a
	 * missing title into "null", so the comparison never throws.
	 */
	private static AlertDialog awaitDialog(final String title) throws InterruptedException {
		StandIn.await(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The items are copied to Strings so that assertArrayEquals compares their text.
	 */
	private static String[] items(AlertDialog dialog) {
		CharSequence[] items = shadowOf(dialog).getItems();
		String[] names = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			names[i] = items[i].toString();
		}
		return names;
	}

	/**
	 * The item's index is found by its text.
	 */
	private static void clickItem(AlertDialog dialog, String item) {
		shadowOf(dialog).clickOnItem(Arrays.asList(items(dialog)).indexOf(item));
	}

	/**
	 * setup runs the activity through create, start and resume, so onCreate has started the client
	 * list loader.
	 */
	private AlertDialog launch() throws InterruptedException {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		return awaitDialog("Select a Public Client");
	}

	private AlertDialog chooseRiversideCollege() throws InterruptedException {
		clickItem(launch(), "Riverside College");
		return awaitDialog("Select routes - Northfield Coaches");
	}

	/** Chooses the route in the route list and waits for its vehicles in the activity's list. */
	private ListView listVehiclesOf(String route, final int vehicles) throws InterruptedException {
		AlertDialog routeList = chooseRiversideCollege();
		clickItem(routeList, route);
		routeList.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final ListView list = activity.getListView();
		// Waits until the vehicle loader has filled the adapter with the expected count.
		StandIn.await(() -> list.getAdapter().getCount() == vehicles);
		return list;
	}

	/** Builds the options menu as the window does and selects the item with that title. */
	private void clickMenu(String title) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				// Passing the options panel feature routes the call to onOptionsItemSelected, as
				// the window does.
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
			}
		}
	}

	/** Stop Times, then Main & 1st and Red: the directions are offered. */
	private AlertDialog chooseMainAndFirstOnRed() throws InterruptedException {
		chooseRiversideCollege();
		clickMenu("Stop Times");
		AlertDialog stops = awaitDialog("Select a stop");
		// The stops appear in the order MainActivity first sees them across the routes' glns.
		assertArrayEquals(new String[] { "Main & 1st", "Library", "College Hall", "Stadium", "Riverside Apartments" }, items(stops));
		clickItem(stops, "Main & 1st");
		AlertDialog routes = awaitDialog("Select a route");
		assertArrayEquals(new String[] { "Red", "Blue" }, items(routes));
		clickItem(routes, "Red");
		AlertDialog directions = awaitDialog("Route: Red\nStop: Main & 1st");
		assertArrayEquals(new String[] { "Northbound", "Southbound" }, items(directions));
		return directions;
	}

	@Test
	public void launchOffersTheVisibleClientsAndDecliningCloses() throws Exception {
		AlertDialog clients = launch();
		assertArrayEquals(new String[] { "Riverside College", "Hillcrest Hospital" }, items(clients));

		// The negative button declines, which finishes the activity.
		clients.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		StandIn.await(() -> activity.isFinishing());
	}

	@Test
	public void choosingAClientOpensItsRoutes() throws Exception {
		assertArrayEquals(new String[] { "Red", "Blue" }, items(chooseRiversideCollege()));
	}

	@Test
	public void chosenRoutesListTheirVehiclesInTheRouteColour() throws Exception {
		// The second of two routes, so the colour is getColor(1, 2).
		ListView list = listVehiclesOf("Blue", 1);
		View row = list.getAdapter().getView(0, null, list);
		TextView assetName = (TextView) row.findViewById(android.R.id.text1);
		TextView routeName = (TextView) row.findViewById(android.R.id.text2);
		assertEquals("Coach 3", assetName.getText().toString());
		assertEquals("Blue", routeName.getText().toString());
		assertEquals(ColorPicker.getColor(1, 2), assetName.getCurrentTextColor());
		assertEquals(ColorPicker.getColor(1, 2), routeName.getCurrentTextColor());

		// the menu reopens the route list with the current selections
		clickMenu("Routes");
		AlertDialog routeList = awaitDialog("Select routes - Northfield Coaches");
		// Reopening the list shows the selections kept in routeSelections.
		assertFalse(routeList.getListView().isItemChecked(0));
		assertTrue(routeList.getListView().isItemChecked(1));
	}

	@Test
	public void tappingAVehicleShowsItsInfo() throws Exception {
		// Tapping the second vehicle on the route.
		shadowOf(listVehiclesOf("Red", 2)).performItemClick(1);
		AlertDialog info = awaitDialog("Vehicle Info - Sample Coach Company");
		assertTrue(shadowOf(info).getMessage().toString().startsWith("Name:\nCoach 9\n\nRoute:\nRed"));
	}

	@Test
	public void stopTimesForTheChosenDirection() throws Exception {
		clickItem(chooseMainAndFirstOnRed(), "Southbound");
		AlertDialog stopTimes = awaitDialog(STOP_TIMES);
		String message = shadowOf(stopTimes).getMessage().toString();
		assertTrue(message, message.startsWith("Route: Red\nStop: Main & 1st (Southbound)\n\nNext departure at: "));
		assertTrue(message, message.contains("\n\nDeparture times:\n6:16 AM\n6:46 AM\n"));
		// no navigation app, no directions
		assertEquals(View.GONE, stopTimes.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
	}

	@Test
	public void directionsToTheStopStartTheNavigationApp() throws Exception {
		// Registers an activity for ACTION_VIEW on the google.navigation scheme, so that
		// showStopTimes finds a navigation app and shows the directions button.
		ComponentName navigation = new ComponentName("com.example.navigation", "com.example.navigation.Navigate");
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packageManager.addActivityIfNotPresent(navigation);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("google.navigation");
		packageManager.addIntentFilterForActivity(navigation, filter);

		clickItem(chooseMainAndFirstOnRed(), "Northbound");
		AlertDialog stopTimes = awaitDialog(STOP_TIMES);
		stopTimes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		clickItem(awaitDialog("Would you like walking or driving directions?"), "Walking");

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// "Walking" is the first item, which gives mode "w".
		assertEquals("google.navigation:q=44.4583,-93.1616&mode=w", started.getDataString());
	}

	@Test
	public void aStopLookupThatCannotReachTheServerCanBeTriedAgain() throws Exception {
		AlertDialog directions = chooseMainAndFirstOnRed();
		// The server is cut off after the directions are offered, so only the stop lookup fails.
		standIn.unreachable();
		clickItem(directions, "Southbound");
		AlertDialog failure = awaitDialog(activity.getString(R.string.server_connection_error_title));

		standIn.reachable();
		// On the failure dialog, the negative button is the one that tries again.
		failure.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		String message = shadowOf(awaitDialog(STOP_TIMES)).getMessage().toString();
		assertTrue(message, message.startsWith("Route: Red\nStop: Main & 1st (Southbound)"));
	}

	@Test
	public void anAuthorizationErrorClosesTheApp() throws Exception {
		// the key that ScheduleData keeps is now one of a user that is not active
		try {
			ScheduleData.getClientLocations(1L, StandIn.INACTIVE_USER);
		} catch (HTTPForbiddenAccessException expected) {
		}
		// This launch meets the authorization failure on its first load.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		StandIn.await(() -> ShadowToast.getTextOfLatestToast() != null);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FinActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
		// FinActivity finishes itself once started.
		assertTrue(Robolectric.buildActivity(FinActivity.class, started).setup().get().isFinishing());
	}
}
