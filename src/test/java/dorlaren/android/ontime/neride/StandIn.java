package dorlaren.android.ontime.neride;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

import dorlaren.android.ontime.neride.data.ScheduleData;
import stubs.ForecastingServer;

/**
 * Runs the forecasting server stand-in for one test, points ScheduleData's fixed addresses at it
 * through the JVM's proxy setting and trusts its certificate. ScheduleData keeps its key for the
 * whole JVM, so each test starts without one.
 */
public class StandIn extends ExternalResource {

	public static final String ACTIVE_USER = "northfield-rider";
	public static final String INACTIVE_USER = "northfield-kiosk";

	private ForecastingServer server;

	@Override
	protected void before() throws Throwable {
		server = ForecastingServer.start(0);
		HttpsURLConnection.setDefaultSSLSocketFactory(ForecastingServer.sslContext().getSocketFactory());
		reachable();
		setKeyState(null, null, null);
	}

	@Override
	protected void after() {
		server.stop();
	}

	public void reachable() {
		proxy(server.port());
	}

	/** The request line of each request sent to the proxy, as it read it in the clear. */
	public List<String> seenInTheClear() {
		return server.seenInTheClear();
	}

	/** Points the proxy setting at a port where nothing listens. */
	public void unreachable() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			proxy(socket.getLocalPort());
		}
	}

	private static void proxy(int port) {
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", Integer.toString(port));
	}

	/** Sets ScheduleData's dateKey, dateKeyDate and mobileKey. */
	public static void setKeyState(String dateKey, Date dateKeyDate, String mobileKey) throws Exception {
		Object[] values = { dateKey, dateKeyDate, mobileKey };
		String[] names = { "dateKey", "dateKeyDate", "mobileKey" };
		for (int i = 0; i < names.length; i++) {
			Field field = ScheduleData.class.getDeclaredField(names[i]);
			field.setAccessible(true);
			field.set(null, values[i]);
		}
	}

	public static String getDateKey() throws Exception {
		Field field = ScheduleData.class.getDeclaredField("dateKey");
		field.setAccessible(true);
		return (String) field.get(null);
	}

	/** Runs the main looper, while loads go on in the background, until done or 20 seconds pass. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
