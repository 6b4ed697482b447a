package trip;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The Class DijkstraNode is a node of the map as the route search reaches it: when, and from
 * where.
 */
public class DijkstraNode {

	public int id;
	public String name;
	public Calendar arrivalDate;
	/** Copy of the node's walking connections, keyed by the id of the linked node. */
	public Hashtable<Integer, Connection> listConnection;
	/** Copy of the node's bus connections, keyed by the next stop's line-and-stop id. */
	public Hashtable<Integer, BusStop> listBusStop;
	/** prevBusStop of a node reached on foot: + 1 is no stop id. */
	public static final int ON_FOOT = -2;
	/** Reached by bus: that ride's BusStop id minus 1. Reached on foot: ON_FOOT. */
	public int prevBusStop = ON_FOOT;
	public DijkstraNode previous = null;

	/**
	 * constructor of DijkstraNode, copying the node's connections so the search changes no Node.
	 *
	 * @param node the node of the map
	 * @param arrivalDate the arrival time at the node
	 */
	public DijkstraNode(Node node, Calendar arrivalDate){
		this.id = node.id;
		this.name = node.name;
		this.arrivalDate = arrivalDate;
		this.listConnection = copy(node.listeConnection);
		this.listBusStop = copy(node.listeBusConnection);
	}

	@SuppressWarnings("unchecked")
	private static <T> Hashtable<Integer, T> copy(org.apache.xalan.xsltc.runtime.Hashtable table){
		Hashtable<Integer, T> copy = new Hashtable<Integer, T>();
		Enumeration<?> keys = table.keys();
		while (keys.hasMoreElements()){
			Object key = keys.nextElement();
			copy.put((Integer) key, (T) table.get(key));
		}
		return copy;
	}
}
