package trip;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TreeMap;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WritePathXmlTest {

	@Test
	public void calNbWayBefTurnCountsTheNeighbourAtTheStartOfAWay() {
		// A is the second node of way 10 = [P, A, Q], P north and Q south; ways 11, 12 and 13 lead
		// from A to E (east-north-east), F (east-south-east) and G (west-north-west).
		TreeMap<Integer, Node> nodes = new TreeMap<Integer, Node>();
		Node a = new Node(1, 57.0, 10.0);
		nodes.put(1, a);
		nodes.put(2, new Node(2, 57.001, 10.0));
		nodes.put(3, new Node(3, 56.999, 10.0));
		nodes.put(4, new Node(4, 57.00034, 10.00152));
		nodes.put(5, new Node(5, 56.99966, 10.00152));
		nodes.put(6, new Node(6, 57.00034, 9.99848));
		TreeMap<Integer, Way> ways = new TreeMap<Integer, Way>();
		int[][] wayNodes = {{10, 2, 1, 3}, {11, 1, 4}, {12, 1, 5}, {13, 1, 6}};
		for (int[] w : wayNodes) {
			Way way = new Way(w[0], "", false, 0, false, 0, 0);
			for (int k = 1; k < w.length; k++) {
				way.nodesId.add(w[k]);
				if (w[k] != 1) {
					a.addConnection(new Connection(w[k], w[0], 100));
				}
			}
			ways.put(w[0], way);
		}

		// Heading east and turning north onto P: G lies between, so 2.
		assertEquals(2, WritePathXml.calNbWayBefTurn(90, a, nodes.get(2), nodes, ways));
	}

	@Test
	public void writeXmlDocCountsBothBusesOfATransfer() {
		// Stop 1 rides line 1 to stop 2, where line 2 goes on to stop 3.
		Map map = new Map();
		map.listNodes = new TreeMap<Integer, Node>();
		map.listBusLines = new TreeMap<Integer, BusLine>();
		TreeMap<Calendar, DijkstraNode> path = new TreeMap<Calendar, DijkstraNode>();
		for (int k = 1; k <= 3; k++) {
			Node node = new Node(k, 57.0, 10.0 + k / 100.0);
			node.name = "Stop " + k;
			BusStop next = new BusStop();
			next.id = k * 1000 + 2;
			next.idNode = k + 1;
			node.listeBusConnection.put(next.id, next);
			map.listNodes.put(k, node);
			BusLine line = new BusLine();
			line.busRef = Integer.toString(k);
			line.direction = "Line " + k;
			map.listBusLines.put(k, line);
			Calendar arrival = Calendar.getInstance();
			arrival.add(Calendar.SECOND, 10 * k);
			DijkstraNode reached = new DijkstraNode(node, arrival);
			reached.prevBusStop = (k - 1) * 1000 + 1;
			path.put(arrival, reached);
		}

		Document document = WritePathXml.writeXmlDoc(path, 5.14, map);
		assertEquals("2", document.getDocumentElement().getAttribute("nbbustaken"));
		assertEquals("Stop 2", ((Element) document.getElementsByTagName("segment").item(0)).getAttribute("outstop"));
		assertEquals("Stop 2", ((Element) document.getElementsByTagName("segment").item(1)).getAttribute("instop"));
	}
}
