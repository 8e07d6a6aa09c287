/*
 * Runs each loader through a real activity's LoaderManager under Robolectric, against the local
 * forecasting server that the StandIn rule starts for every test and reaches through the https
 * proxy setting. The load helper idles the main looper until onLoadFinished fires. The tests then
 * check the parsed results against the server's fixed data set. They also check the loaders' error
 * flags for an inactive user, an unreachable server and a refused date key. The rule clears
 * ScheduleData's key state before each test, so no key carries over between tests.
 */
package dorlaren.android.ontime.neride.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorlaren.android.ontime.neride.StandIn;
import dorlaren.android.ontime.neride.remote.AESEncryptor;
import dorlaren.android.ontime.neride.shared.ClientLocation;
import dorlaren.android.ontime.neride.shared.FormattedStopSchedule;
import dorlaren.android.ontime.neride.shared.SimpleRoute;
import dorlaren.android.ontime.neride.shared.VehicleOnRoute;

/**
 * Each ScheduleData call through its loader, as an activity's LoaderManager runs it, against the
 * forecasting server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadersTest {

	/**
	 * The only user the server counts as active, so keys made for it are accepted.
	 */
	private static final String USER = StandIn.ACTIVE_USER;

	@Rule
	public StandIn standIn = new StandIn();

	private final Context context = RuntimeEnvironment.getApplication();

	/** Runs the loader in an activity and gives back what onLoadFinished received. */
	private static Object load(final ExceptionHandlingAsyncLoader loader) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// result[1] records that onLoadFinished ran at all, because the data in result[0] is null
		// when a load fails.
		final Object[] result = new Object[2];
		// A new activity per call gives each load its own LoaderManager, so id 1 never hands back
		// an earlier loader.
		activity.getLoaderManager().initLoader(1, null, new LoaderManager.LoaderCallbacks<Object>() {
			public Loader<Object> onCreateLoader(int id, Bundle args) {
				return loader;
			}

			public void onLoadFinished(Loader<Object> finished, Object data) {
				result[0] = data;
				result[1] = Boolean.TRUE;
			}

			public void onLoaderReset(Loader<Object> reset) {
			}
		});
		// onLoadFinished is delivered on the main looper, which only advances while await idles
		// it; await fails the test after 20 seconds.
		StandIn.await(() -> result[1] != null);
		return result[0];
	}

	@Test
	public void clientLocationsOfTheCompany() throws Exception {
		ClientLocation[] clients = (ClientLocation[]) load(new ClientLocationsAsyncLoader(context, 1L, USER));
		assertEquals(3, clients.length);
		assertEquals("Riverside College", clients[0].getClientName());
		assertEquals(Long.valueOf(7), clients[0].getClientID());
		assertEquals(Long.valueOf(3), clients[0].getCompanyLocationId());
		assertTrue(clients[0].isVisible());
		assertEquals("Depot Staff", clients[2].getClientName());
		// The client that is not visible still comes back, with the server's "N" read as false.
		assertFalse(clients[2].isVisible());
	}

	@Test
	public void validatesAKnownClientAndNotAnUnknownOne() throws Exception {
		ClientLocation client = (ClientLocation) load(new ClientLocationAsyncLoader(context, "Hillcrest Hospital", 3L, USER));
		assertEquals(Long.valueOf(8), client.getClientID());
		assertEquals("Hillcrest Hospital", client.getClientName());

		ClientLocationAsyncLoader unknown = new ClientLocationAsyncLoader(context, "Nowhere Academy", 3L, USER);
		// The server answers an unknown name with an empty body, which the test expects to give
		// null with no error set.
		assertNull(load(unknown));
		assertNull(unknown.getError());
	}

	@Test
	public void routesOfAValidatedClient() throws Exception {
		SimpleRoute[] routes = (SimpleRoute[]) load(new SimpleRoutesDataAsyncLoader(context, USER, 3L, 7L));
		assertEquals(2, routes.length);
		assertEquals("Red", routes[0].getRouteName());
		assertEquals(Integer.valueOf(12), routes[0].getRouteId());
		// Red has five stop entries, and the fifth is Main & 1st southbound, 16 minutes into a
		// run.
		assertEquals(5, routes[0].getGlns().length);
		SimpleRoute.Gln last = routes[0].getGlns()[4];
		assertEquals(Long.valueOf(101), last.getStopId());
		assertEquals("Main & 1st", last.getStopName());
		assertEquals("Southbound", last.getDirection());
		assertEquals(44.4583, last.getLatitude(), 1e-9);
		assertEquals(-93.1616, last.getLongitude(), 1e-9);
	}

	@Test
	public void vehiclesOfTheChosenRoutesOnly() throws Exception {
		// Only route 12 is asked for, so Blue's coach on the same company location is left out.
		VehicleOnRoute[] vehicles = (VehicleOnRoute[]) load(new VehiclePositionAsyncLoader(context, new int[] { 12 }, USER, 3L));
		assertEquals(2, vehicles.length);
		for (VehicleOnRoute vehicle : vehicles) {
			assertEquals(Integer.valueOf(12), vehicle.getRouteId());
			assertNotNull(vehicle.getNextStopName());
			assertNotNull(vehicle.getNextStopTime());
		}
		assertEquals("Coach 7", vehicles[0].getAssetName());
	}

	@Test
	public void noRouteChosenGivesNoVehiclesWithoutACall() throws Exception {
		// With nothing listening, any request would fail, so a null error shows the empty route
		// list led to no call.
		standIn.unreachable();
		VehiclePositionAsyncLoader loader = new VehiclePositionAsyncLoader(context, new int[0], USER, 3L);
		assertEquals(0, ((VehicleOnRoute[]) load(loader)).length);
		assertNull(loader.getError());
	}

	@Test
	public void stopScheduleForEachDirectionWithTheNextDeparture() throws Exception {
		FormattedStopSchedule[] schedules = (FormattedStopSchedule[]) load(
				new SingleStopInfoAsyncLoader(context, 12, 101L, "Southbound", 1, 0, 4, USER, 3L));
		// Red serves stop 101 twice, northbound at minute 0 and southbound at minute 16, giving
		// two schedules in the route's order.
		assertEquals(2, schedules.length);
		assertEquals("Northbound", schedules[0].getDirection());
		FormattedStopSchedule southbound = schedules[1];
		assertEquals("Southbound", southbound.getDirection());
		String[] times = southbound.getDepartureTimes().split("\n");
		// The first run starts at 6:00, and 6:00 + 16 minutes = 6:16 AM; the last starts at 22:00,
		// giving 10:16 PM.
		assertEquals("6:16 AM", times[0]);
		assertEquals("10:16 PM", times[times.length - 1]);

		// the first departure after now, or tomorrow's first
		DateTimeFormatter format = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
		LocalTime now = LocalTime.now();
		// Starts at the day's first time so that, when no time today is after now, tomorrow's
		// first is expected.
		String expected = times[0];
		for (String time : times) {
			if (LocalTime.parse(time, format).isAfter(now)) {
				expected = time;
				break;
			}
		}
		assertEquals(expected, southbound.getNextDepartureTime());
		assertTrue(southbound.getNextDepartureEpoch() > System.currentTimeMillis());
		// The next departure is at most tomorrow's first, so it lies less than one day (86400000
		// ms) ahead.
		assertTrue(southbound.getNextDepartureEpoch() - System.currentTimeMillis() < 86400000L);
	}

	@Test
	public void keysCrossTheNetworkOnlyInsideTls() throws Exception {
		load(new ClientLocationsAsyncLoader(context, 1L, USER));
		// The proxy logs each request line it reads unencrypted; every one must be a CONNECT, so
		// keys and queries only travel inside the tunnel.
		assertFalse(standIn.seenInTheClear().isEmpty());
		for (String request : standIn.seenInTheClear()) {
			assertEquals("CONNECT tds1.transit-host.example:443 HTTP/1.1", request);
		}
	}

	@Test
	public void aUserThatIsNotActiveIsRefused() throws Exception {
		ClientLocationsAsyncLoader loader = new ClientLocationsAsyncLoader(context, 1L, StandIn.INACTIVE_USER);
		assertNull(load(loader));
		// The server answers 403 to a key for an inactive user, which the loader must report as an
		// authorization error and not as fatal.
		assertTrue(loader.hasAuthorizationException());
		assertFalse(loader.hasFatalException());
	}

	@Test
	public void aServerThatCannotBeReachedIsNeitherFatalNorAnAuthorizationError() throws Exception {
		standIn.unreachable();
		ClientLocationsAsyncLoader loader = new ClientLocationsAsyncLoader(context, 1L, USER);
		assertNull(load(loader));
		assertNotNull(loader.getError());
		// A failed connection sets an error but neither flag.
		assertFalse(loader.hasFatalException());
		assertFalse(loader.hasAuthorizationException());
	}

	@Test
	public void aRefusedKeyOlderThan2000SecondsIsMadeAfreshOnce() throws Exception {
		// The first load fetches a date key, which the test then reads back.
		load(new ClientLocationsAsyncLoader(context, 1L, USER));
		String dateKey = StandIn.getDateKey();
		// a key the server refuses, handed out 2001 seconds ago
		StandIn.setKeyState(dateKey, new Date(System.currentTimeMillis() - 2001000L),
				AESEncryptor.getEncryptedKey(StandIn.INACTIVE_USER, dateKey));

		// 2001000 ms is 2001 seconds, just over 2000, and the inactive user's key gets a 403; the
		// load must still return three clients with no error under a new date key.
		ClientLocationsAsyncLoader loader = new ClientLocationsAsyncLoader(context, 1L, USER);
		assertEquals(3, ((ClientLocation[]) load(loader)).length);
		assertNull(loader.getError());
		assertFalse(dateKey.equals(StandIn.getDateKey()));
	}
}
