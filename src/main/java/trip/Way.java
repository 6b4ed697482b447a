package trip;

import java.util.Vector;

/**
 * The Class Way is like a way for a graphperso.
 */
public class Way {

	public int id;
	public String name;
	public boolean bridge;
	public int layer;
	public boolean oneWay;
	public int nbMin;
	public int nbMax;
	public String highway;
	public Vector<Integer>nodesId;


	public double minLat;
	public double minLon;
	public double maxLat;
	public double maxLon;


	/**
	 * constructor of Way of map.
	 *
	 * @param id the id
	 * @param name the name
	 * @param bridge is a bridge
	 * @param layer the layer
	 * @param oneWay is one way true or false
	 * @param nbMin the nb min
	 * @param nbMax the nb max
	 */
	public Way(int id, String name, boolean bridge, int layer, boolean oneWay,int nbMin,int nbMax){
		this.id = id;
		this.name = name;
		this.bridge = bridge;
		this.layer = layer;
		this.oneWay = oneWay;
		this.nbMin = nbMin;
		this.nbMax = nbMax;
		this.maxLat = -Double.MAX_VALUE;
		this.maxLon = -Double.MAX_VALUE;
		// Maximums start at -Double.MAX_VALUE and minimums at Double.MAX_VALUE so the first node
		// read sets them. A way with no nodes keeps these start values.
		this.minLat = Double.MAX_VALUE;
		this.minLon = Double.MAX_VALUE;

		this.nodesId = new Vector<Integer>();
	}

}
