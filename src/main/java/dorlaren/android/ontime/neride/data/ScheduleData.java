/*
 * Fetches transit data from a forecasting server over HTTPS GET and turns the JSON replies into
 * route, vehicle, client-location and stop-schedule objects. Each public method builds its query
 * with Uri.Builder, hands the URL to internalExecute, then parses the body with Jackson or
 * org.json, rethrowing most parse failures as ServerConnectionException. When a user is given,
 * internalExecute appends an encrypted key derived from the server's time string. That key, and
 * the moment it was fetched, live in static fields shared by every call. On a 403 the key is
 * regenerated and the request retried once, but only if the key is old enough.
 */
package dorlaren.android.ontime.neride.data;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Date;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.ArrayType;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dorlaren.android.ontime.neride.remote.AESEncryptor;
import dorlaren.android.ontime.neride.remote.FatalException;
import dorlaren.android.ontime.neride.remote.HTTPForbiddenAccessException;
import dorlaren.android.ontime.neride.remote.ServerConnectionException;
import dorlaren.android.ontime.neride.shared.ClientLocation;
import dorlaren.android.ontime.neride.shared.FormattedStopSchedule;
import dorlaren.android.ontime.neride.shared.SimpleRoute;
import dorlaren.android.ontime.neride.shared.VehicleOnRoute;

public class ScheduleData {

    /**
     * Timeouts in milliseconds: reads may wait 60 seconds and connects 40 seconds, applied both to
     * the first request and to the retry.
     */
    protected static final int SERVER_READ_TIMEOUT = 60000;
    protected static final int SERVER_CONNECT_TIMEOUT = 40000;
    
    
    public final static String SERVER_BASE_URL = "https://tds1.transit-host.example/forecasting";
    
    
    /**
     * Each endpoint is the base URL plus a path; the public methods add query parameters to these,
     * while SERVER_TIME_URI is requested with no query at all.
     */
    public final static String ACTIVE_ROUTES_LINKS_URI = SERVER_BASE_URL + "/clientactiverouteswithlinks/json";
    public final static String SERVER_TIME_URI = SERVER_BASE_URL + "/gettime.do";
    public final static String VALIDATE_CLIENT_URI = SERVER_BASE_URL + "/validateclient.ws";
    public final static String VEHICLE_POSITION_URI = SERVER_BASE_URL + "/forecastingVehicleUpdateRequest/json";
    public final static String CLIENT_LOCATIONS_URI = SERVER_BASE_URL + "/companyclientlocations.ws";
    public final static String SINGLE_STOP_SCHEDULE_URI = SERVER_BASE_URL + "/forecastingStopScheduleUpdateRequest/json";

    /**
     * The server time string, when it was fetched, and the encrypted key built from it are all
     * static, so one key is reused by every method and request until a stale 403 clears dateKey.
     */
    private static String dateKey = null;
    private static Date dateKeyDate = null;
    private static String mobileKey = null;

    /**
     * Contacts the server only when dateKey is null; otherwise it returns the cached value. The
     * time request passes a null user, so internalExecute adds no key and never calls back into
     * this method. IO and crypto failures become FatalException.
     */
    private static String getDateKey(String tdsUser) throws FatalException, ServerConnectionException {
        if (dateKey == null)
        {
            // The timestamp is taken before the request, so the age check in internalExecute
            // measures from the start of this fetch.
            dateKeyDate = new Date();
            try {
                ScheduleData.dateKey = internalExecute(SERVER_TIME_URI, null);
                // mobileKey depends on both the user and the freshly fetched time string, so it is
                // rebuilt every time dateKey is refetched.
                ScheduleData.mobileKey = AESEncryptor.getEncryptedKey(tdsUser, ScheduleData.dateKey);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                throw new FatalException(ioe);
            } catch (GeneralSecurityException gse) {
                gse.printStackTrace();
                throw new FatalException(gse);
            } catch (HTTPForbiddenAccessException hfae) {
                hfae.printStackTrace();
                // this should hopefully not happen since we didn't pass in the code.
                throw new FatalException(hfae);
            }
        }

        return dateKey;
    }

