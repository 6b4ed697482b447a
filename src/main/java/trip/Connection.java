package trip;

/**
 * The Class Connection is a walking link from a node to the node idNode, along the way idWay.
 */
public class Connection {

	public int idNode;
	public int idWay;
	/** Length walked along the way, in metres. */
	public double distance;

	/**
	 * constructor of Connection.
	 *
	 * @param idNode the id of the linked node
	 * @param idWay the id of the way walked
	 * @param distance the distance in metres
	 */
	public Connection(int idNode, int idWay, double distance){
		this.idNode = idNode;
		this.idWay = idWay;
		this.distance = distance;
	}
}
