package trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InfoTripTest {

	@Test
	public void fastestPathRidesTheBusAndAnUnreachableStreetHasNone() throws Exception {
		Map map = new Map();
		map.deserialize("src/map.xml");

		// From Vesterbro (node 2) to the north end of Kastetvej (node 14).
		Document path = InfoTrip.CalculateDijkPath(2, 14, 5.14, Calendar.getInstance(), map);
		// Three steps in order: walk, bus, walk.
		NodeList steps = path.getElementsByTagName("step");
		assertEquals(3, steps.getLength());
		assertEquals("walk", ((Element) steps.item(0)).getAttribute("mode"));
		assertEquals("bus", ((Element) steps.item(1)).getAttribute("mode"));
		assertEquals("walk", ((Element) steps.item(2)).getAttribute("mode"));
		// The bus step's first segment names its ref and the stops where the ride starts and ends.
		Element ride = (Element) ((Element) steps.item(1)).getElementsByTagName("segment").item(0);
		assertEquals("2", ride.getAttribute("busref"));
		assertEquals("Budolfi Plads", ride.getAttribute("instop"));
		assertEquals("\u00d8stbyen", ride.getAttribute("outstop"));
		assertEquals(3, ride.getElementsByTagName("node").getLength());
		assertEquals("20", path.getDocumentElement().getAttribute("bustime"));
		assertEquals("1", path.getDocumentElement().getAttribute("nbbustaken"));
		// The path file holds the same names, in the encoding it declares.
		Document written = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/path/path.xml"));
		assertEquals("\u00d8stbyen", ((Element) written.getElementsByTagName("segment").item(1)).getAttribute("outstop"));

		// Ensomvej (node 32) meets no other street.
		assertNull(InfoTrip.CalculateDijkPath(2, 32, 5.14, Calendar.getInstance(), map));
	}
}
