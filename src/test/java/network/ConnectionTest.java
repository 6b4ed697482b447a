/*
 * Drives the route server end to end over loopback sockets. setUp loads src/map.xml and starts an
 * HTTP geocoding double on a free port, then points the geocoder.url property at it, so every
 * geocoding call in these tests reaches the double. Each test goes through request, which runs one
 * network Connection on a freshly accepted socket in its own thread and plays the client side of
 * the exchange. The tests check the route XML for coordinate and address departures, and the
 * status string for each failure.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import trip.Map;

public class ConnectionTest {

	private static Map map;
	private static HttpServer geocoder;

	@BeforeClass
	public static void setUp() throws Exception {
		map = new Map();
		map.deserialize("src/map.xml");
		// A geocoding double that knows three streets of src/map.xml, each at one of its nodes.
		geocoder = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		geocoder.createContext("/search", exchange -> {
			// Only the first query parameter is read, because geocoding puts street first; city
			// and country are ignored.
			String street = exchange.getRequestURI().getQuery().split("&")[0];
			String place = street.equals("street=Vesterbro") ? "<place lat=\"57.05\" lon=\"9.91\"/>"
					: street.equals("street=Kastetvej") ? "<place lat=\"57.053\" lon=\"9.935\"/>"
					: street.equals("street=Ensomvej") ? "<place lat=\"57.058\" lon=\"9.905\"/>" : "";
			byte[] answer = ("<searchresults>" + place + "</searchresults>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(answer);
			}
		});
		geocoder.start();
		// Port 0 lets the system pick a free port; geocoding reads the property again on every
		// call.
		System.setProperty("geocoder.url", "http://localhost:" + geocoder.getAddress().getPort());
	}

	@AfterClass
	public static void tearDown() {
		geocoder.stop(0);
	}

	/** Sends one request as a client does; returns the status, or the XML when it is OK. */
	private static String request(String type, Object start, String dest) throws Exception {
		// The client connects in the resource list, and the backlog holds that connection until
		// accept returns the served side.
		try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("localhost", server.getLocalPort())) {
			new Thread(new Connection(server.accept(), map)).start();
			// A server that stops answering then fails readUTF within five seconds, instead of
			// running into the test's 20 second timeout.
			client.setSoTimeout(5000);
			DataOutputStream out = new DataOutputStream(client.getOutputStream());
			DataInputStream in = new DataInputStream(client.getInputStream());
			// Protocol: the type, then OK; the date, the start, the destination, then OK; then a
			// status, followed by the length-prefixed XML only when the status is OK.
			out.writeUTF(type);
			assertEquals("OK", in.readUTF());
			out.writeUTF("2026-12-17 12:00:00");
			// A coordinate start goes as latitude and longitude doubles; an address start goes as
			// a street#city#country string.
			if (start instanceof double[]) {
				out.writeDouble(((double[]) start)[0]);
				out.writeDouble(((double[]) start)[1]);
			} else {
				out.writeUTF((String) start);
			}
			out.writeUTF(dest);
			assertEquals("OK", in.readUTF());
			String status = in.readUTF();
			if (status.equals("OK")) {
				byte[] xml = new byte[in.readInt()];
				in.readFully(xml);
				status = new String(xml, "ISO-8859-1");
			}
			// The client's OK acknowledgement must come before the server closes, which read then
			// shows as -1.
			out.writeUTF("OK");
			assertEquals("the server closes the socket", -1, in.read());
			return status;
		}
	}

	@Test(timeout = 20000)
	public void coordToAddressAnswersAWalkAndBusRoute() throws Exception {
		String xml = request(Identifiers.FROM_COORD_TO_ADDRESS, new double[] {57.0452, 9.9101}, "Kastetvej#Aalborg#Denmark");
		assertTrue(xml, xml.contains("<step mode=\"bus\">") && xml.contains("nbbustaken=\"1\"") && xml.contains("idnode=\"11\""));
	}

	@Test(timeout = 20000)
	public void addressToAddressAnswersAWalkAndBusRoute() throws Exception {
		String xml = request(Identifiers.FROM_ADDRESS_TO_ADDRESS, "Vesterbro#Aalborg#Denmark", "Kastetvej#Aalborg#Denmark");
		assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<step mode=\"bus\">") && xml.contains("instop=\"Budolfi Plads\""));
	}

	@Test(timeout = 20000)
	public void failuresAnswerTheirStatus() throws Exception {
		String coord = Identifiers.FROM_COORD_TO_ADDRESS, address = Identifiers.FROM_ADDRESS_TO_ADDRESS;
		double[] inside = {57.0452, 9.9101};
		assertEquals("ARRIVAL_ADDRESS_NOT_FOUND", request(coord, inside, "Nowhere#Aalborg#Denmark"));
		// Latitude 50.0 lies far south of every node of the map.
		assertEquals("DEPARTURE_ADDRESS_NOT_FOUND", request(coord, new double[] {50.0, 9.91}, "Kastetvej#Aalborg#Denmark"));
		assertEquals("DEPARTURE_AND_ARRIVAL_ADDRESS_NOT_FOUND", request(address, "Nowhere#A#B", "Nothing#A#B"));
		// Ensomvej meets no other street, so both addresses are found but no path joins them.
		assertEquals("NO_PATH_FOUND", request(address, "Vesterbro#A#B", "Ensomvej#A#B"));
		// A start without the # separators is expected to give UNHANDLED_ERROR.
		assertEquals("UNHANDLED_ERROR", request(address, "Vesterbro", "Kastetvej#A#B"));
		String url = System.getProperty("geocoder.url");
		try {
			// Nothing listens on port 1, so geocoding throws; finally restores the double's URL
			// for the other tests.
			System.setProperty("geocoder.url", "http://localhost:1");
			assertEquals("UNHANDLED_ERROR", request(coord, inside, "Kastetvej#A#B"));
		} finally {
			System.setProperty("geocoder.url", url);
		}
	}
}
