/*
 * STAND-IN for the coach company's forecasting server, which cannot be had here. JDK only.
 *
 * It answers the six addresses that ScheduleData calls, from a small data set of its own (one
 * company with three client locations, one of them not visible; three routes with stops and a
 * timetable; a vehicle or two per route; two users, one active), working every answer out from
 * the query, the data and the current time. It hands out date keys at gettime.do and answers 403
 * to any other call whose key does not decrypt, under a date key it handed out, to an active user.
 *
 * It serves HTTPS under a certificate for tds1.transit-host.example that it makes with the JDK's
 * keytool when it starts, and on PORT it is the proxy that the app reaches it through: that proxy
 * tunnels CONNECT requests to it and refuses anything else, which would cross it in the clear.
 *
 * Start it with    java stubs/ForecastingServer.java PORT
 * and give the app's JVM -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT and, as its trust
 * store, the key store that it prints (-Djavax.net.ssl.trustStore=FILE
 * -Djavax.net.ssl.trustStorePassword=stand-in).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ForecastingServer {

	static class Stop {
		final long id;
		final String name;
		final double latitude;
		final double longitude;

		Stop(long id, String name, double latitude, double longitude) {
			this.id = id;
			this.name = name;
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}

	/** A stop of a route in one direction, reached this many minutes after a run starts. */
	static class Gln {
		final Stop stop;
		final String direction;
		final int minutes;

		Gln(Stop stop, String direction, int minutes) {
			this.stop = stop;
			this.direction = direction;
			this.minutes = minutes;
		}
	}

	static class Route {
		final int id;
		final String name;
		final long clientId;
		/** Runs start at firstRun, every headway minutes, up to lastRun (minutes after midnight). */
		final int firstRun;
		final int lastRun;
		final int headway;
		/** Vehicle v drives runs v, v + n, v + 2n, ... of the day. */
		final String[] vehicles;
		final Gln[] glns;

		Route(int id, String name, long clientId, int firstRun, int lastRun, int headway, String[] vehicles, Gln... glns) {
			this.id = id;
			this.name = name;
			this.clientId = clientId;
			this.firstRun = firstRun;
			this.lastRun = lastRun;
			this.headway = headway;
			this.vehicles = vehicles;
			this.glns = glns;
		}

		int runs() {
			return (lastRun - firstRun) / headway + 1;
		}

		int minutesAt(int run, Gln gln) {
			return firstRun + run * headway + gln.minutes;
		}
	}

	static class Client {
		final long id;
		final String name;
		final long companyId;
		final long companyLocationId;
		final boolean visible;

		Client(long id, String name, long companyId, long companyLocationId, boolean visible) {
			this.id = id;
			this.name = name;
			this.companyId = companyId;
			this.companyLocationId = companyLocationId;
			this.visible = visible;
		}
	}

	// THE DATA SET
	static final List<String> ACTIVE_USERS = Arrays.asList("northfield-rider");
	// "northfield-kiosk" is a user whose account is no longer active

	static final Client[] CLIENTS = {
			new Client(7, "Riverside College", 1, 3, true),
			new Client(8, "Hillcrest Hospital", 1, 3, true),
			new Client(9, "Depot Staff", 1, 3, false) };

	static final Stop MAIN = new Stop(101, "Main & 1st", 44.4583, -93.1616);
	static final Stop LIBRARY = new Stop(102, "Library", 44.4620, -93.1560);
	static final Stop COLLEGE_HALL = new Stop(103, "College Hall", 44.4655, -93.1520);
	static final Stop STADIUM = new Stop(104, "Stadium", 44.4510, -93.1700);
	static final Stop APARTMENTS = new Stop(105, "Riverside Apartments", 44.4470, -93.1790);
	static final Stop HOSPITAL = new Stop(106, "Hospital Entrance", 44.4410, -93.1500);

	static final Route[] ROUTES = {
			new Route(12, "Red", 7, 6 * 60, 22 * 60, 30, new String[] { "Coach 7", "Coach 9" },
					new Gln(MAIN, "Northbound", 0), new Gln(LIBRARY, "Northbound", 4), new Gln(COLLEGE_HALL, "ANY", 8),
					new Gln(LIBRARY, "Southbound", 12), new Gln(MAIN, "Southbound", 16)),
			new Route(13, "Blue", 7, 7 * 60, 19 * 60, 45, new String[] { "Coach 3" },
					new Gln(MAIN, "ANY", 0), new Gln(STADIUM, "ANY", 6), new Gln(APARTMENTS, "ANY", 11)),
			new Route(14, "Green", 8, 6 * 60 + 30, 21 * 60 + 30, 60, new String[] { "Coach 5" },
					new Gln(HOSPITAL, "ANY", 0), new Gln(MAIN, "ANY", 9)) };

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.US);

	private static final String HOST = "tds1.transit-host.example";
	private static final char[] PASSWORD = "stand-in".toCharArray();
	/** The key store with the server's key and certificate, and a context that serves and trusts it. */
	private static Path keyStore;
	private static SSLContext ssl;

	/** The date keys handed out so far. */
	private final Set<String> dateKeys = ConcurrentHashMap.newKeySet();
	/** The request line of each request sent to the proxy, as it reads it in the clear. */
	private final List<String> seenInTheClear = new CopyOnWriteArrayList<>();
	private HttpsServer server;
	private ServerSocket proxy;

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		ForecastingServer forecasting = start(Integer.parseInt(args[0]));
		System.out.println("Forecasting server stand-in: proxy on port " + forecasting.port() + ", key store " + keyStore);
	}

	/** Starts the stand-in on the loopback address with its proxy on this port; port 0 takes a free one. */
	public static ForecastingServer start(int port) throws IOException, GeneralSecurityException {
		final ForecastingServer forecasting = new ForecastingServer();
		forecasting.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		forecasting.server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		forecasting.server.createContext("/forecasting/", exchange -> forecasting.handle(exchange));
		forecasting.server.start();
		forecasting.proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			try {
				while (true) {
					Socket client = forecasting.proxy.accept();
					daemon(() -> forecasting.tunnel(client));
				}
			} catch (IOException e) {
				// stopped
			}
		});
		return forecasting;
	}

	/** A context with the server's key that trusts its certificate, made with keytool once. */
	public static synchronized SSLContext sslContext() throws IOException, GeneralSecurityException {
		if (ssl == null) {
			keyStore = Files.createTempDirectory("forecasting").resolve("stand-in.p12");
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
					"-alias", "stand-in", "-keyalg", "EC", "-validity", "2", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST)
					.inheritIO().start();
			try {
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool failed");
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(keyStore)) {
				store.load(in, PASSWORD);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, PASSWORD);
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(store);
			ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		}
		return ssl;
	}

	public int port() {
		return proxy.getLocalPort();
	}

	public List<String> seenInTheClear() {
		return seenInTheClear;
	}

	public void stop() {
		server.stop(0);
		try {
			proxy.close();
		} catch (IOException e) {
			// closed already
		}
	}

	private static void daemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	/** Reads a proxy request; a CONNECT is answered and tunnelled to the HTTPS server, anything else refused. */
	private void tunnel(Socket client) {
		try {
			InputStream in = client.getInputStream();
			String request = line(in);
			seenInTheClear.add(request);
			while (!line(in).isEmpty()) {
				// the request's headers
			}
			if (!request.startsWith("CONNECT ")) {
				client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
						.getBytes(StandardCharsets.US_ASCII));
				client.close();
				return;
			}
			Socket https = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			daemon(() -> pipe(https, client));
			pipe(client, https);
		} catch (IOException e) {
			// the client went away
		}
	}

	/** Copies from one socket to the other until either side closes, then closes both. */
	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// closed
		}
		try {
			from.close();
			to.close();
		} catch (IOException e) {
			// closed already
		}
	}

	private static String line(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/forecasting".length());
		Query query = new Query(exchange.getRequestURI().getRawQuery());
		int status = 200;
		String body;
		try {
			if (path.equals("/gettime.do")) {
				body = Long.toString(System.currentTimeMillis());
				dateKeys.add(body);
			} else if (!accepts(query.first("key"))) {
				status = 403;
				body = "";
			} else if (path.equals("/companyclientlocations.ws")) {
				body = clientLocations(Long.parseLong(query.first("companyID")));
			} else if (path.equals("/validateclient.ws")) {
				body = validateClient(Long.parseLong(query.first("companyLocationID")), query.first("clientID"));
			} else if (path.equals("/clientactiverouteswithlinks/json")) {
				body = routes(Long.parseLong(query.first("companyLocationID")), Long.parseLong(query.first("clientID")));
			} else if (path.equals("/forecastingVehicleUpdateRequest/json")) {
				body = vehicles(Long.parseLong(query.first("companyLocationId")), query.all("routeId"));
			} else if (path.equals("/forecastingStopScheduleUpdateRequest/json")) {
				body = stopSchedule(Long.parseLong(query.first("companyLocationId")), Integer.parseInt(query.first("routeId")),
						Long.parseLong(query.first("stopId")));
			} else {
				status = 404;
				body = "";
			}
		} catch (RuntimeException e) {
			// a missing or malformed parameter
			status = 400;
			body = "";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * The key is a random IV and the AES/CBC encryption of the user, under the first 16 bytes of
	 * the SHA-256 digest of a date key, in URL safe Base64.
	 */
	private boolean accepts(String key) {
		if (key == null) {
			return false;
		}
		for (String dateKey : dateKeys) {
			try {
				byte[] bytes = Base64.getUrlDecoder().decode(key);
				byte[] digest = MessageDigest.getInstance("SHA-256").digest(dateKey.getBytes(StandardCharsets.UTF_8));
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"),
						new IvParameterSpec(bytes, 0, 16));
				String user = new String(cipher.doFinal(bytes, 16, bytes.length - 16), StandardCharsets.UTF_8);
				if (ACTIVE_USERS.contains(user)) {
					return true;
				}
			} catch (Exception e) {
				// not made under this date key
			}
		}
		return false;
	}

	private static String clientLocations(long companyId) {
		List<String> clients = new ArrayList<>();
		for (Client client : CLIENTS) {
			if (client.companyId == companyId) {
				clients.add(json(client));
			}
		}
		return "[" + String.join(",", clients) + "]";
	}

	/** An unknown client gives an empty body. */
	private static String validateClient(long companyLocationId, String clientName) {
		for (Client client : CLIENTS) {
			if (client.companyLocationId == companyLocationId && client.name.equals(clientName)) {
				return json(client);
			}
		}
		return "";
	}

	private static String routes(long companyLocationId, long clientId) {
		List<String> routes = new ArrayList<>();
		for (Route route : ROUTES) {
			if (route.clientId == clientId && client(route).companyLocationId == companyLocationId) {
				List<String> glns = new ArrayList<>();
				for (Gln gln : route.glns) {
					glns.add("{\"stopId\":" + gln.stop.id + ",\"stopName\":" + quote(gln.stop.name) + ",\"direction\":"
							+ quote(gln.direction) + ",\"latitude\":" + gln.stop.latitude + ",\"longitude\":" + gln.stop.longitude + "}");
				}
				routes.add("{\"routeId\":" + route.id + ",\"routeName\":" + quote(route.name) + ",\"glns\":[" + String.join(",", glns) + "]}");
			}
		}
		return "[" + String.join(",", routes) + "]";
	}

	/**
	 * Each vehicle's next stop is the first stop of its current or next run that it has not left
	 * yet; a vehicle whose runs are over for the day has none.
	 */
	private static String vehicles(long companyLocationId, List<String> routeIds) {
		ZonedDateTime now = ZonedDateTime.now();
		int nowMinutes = now.toLocalTime().toSecondOfDay() / 60;
		List<String> vehicles = new ArrayList<>();
		for (Route route : ROUTES) {
			if (!routeIds.contains(Integer.toString(route.id)) || client(route).companyLocationId != companyLocationId) {
				continue;
			}
			for (int v = 0; v < route.vehicles.length; v++) {
				String nextStopName = "";
				String nextStopTime = "";
				for (int run = v; run < route.runs() && nextStopName.isEmpty(); run += route.vehicles.length) {
					for (Gln gln : route.glns) {
						if (route.minutesAt(run, gln) >= nowMinutes) {
							nextStopName = gln.stop.name;
							nextStopTime = TIME.format(at(now.toLocalDate(), route.minutesAt(run, gln)));
							break;
						}
					}
				}
				vehicles.add("{\"assetName\":" + quote(route.vehicles[v]) + ",\"routeId\":" + route.id + ",\"nextStopName\":"
						+ quote(nextStopName) + ",\"nextStopTime\":" + quote(nextStopTime) + "}");
			}
		}
		return "[" + String.join(",", vehicles) + "]";
	}

	/**
	 * One schedule per direction in which the route serves the stop: the day's departures, and the
	 * first one after now, tomorrow's first when the day's are over.
	 */
	private static String stopSchedule(long companyLocationId, int routeId, long stopId) {
		ZonedDateTime now = ZonedDateTime.now();
		List<String> schedules = new ArrayList<>();
		for (Route route : ROUTES) {
			if (route.id != routeId || client(route).companyLocationId != companyLocationId) {
				continue;
			}
			for (Gln gln : route.glns) {
				if (gln.stop.id != stopId) {
					continue;
				}
				List<String> times = new ArrayList<>();
				ZonedDateTime next = null;
				for (int run = 0; run < route.runs(); run++) {
					ZonedDateTime departure = at(now.toLocalDate(), route.minutesAt(run, gln));
					times.add(TIME.format(departure));
					if (next == null && departure.isAfter(now)) {
						next = departure;
					}
				}
				if (next == null) {
					next = at(now.toLocalDate().plusDays(1), route.minutesAt(0, gln));
				}
				schedules.add("{\"direction\":" + quote(gln.direction) + ",\"departureTimes\":" + quote(String.join("\n", times))
						+ ",\"nextDepartureTime\":" + quote(TIME.format(next)) + ",\"nextDepartureEpoch\":"
						+ next.toInstant().toEpochMilli() + "}");
			}
		}
		return "[" + String.join(",", schedules) + "]";
	}

	private static ZonedDateTime at(LocalDate day, int minutes) {
		return day.atStartOfDay(ZoneId.systemDefault()).plusMinutes(minutes);
	}

	private static Client client(Route route) {
		for (Client client : CLIENTS) {
			if (client.id == route.clientId) {
				return client;
			}
		}
		throw new IllegalStateException("route " + route.id + " has no client");
	}

	private static String json(Client client) {
		return "{\"clientID\":" + client.id + ",\"clientName\":" + quote(client.name) + ",\"companyLocationId\":"
				+ client.companyLocationId + ",\"visible\":\"" + (client.visible ? "Y" : "N") + "\"}";
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	/** The query's parameters, decoded, in order. */
	static class Query {
		private final List<String[]> parameters = new ArrayList<>();

		Query(String rawQuery) {
			if (rawQuery != null) {
				for (String parameter : rawQuery.split("&")) {
					String[] pair = parameter.split("=", 2);
					parameters.add(new String[] { URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
							pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "" });
				}
			}
		}

		String first(String name) {
			List<String> values = all(name);
			return values.isEmpty() ? null : values.get(0);
		}

		List<String> all(String name) {
			List<String> values = new ArrayList<>();
			for (String[] pair : parameters) {
				if (pair[0].equals(name)) {
					values.add(pair[1]);
				}
			}
			return values;
		}
	}
}
