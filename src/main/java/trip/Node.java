package trip;

import org.apache.xalan.xsltc.runtime.Hashtable;

/**
 * The Class Node is like a node for a graphperso.
 */
public class Node {

	public int id;
	public double lat;
	public double lon;
	public String highway = null;
	public String name = null;
	/**
	 * Keyed by the id of the linked node; each value is the Connection pointing to it.
	 */
	public Hashtable listeConnection;
	/**
	 * Keyed by the next stop's line-and-stop id, e.g. 12003, with that BusStop as the value.
	 */
	public Hashtable listeBusConnection;
	public int idUniqueWay = 0;

	/**
	 * constructor of Node from map.
	 *
	 * @param id the id
	 * @param lat the lat
	 * @param lon the lon
	 */
	public Node(int id, double lat, double lon){
		this.id = id;
		this.lat = lat;
		this.lon = lon;

		this.listeConnection = new Hashtable();
		this.listeBusConnection = new Hashtable();
	}

	/**
	 * Adds a connection if none exists yet for its node.
	 *
	 * @param connexTemp connection to add
	 */
	public void addConnection(Connection connexTemp){
		// The first connection to a node wins; later ones to the same node are ignored, whatever
		// their distance.
		if (!this.listeConnection.containsKey(connexTemp.idNode)){
			this.listeConnection.put(connexTemp.idNode, connexTemp);
		}
	}

	/**
	 * Del a connection.
	 *
	 * @param id id of the connection to delete
	 */
	public void delConnection(int id){
		this.listeConnection.remove(id);
	}
	
}
