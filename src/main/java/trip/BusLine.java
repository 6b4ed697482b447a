package trip;

import java.util.TreeMap;
import java.util.Vector;

/**
 * The Class BusLine is a bus route relation of the map.
 */
public class BusLine {

	public int id;
	/** Keyed by the line-and-stop id, so the stops come in their order along the line. */
	public TreeMap<Integer, BusStop> busStopList = new TreeMap<Integer, BusStop>();
	public Vector<Integer> busWay = new Vector<Integer>();
	public String busRef;
	public String direction;
}
