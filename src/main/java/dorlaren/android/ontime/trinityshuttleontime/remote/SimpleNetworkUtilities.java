/*
 * Fetches JSON text from the transit server over HTTP GET. Each public method names a path and its
 * query pairs and hands them to get. get builds the URL on the base read at call time, checks the
 * status and reads the whole body as UTF-8. Failures come back as three checked kinds, so a caller
 * can tell a refusal (403) from a failure worth retrying and from one that is not. getDate sends
 * no user or date key, and it turns a 403 into FatalException.
 */
package dorlaren.android.ontime.trinityshuttleontime.remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Client of the transit server. Each call returns the server's JSON text. The server's base URL is
 * the system property "transit.server", read at every call.
 */
public class SimpleNetworkUtilities {

	/**
	 * ErrorsTest and Launch set this property to aim the client at another server; because
	 * getServerUrl reads it on every call, a change takes effect with the next request.
	 */
	public static final String SERVER_PROPERTY = "transit.server";
	private static final String DEFAULT_SERVER = "http://localhost:8080/";

	public static String getServerUrl() {
		return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
	}

	public static String getDate() throws FatalException, ServerConnectionException {
		try {
			return get("date");
		} catch (HTTPForbiddenAccessException e) {
			throw new FatalException(e);
		}
	}

	public static String getClientLocations(String dateKey, String user, Long companyLocationId)
			throws FatalException, ServerConnectionException, HTTPForbiddenAccessException {
		// Arguments alternate name then value; a null companyLocationId is sent as the text
		// "null", since get uses String.valueOf.
		return get("clientLocations", "dateKey", dateKey, "user", user, "companyLocationId",
				companyLocationId);
	}

	public static String getSimpleRoutes(String dateKey, String user, Long companyLocationId,
			Long clientId) throws FatalException, ServerConnectionException,
			HTTPForbiddenAccessException {
		return get("routes", "dateKey", dateKey, "user", user, "companyLocationId",
				companyLocationId, "clientId", clientId);
	}

	public static String getStops(String dateKey, String user, Long companyLocationId,
			Integer routeId) throws FatalException, ServerConnectionException,
			HTTPForbiddenAccessException {
		return get("stops", "dateKey", dateKey, "user", user, "companyLocationId",
				companyLocationId, "routeId", routeId);
	}

	public static String getStopSchedules(String dateKey, String user, Long companyLocationId,
			Integer routeId) throws FatalException, ServerConnectionException,
			HTTPForbiddenAccessException {
		return get("schedules", "dateKey", dateKey, "user", user, "companyLocationId",
				companyLocationId, "routeId", routeId);
	}

	public static String getVehicles(String dateKey, String user, List<Integer> routeOids)
			throws FatalException, ServerConnectionException, HTTPForbiddenAccessException {
		// Joins the oids with commas, e.g. [3, 12] gives "3,12", which URLEncoder sends as
		// "3%2C12"; an empty list sends routeIds with an empty value.
		StringBuilder oids = new StringBuilder();
		for (Integer oid : routeOids) {
			oids.append(oids.length() == 0 ? "" : ",").append(oid);
		}
		return get("vehicles", "dateKey", dateKey, "user", user, "routeIds", oids);
	}

	/**
	 * GET of the path with the name/value pairs as its query. 403 gives
	 * HTTPForbiddenAccessException; no answer, an I/O failure or a 5xx gives
	 * ServerConnectionException; a bad URL or any other status gives FatalException.
	 */
	private static String get(String path, Object... params) throws FatalException,
			ServerConnectionException, HTTPForbiddenAccessException {
		HttpURLConnection connection = null;
		try {
			StringBuilder url = new StringBuilder(getServerUrl()).append(path);
			// Steps two at a time through name/value pairs, so the count must be even or params[i
			// + 1] throws; the first pair follows '?', the rest '&', and only values are
			// URL-encoded.
			for (int i = 0; i < params.length; i += 2) {
				url.append(i == 0 ? '?' : '&').append(params[i]).append('=')
						.append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			// Timeouts are in milliseconds; when one runs out it surfaces as an IOException and
			// becomes ServerConnectionException.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// This call sends the request; a refused connection throws IOException here rather
			// than giving a status.
			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_FORBIDDEN) {
				throw new HTTPForbiddenAccessException(path + ": HTTP 403");
			} else if (status >= 500) {
				throw new ServerConnectionException(path + ": HTTP " + status);
			} else if (status != HttpURLConnection.HTTP_OK) {
				throw new FatalException(path + ": HTTP " + status);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (MalformedURLException e) {
			throw new FatalException(e);
		} catch (IOException e) {
			throw new ServerConnectionException(e);
		} finally {
			// connection stays null if building or opening the URL failed; otherwise it is
			// released after success and failure alike.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
