/*
 * Runs a JDK HttpServer on the loopback at a free port and points SimpleNetworkUtilities at it
 * through the system property. Each test sets the status to answer with. Every request records its
 * path and query and gets the body []. The property is cleared after each test.
 */
package dorlaren.android.ontime.trinityshuttleontime.remote;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** How the client reads the server's answers: statuses to exceptions, and the query it sends. */
public class SimpleNetworkUtilitiesTest {

	private HttpServer server;
	private int status;
	private String query;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// getQuery returns the decoded query, so the check below is of values, not of their
			// encoding.
			query = exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery();
			byte[] body = "[]".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.setProperty(SimpleNetworkUtilities.SERVER_PROPERTY, "http://localhost:" + server.getAddress().getPort() + "/");
	}

	@After
	public void tearDown() {
		server.stop(0);
		System.clearProperty(SimpleNetworkUtilities.SERVER_PROPERTY);
	}

	@Test
	public void answerIsReturnedForTheQuery() throws Exception {
		status = 200;
		assertEquals("[]", SimpleNetworkUtilities.getVehicles("key/1", "user", Arrays.asList(11, 12)));
		// The endpoint is /vehicles, with route ids joined by commas.
		assertEquals("/vehicles?dateKey=key/1&user=user&routeIds=11,12", query);
	}

	@Test
	public void statusesMapToTheirExceptions() throws Exception {
		// 403 maps to HTTPForbiddenAccessException, 503 to ServerConnectionException and 404 to
		// FatalException.
		status = 403;
		assertFails(HTTPForbiddenAccessException.class);
		status = 503;
		assertFails(ServerConnectionException.class);
		status = 404;
		assertFails(FatalException.class);

		int closedPort;
		// Binding and then closing a socket yields a port with no listener. A refused connection
		// maps to ServerConnectionException, and an address that is not a URL maps to
		// FatalException.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty(SimpleNetworkUtilities.SERVER_PROPERTY, "http://localhost:" + closedPort + "/");
		assertFails(ServerConnectionException.class);
		System.setProperty(SimpleNetworkUtilities.SERVER_PROPERTY, "no server here/");
		assertFails(FatalException.class);
	}

	private static void assertFails(Class<? extends Exception> expected) {
		try {
			SimpleNetworkUtilities.getStops("key", "user", 1L, 11);
			fail("expected " + expected.getSimpleName());
		} catch (Exception e) {
			// The exact class is compared, so a subclass of the expected exception also fails.
			assertEquals(expected, e.getClass());
		}
	}
}
