package trip;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.PriorityQueue;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Class InfoTrip computes on the map: distances, courses, the nearest node, the geocoding of
 * an address and the fastest walk-and-bus path.
 */
public class InfoTrip {

	/** Mean radius of the Earth, in metres. */
	private static final double EARTH_RADIUS = 6371000;

	/**
	 * Great-circle distance between two points, in metres (haversine).
	 */
	public static double CalculateDis(double lat1, double lon1, double lat2, double lon2){
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * Initial course from the first point to the second, in degrees: 0 <= course < 360, north 0,
	 * east 90.
	 */
	public static double CalculateCourse(double lat1, double lon1, double lat2, double lon2){
		double phi1 = Math.toRadians(lat1);
		double phi2 = Math.toRadians(lat2);
		double dLon = Math.toRadians(lon2 - lon1);
		double course = Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(phi2),
				Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon)));
		return (course + 360) % 360;
	}

	/**
	 * Id of the node nearest to the point among the nodes of the ways that have a walking
	 * connection, the vertices of the graph; -1 when there is none.
	 */
	public static int findNearestPoint(TreeMap<Integer, Way> listWays, TreeMap<Integer, Node> listNodes, double lat, double lon){
		int idNearest = -1;
		double distanceMin = Double.MAX_VALUE;
		for (Way way : listWays.values()){
			for (int idNode : way.nodesId){
				Node node = listNodes.get(idNode);
				double distance = CalculateDis(lat, lon, node.lat, node.lon);
				if (!node.listeConnection.isEmpty() && distance < distanceMin){
					distanceMin = distance;
					idNearest = idNode;
				}
			}
		}
		return idNearest;
	}

	/**
	 * Asks the geocoding web service at the system property geocoder.url for the address. An
	 * address it does not know gives a Node at 0, 0; an unreachable service throws.
	 */
	public static Node geocoding(String street, String city, String country) throws Exception{
		String url = System.getProperty("geocoder.url", "http://localhost:8088") + "/search?street=" + URLEncoder.encode(street, "UTF-8")
				+ "&city=" + URLEncoder.encode(city, "UTF-8") + "&country=" + URLEncoder.encode(country, "UTF-8") + "&format=xml";
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url);
		NodeList places = doc.getDocumentElement().getElementsByTagName("place");
		if (places.getLength() == 0){
			return new Node(0, 0, 0);
		}
		Element place = (Element) places.item(0);
		return new Node(0, Double.parseDouble(place.getAttribute("lat")), Double.parseDouble(place.getAttribute("lon")));
	}

	/**
	 * Earliest-arrival search from idStart, leaving at departure, walking at speedWalk km/h or
	 * riding a bus to the next stop. Returns the route document of the fastest path to idDest, or
	 * null when there is none.
	 */
	public static Document CalculateDijkPath(int idStart, int idDest, double speedWalk, Calendar departure, Map map){
		TreeMap<Integer, DijkstraNode> reached = new TreeMap<Integer, DijkstraNode>();
		PriorityQueue<DijkstraNode> queue = new PriorityQueue<DijkstraNode>((a, b) -> a.arrivalDate.compareTo(b.arrivalDate));
		DijkstraNode current = new DijkstraNode(map.listNodes.get(idStart), (Calendar) departure.clone());
		reached.put(idStart, current);
		queue.add(current);

		while (!queue.isEmpty()){
			current = queue.poll();
			// An entry that an earlier arrival at the same node replaced is passed over.
			if (reached.get(current.id) != current){
				continue;
			}
			if (current.id == idDest){
				TreeMap<Calendar, DijkstraNode> shortestPath = new TreeMap<Calendar, DijkstraNode>();
				for (DijkstraNode pathNode = current; pathNode != null; pathNode = pathNode.previous){
					shortestPath.put(pathNode.arrivalDate, pathNode);
				}
				return WritePathXml.writeXmlDoc(shortestPath, speedWalk, map);
			}
			for (Connection connexion : current.listConnection.values()){
				// At least one millisecond a step, so the arrival times along a path stay distinct.
				Calendar arrival = (Calendar) current.arrivalDate.clone();
				arrival.add(Calendar.MILLISECOND, (int) Math.max(1, Math.round(connexion.distance * 3600 / speedWalk)));
				reach(current, connexion.idNode, arrival, DijkstraNode.ON_FOOT, reached, queue, map);
			}
			for (BusStop busStop : current.listBusStop.values()){
				Calendar arrival = horaireFactice.donnerHeureDepartStationSuivante((Calendar) current.arrivalDate.clone(), busStop.id);
				reach(current, busStop.idNode, arrival, busStop.id - 1, reached, queue, map);
			}
		}
		return null;
	}

	/**
	 * Queues the node idNode as reached from previous at arrival, unless it is already reached
	 * sooner.
	 */
	private static void reach(DijkstraNode previous, int idNode, Calendar arrival, int prevBusStop, TreeMap<Integer, DijkstraNode> reached, PriorityQueue<DijkstraNode> queue, Map map){
		DijkstraNode known = reached.get(idNode);
		if (known == null || arrival.before(known.arrivalDate)){
			DijkstraNode next = new DijkstraNode(map.listNodes.get(idNode), arrival);
			next.previous = previous;
			next.prevBusStop = prevBusStop;
			reached.put(idNode, next);
			queue.add(next);
		}
	}
}
