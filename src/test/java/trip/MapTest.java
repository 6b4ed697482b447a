package trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.TreeSet;

import org.junit.Test;

public class MapTest {

	@Test
	public void deserializeLoadsStreetsBusLineAndConnections() {
		Map map = new Map();
		map.deserialize("src/map.xml");

		assertEquals(19, map.listNodes.size());
		assertEquals(5, map.listWays.size());
		assertFalse("the motorway is left out", map.listWays.containsKey(105));

		BusLine line = map.listBusLines.get(7);
		assertEquals("2", line.busRef);
		// The keys are line id 7 * 1000 + stop number, so the TreeMap gives them in stop order.
		assertEquals(Arrays.asList(7001, 7002, 7003, 7004), new ArrayList<Integer>(line.busStopList.keySet()));
		ArrayList<Integer> stopNodes = new ArrayList<Integer>();
		for (BusStop stop : line.busStopList.values()) {
			stopNodes.add(stop.idNode);
		}
		assertEquals(Arrays.asList(1, 3, 5, 7), stopNodes);

		// Node 2, where Vesterbro crosses Boulevarden, links both ways' next cuts; 17 is no cut.
		TreeSet<Integer> linked = new TreeSet<Integer>();
		for (Enumeration<?> keys = map.listNodes.get(2).listeConnection.keys(); keys.hasMoreElements();) {
			linked.add((Integer) keys.nextElement());
		}
		assertEquals(new TreeSet<Integer>(Arrays.asList(1, 3, 11, 12)), linked);
		assertTrue(map.listNodes.get(17).listeConnection.isEmpty());
		// About 555.4 metres, within 1 metre.
		assertEquals(555.4, ((Connection) map.listNodes.get(2).listeConnection.get(11)).distance, 1);

		// For stop k, the node of stop k must hold key 7001 + k, leading to stop k + 1's node; for
		// example, node 1 holds key 7002, which leads to node 3.
		for (int stop = 1; stop < 4; stop++) {
			BusStop next = (BusStop) map.listNodes.get(stopNodes.get(stop - 1)).listeBusConnection.get(7001 + stop);
			assertEquals((int) stopNodes.get(stop), next.idNode);
		}
		// Node 7 is the last stop, so it has no next stop to connect to.
		assertTrue(map.listNodes.get(7).listeBusConnection.isEmpty());
	}

	@Test
	public void deserializeBoundsASouthWestWayAndFailsOnAnUnknownNode() throws Exception {
		String osm = "<osm><node id=\"1\" lat=\"-33.9\" lon=\"-70.6\"/><node id=\"2\" lat=\"-33.8\" lon=\"-70.5\"/>"
				+ "<way id=\"9\"><nd ref=\"1\"/><nd ref=\"REF\"/><tag k=\"highway\" v=\"residential\"/></way></osm>";
		File file = File.createTempFile("map", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), osm.replace("REF", "2").getBytes("UTF-8"));
		Map map = new Map();
		map.deserialize(file.getPath());
		// Both nodes are negative in latitude and longitude, so the maxima must be node 2's exact
		// values, -33.8 and -70.5.
		assertEquals(-33.8, map.listWays.get(9).maxLat, 0);
		assertEquals(-70.5, map.listWays.get(9).maxLon, 0);

		// Node 3 does not exist: the load fails instead of leaving a half-built map.
		Files.write(file.toPath(), osm.replace("REF", "3").getBytes("UTF-8"));
		// The same Map is loaded again from the rewritten file, whose nd ref now points to node 3,
		// which does not exist.
		assertThrows(IllegalStateException.class, () -> map.deserialize(file.getPath()));
	}
}