    /**
     * Reads the whole body line by line; readLine drops line terminators, so lines are joined with
     * no separator, which leaves JSON intact. Closing the BufferedReader also closes the stream
     * beneath it.
     */
    private static String getConnectionResponseBodyAsString(HttpURLConnection conn) throws IllegalStateException, IOException {
        InputStream is = null;
        BufferedReader br = null;
        String inputLine = null;
        StringBuilder sb = new StringBuilder();
        try {
            // Read the response through a BufferedReader with a 4096 char buffer
            is = conn.getInputStream();
            InputStreamReader reader = new InputStreamReader(is);
            br = new BufferedReader(reader, 4096);
            
            while ((inputLine = br.readLine()) != null) {
                sb.append(inputLine);
            }
        } finally {
            if (br != null) {
                br.close();
            }
        }
        return sb.toString();
    }

    /**
     * Performs one GET and returns the body on a 200. With a non-null tdsUser the key is added as
     * "&key=", which relies on uri already carrying a query string, as every public caller's
     * Uri.Builder output does. A malformed URL is fatal, while other IO errors are treated as
     * connection problems.
     */
    private static String internalExecute(final String uri, String tdsUser) throws HTTPForbiddenAccessException, FatalException, ServerConnectionException {

        String urlString = uri;

        if (tdsUser != null)
        {
            // Keys are generated lazily, on the first keyed request.
            if (ScheduleData.mobileKey == null)
            {
                getDateKey(tdsUser);
            }

            urlString = urlString + "&key=" + ScheduleData.mobileKey;
        }

        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(SERVER_READ_TIMEOUT); // milliseconds
            conn.setConnectTimeout(SERVER_CONNECT_TIMEOUT); // milliseconds
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            int response = conn.getResponseCode();
            String jsonData = null;

            if (response == HttpURLConnection.HTTP_OK) {
                jsonData = getConnectionResponseBodyAsString(conn);
            }
            else if (response == HttpURLConnection.HTTP_FORBIDDEN)
            {
                // A 403 has three outcomes. Example: the key was fetched at time t. A 403 at t+10
                // minutes gives an age of 600000 ms, inside the 2000000 ms window, so the account
                // is treated as refused. A 403 at t+40 minutes gives 2400000 ms, so the key is
                // regenerated and the request sent once more.
                conn.disconnect();
                Date now = new Date();
                if (tdsUser == null)
                {
                    // already had to get the key in the first place.  The user isn't permitted
                    // to be here.
                    throw new ServerConnectionException(new RuntimeException("Bad Status code returned from server, code = " + response));
                }
                else if (now.getTime() - ScheduleData.dateKeyDate.getTime() <= 2000000)
                {
                    // the user had credentials and was using the service but
                    // we got an authentication exception from the job server.
                    // user's account is no longer active.

                    throw new HTTPForbiddenAccessException();
                }
                else
                {
                    // We got an error back but the its been more then 2000 seconds (33.3 minutes)
                    // since we got our last key.  
                    // The key is probably out of date.  Regenerate one
                    ScheduleData.dateKey = null;
                    // dateKey must be cleared before this call, because getDateKey only refetches
                    // when it is null. The call also resets dateKeyDate and rebuilds mobileKey.
                    getDateKey(tdsUser);

                    // Rebuild the uri string with an updated key.
                    urlString = uri + "&key=" + ScheduleData.mobileKey;

                    // Construct a new connection object
                    URL retryUrl = new URL(urlString);
                    HttpURLConnection retryConn = (HttpURLConnection) retryUrl.openConnection();
                    retryConn.setReadTimeout(SERVER_READ_TIMEOUT); // milliseconds
                    retryConn.setConnectTimeout(SERVER_CONNECT_TIMEOUT); // milliseconds
                    retryConn.setRequestMethod("GET");
                    retryConn.setDoInput(true);
                    // Starts the query
                    retryConn.connect();
                    response = retryConn.getResponseCode();



                    // Only one retry is made: a second 403 is reported as
                    // HTTPForbiddenAccessException rather than refreshing again.
                    if (response == HttpURLConnection.HTTP_OK)
                    {
                        jsonData = getConnectionResponseBodyAsString(retryConn);
                    }
                    else if (response == HttpURLConnection.HTTP_FORBIDDEN)
                    {
                        retryConn.disconnect();
                        throw new HTTPForbiddenAccessException();
                    }
                    else
                    {
                        // Unexpected status code even after retrying with a fresh key.
                        retryConn.disconnect();
                        throw new ServerConnectionException(new RuntimeException("Bad Status code returned from server, code = " + response));
                    }
                }
            }
            else
            {
                // Any other status, such as 404 or 500, closes the connection and is reported as a
                // connection failure.
                conn.disconnect();
                throw new ServerConnectionException("Bad Status code returned from server, code = " + response);
            }

            // Only reached after a 200, on the first try or the retry, so jsonData holds the body
            // read here.
            return jsonData;

        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Throw a new fatal exception here because if the url is bad there isn't anything
            // the app can do about it
            throw new FatalException(e);
        } catch (IOException e) {
            // Covers timeouts and network errors from connect, getResponseCode or reading,
            // including those during the retry.
            e.printStackTrace();
            throw new ServerConnectionException(e);
        }
    }

    /**
     * Gets an array of simple routes from the server.
     *
     * @return null if we get no routes back.
     * @throws org.json.JSONException
     * @throws dorlaren.android.ontime.neride.remote.HTTPForbiddenAccessException
     * @throws dorlaren.android.ontime.neride.remote.ServerConnectionException
     * @throws dorlaren.android.ontime.neride.remote.FatalException
     */
    public static SimpleRoute[] getSimpleRoutes(String tdsUser, Long companyLocationId, Long clientId) throws FatalException, ServerConnectionException, HTTPForbiddenAccessException, JSONException {
        // Stays null when the body is empty, so callers must handle null as well as a parsed
        // array.
        SimpleRoute[] simpleRoutes = null;

        Uri uri = Uri.parse(ACTIVE_ROUTES_LINKS_URI);
        Uri.Builder uriBuilder = uri.buildUpon();
        // Long.toString is called on companyLocationId and clientId, so null arguments throw
        // NullPointerException before any request is made.
        uriBuilder.appendQueryParameter("companyLocationID", companyLocationId.toString());
        uriBuilder.appendQueryParameter("clientID", clientId.toString());
        uriBuilder.appendQueryParameter("routePathType", "stopToStop");

        String stringJSON = internalExecute(uriBuilder.toString(), tdsUser);

        // package everything into a JSON array
        if ((stringJSON != null) && !stringJSON.equals("")) {
            // read the JSON string and parse it in to an array
            ObjectMapper mapper = new ObjectMapper();
            // Jackson maps the whole JSON array directly onto SimpleRoute[]. Mapping, parse and IO
            // errors are all rethrown as ServerConnectionException, so callers see one failure
            // type for a bad reply.
            ArrayType at = mapper.getTypeFactory().constructArrayType(SimpleRoute.class);
            try {
                simpleRoutes = mapper.readValue(stringJSON, at);
            } catch (JsonMappingException jme) {
                throw new ServerConnectionException(jme);
            } catch (JsonParseException jpe) {
                throw new ServerConnectionException(jpe);
            } catch (IOException ioe) {
                throw new ServerConnectionException(ioe);
            }
        }

        return simpleRoutes;
    }

    /**
	 * Validates a client against the server.
	 * 
	 * @param clientName
	 * @param companyLocationId
	 * @return the client location, or null if the server returned nothing
	 * @throws HTTPForbiddenAccessException 
     * @throws org.json.JSONException
     * @throws dorlaren.android.ontime.neride.remote.ServerConnectionException
     * @throws dorlaren.android.ontime.neride.remote.FatalException
	 */
	public static ClientLocation validateClient(String clientName, Long companyLocationId, String tdsUser) throws FatalException, ServerConnectionException, HTTPForbiddenAccessException, JSONException {
		ClientLocation clientLocation = null;
		
		Uri uri = Uri.parse(VALIDATE_CLIENT_URI);
		Uri.Builder uriBuilder = uri.buildUpon();
		uriBuilder.appendQueryParameter("companyLocationID", companyLocationId.toString());
		uriBuilder.appendQueryParameter("clientID", clientName);
		
		String clientLocationJson = internalExecute(uriBuilder.toString(), tdsUser);

		// An empty body yields null rather than a ClientLocation.
		if (clientLocationJson != null && !clientLocationJson.equals("")) {
            JSONObject clientJs = null;
            try {
                clientJs = new JSONObject(clientLocationJson);
            } catch (JSONException je) {
                throw new ServerConnectionException(je);
            }
            clientLocation = new ClientLocation();
            // These getters sit outside the try, so a missing or mistyped field raises
            // JSONException to the caller rather than ServerConnectionException.
            clientLocation.setClientID(clientJs.getLong("clientID"));
            clientLocation.setClientName(clientJs.getString("clientName"));
            clientLocation.setCompanyLocationId(clientJs.getLong("companyLocationId"));
            String visible = clientJs.getString("visible");
            // Only the exact string Y counts as visible; N, y or any other value gives false.
            clientLocation.setVisible(visible.equals("Y"));
		} 
		return clientLocation;
	}
	
	/**
	 * Gets an array of VehicleOnRoutes from the server
	 * 
	 * @return the vehicles, empty if the server returned nothing
	 * @throws HTTPForbiddenAccessException 
     * @throws org.json.JSONException
     * @throws dorlaren.android.ontime.neride.remote.ServerConnectionException
     * @throws dorlaren.android.ontime.neride.remote.FatalException
	 */
	public static VehicleOnRoute[] getVehicleRoutes(int[] selectedRoutes, String tdsUser, Long companyLocationId) throws HTTPForbiddenAccessException, FatalException, ServerConnectionException, JSONException {

		// Starts as an empty array rather than null, so an empty reply returns zero vehicles.
		VehicleOnRoute[] vehicles = new VehicleOnRoute[0];

		Uri uri = Uri.parse(VEHICLE_POSITION_URI);
		Uri.Builder uriBuilder = uri.buildUpon();
		uriBuilder.appendQueryParameter("companyLocationId", companyLocationId.toString());
		// Each selected route adds its own routeId parameter, so {3, 7} gives routeId=3&routeId=7;
		// an empty array sends only the location id.
		for (int i = 0; i < selectedRoutes.length; i++) {
			uriBuilder.appendQueryParameter( "routeId", Integer.toString(selectedRoutes[i]));
		}
		
		String stringJSON = internalExecute(uriBuilder.toString(), tdsUser);

		// package everything into a JSON array
		if (stringJSON != null && !stringJSON.equals("")) {

			// read the JSON string and parse it in to an array
			ObjectMapper mapper = new ObjectMapper();
			ArrayType at = mapper.getTypeFactory().constructArrayType(
					VehicleOnRoute.class);
            try {
                vehicles = mapper.readValue(stringJSON, at);
            } catch (JsonMappingException jme) {
                throw new ServerConnectionException(jme);
            } catch (JsonParseException jpe) {
                throw new ServerConnectionException(jpe);
            } catch (IOException ioe) {
                throw new ServerConnectionException(ioe);
            }
		}

		return vehicles;
	}
	
	/**
	 * Gets an array of ClientLocations from the server.
	 * 
	 * @return null if no ClientLocations are obtained
	 * @throws HTTPForbiddenAccessException 
     * @throws org.json.JSONException
     * @throws dorlaren.android.ontime.neride.remote.ServerConnectionException
     * @throws dorlaren.android.ontime.neride.remote.FatalException
	 */
	public static ClientLocation[] getClientLocations(Long companyId, String tdsUser) throws HTTPForbiddenAccessException, FatalException, ServerConnectionException, JSONException {
		ClientLocation[] clientLocations = null;
		
		Uri uri = Uri.parse(CLIENT_LOCATIONS_URI);
		Uri.Builder uriBuilder = uri.buildUpon();
		uriBuilder.appendQueryParameter("companyID", companyId.toString());
		
		String clientLocationJson = internalExecute(uriBuilder.toString(), tdsUser);

		// Only null is checked here. An empty body reaches the JSONArray constructor, which
		// rejects it, and that JSONException is rethrown as ServerConnectionException.
		if (clientLocationJson != null) {
            JSONArray clientJSArray = null;
            try {
                clientJSArray = new JSONArray(clientLocationJson);
                // The result is sized to the JSON array, so an empty JSON list yields a
                // zero-length array, not null. A missing field in any element aborts the whole
                // list.
                clientLocations = new ClientLocation[clientJSArray.length()];
                for (int i = 0; i < clientJSArray.length(); i++) {
                    JSONObject clientJs = clientJSArray.getJSONObject(i);
                    clientLocations[i] = new ClientLocation();
                    clientLocations[i].setClientID(clientJs.getLong("clientID"));
                    clientLocations[i].setClientName(clientJs.getString("clientName"));
                    clientLocations[i].setCompanyLocationId(clientJs.getLong("companyLocationId"));
                    String visible = clientJs.getString("visible");
                    clientLocations[i].setVisible(visible.equals("Y"));
                }
            } catch (JSONException je) {
                throw new ServerConnectionException(je);
            }
		}
		
		return clientLocations;
	}
	
	
	/**
	 * Fetches schedule entries for one stop on one route, sending the stored key when tdsUser is
	 * non-null.
	 */
	public static FormattedStopSchedule[] getFormattedStopInfoForSingleStop(Integer routeId, Long stopId,
            String tdsUser, Long companyLocationId) throws HTTPForbiddenAccessException, FatalException, ServerConnectionException, JSONException {
	    // Null when the reply body is empty; otherwise holds the Jackson-mapped schedules.
	    FormattedStopSchedule[] stopScheduleInfo = null;
	    
		
		Uri uri = Uri.parse(SINGLE_STOP_SCHEDULE_URI);
		Uri.Builder uriBuilder = uri.buildUpon();
		uriBuilder.appendQueryParameter("companyLocationID", companyLocationId.toString());
		// The location id is sent under both the companyLocationID and the companyLocationId
		// spelling.
		uriBuilder.appendQueryParameter("companyLocationId", companyLocationId.toString());
		uriBuilder.appendQueryParameter("routeId", routeId.toString());
		uriBuilder.appendQueryParameter("stopId", stopId.toString());
		
		String stringJSON = internalExecute(uriBuilder.toString(), tdsUser);

		// package everything into a JSON array
		if (stringJSON != null && !stringJSON.equals("")) {

			// read the JSON string and parse it in to an array
			ObjectMapper mapper = new ObjectMapper();
			ArrayType at = mapper.getTypeFactory().constructArrayType(FormattedStopSchedule.class);
            try {
                stopScheduleInfo = mapper.readValue(stringJSON, at);
            } catch (JsonMappingException jme) {
                throw new ServerConnectionException(jme);
            } catch (JsonParseException jpe) {
                throw new ServerConnectionException(jpe);
            } catch (IOException ioe) {
                throw new ServerConnectionException(ioe);
            }
		}

		return stopScheduleInfo;
	}
}
