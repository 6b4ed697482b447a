/*
 * Loads an OpenStreetMap XML file into in-memory tables of nodes, ways and bus lines, then builds
 * a graph over them. deserialize resets every table, then reads bounds, nodes, ways, bus route
 * relations, road connections and bus-stop links, in that order. Nodes must be read before ways,
 * because each way's lat/lon box looks up coordinates of nodes already loaded. The connections are
 * not returned: they are stored on the Node objects in listNodes. clone gives a copy with its own
 * containers that shares the Node, Way and BusLine objects.
 */
package trip;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Class Map. it's like a graphperso for bus ways
 */
public class Map implements Cloneable{

	/**
	 * Keyed by OSM node id. At the end of deserialize each Node also holds its road and bus
	 * connections.
	 */
	public TreeMap<Integer, Node> listNodes;
	/**
	 * Keeps only ways that have a highway tag whose value is not motorway or motorway_link.
	 */
	public TreeMap<Integer, Way> listWays;
	/**
	 * Keyed by relation id, and filled only from relations tagged route=bus.
	 */
	public TreeMap<Integer, BusLine> listBusLines;
	public ArrayList<Connection> listConnections;

	/**
	 * Taken from the first bounds element. deserialize never resets these, so a file without
	 * bounds keeps 0.0 or the values from an earlier load.
	 */
	public double minLatBound;
	public double maxLatBound;
	public double minLonBound;
	public double maxLonBound;



	/**
	 * Loads the map from an OSM file.
	 *
	 * @param addresse path of the OSM file to load
	 */
	public void deserialize(String addresse) {
		// New collections on each call, so loading again replaces the old content instead of
		// merging with it.
		listNodes = new TreeMap<Integer,Node>();
		listBusLines = new TreeMap<Integer,BusLine>();
		listWays = new TreeMap<Integer, Way>();
		listConnections = new ArrayList<Connection>();
		
		try {

			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// no external entities or external DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(new File(addresse));


			doc.getDocumentElement().normalize();

			/////////////////////////////////////////////////////////////////   BOUNDS   ////////////////////////////////////////////////////////////////////////

			NodeList nodeList = doc.getDocumentElement().getElementsByTagName("bounds");

			// A bounds element missing one of the four attributes gives a null from getNamedItem.
			// The call on it throws, and the catch ends the load.
			if (nodeList != null && nodeList.getLength() > 0) {
				Element element;
				element = (Element) nodeList.item(0);
				this.minLatBound = Double.parseDouble(element.getAttributes().getNamedItem("minlat").getTextContent());
				this.maxLatBound = Double.parseDouble(element.getAttributes().getNamedItem("maxlat").getTextContent());
				this.minLonBound = Double.parseDouble(element.getAttributes().getNamedItem("minlon").getTextContent());
				this.maxLonBound = Double.parseDouble(element.getAttributes().getNamedItem("maxlon").getTextContent());
			}

			/////////////////////////////////////////////////////////////////   NODES   ////////////////////////////////////////////////////////////////////////

			nodeList = doc.getDocumentElement().getElementsByTagName("node");
			
			System.out.println("///   Nodelist length: " + nodeList.getLength());

			for (int i = 0; i < nodeList.getLength(); i++) {
				Element element;
				element = (Element) nodeList.item(i);

				// Ids go through Integer.parseInt, so an id above Integer.MAX_VALUE throws and
				// aborts the whole load. A repeated id replaces the earlier node.
				this.listNodes.put(Integer.parseInt(element.getAttributes().getNamedItem("id").getTextContent()),new Node(Integer.parseInt(element.getAttributes().getNamedItem("id").getTextContent()),
						Double.parseDouble(element.getAttributes().getNamedItem("lat").getTextContent()),
						Double.parseDouble(element.getAttributes().getNamedItem("lon").getTextContent())));

				// getChildNodes also returns whitespace text nodes, so children are filtered by
				// the name "tag".
				for (int j = 0; j < element.getChildNodes().getLength(); j++){
					if (element.getChildNodes().item(j).getNodeName().equals("tag")){
						if (element.getChildNodes().item(j).getAttributes().getNamedItem("k").getTextContent().equals("name")){
							this.listNodes.get(Integer.parseInt(element.getAttributes().getNamedItem("id").getTextContent())).name = 
									element.getChildNodes().item(j).getAttributes().getNamedItem("v").getTextContent();
						}
						else if (element.getChildNodes().item(j).getAttributes().getNamedItem("k").getTextContent().equals("highway")){
							// highway is set only for bus_stop. A non-null highway on a Node
							// therefore marks a bus stop, which the connection phase tests.
							if (element.getChildNodes().item(j).getAttributes().getNamedItem("v").getTextContent().equals("bus_stop")){
								this.listNodes.get(Integer.parseInt(element.getAttributes().getNamedItem("id").getTextContent())).highway = 
										element.getChildNodes().item(j).getAttributes().getNamedItem("v").getTextContent();
							}
						}
					}
				}
			}

			/////////////////////////////////////////////////////////////////   WAYS   ////////////////////////////////////////////////////////////////////////

			nodeList = doc.getDocumentElement().getElementsByTagName("way");
			
			System.out.println("///   Waylist length: " + nodeList.getLength());

			for (int i = 0; i < nodeList.getLength(); i++) {
				Element element;
				int idSet = 0;
				element = (Element) nodeList.item(i);
				// Starts with an empty name, no bridge and layer 0. The tags read below overwrite
				// these.
				Way way = new Way(Integer.parseInt(element.getAttributes().getNamedItem("id").getTextContent()), "", false, 0, false, 0, 0);

				for (int j = 0; j < element.getChildNodes().getLength(); j++){
					if (element.getChildNodes().item(j).getNodeName().equals("nd")){
						// Every nd ref must already be in listNodes. A ref to a node absent from
						// the file makes get return null, so the lat lookup throws and the load
						// fails.
						idSet = Integer.parseInt(element.getChildNodes().item(j).getAttributes().getNamedItem("ref").getTextContent());
						
						way.nodesId.add(idSet);
						// Grows the way's box one node at a time. For example, nodes at lat 45.3
						// then 45.1 give maxLat 45.3 and minLat 45.1.
						if(this.listNodes.get(idSet).lat > way.maxLat){way.maxLat = this.listNodes.get(idSet).lat;}
						if(this.listNodes.get(idSet).lon > way.maxLon){way.maxLon = this.listNodes.get(idSet).lon;}
						if(this.listNodes.get(idSet).lat < way.minLat){way.minLat = this.listNodes.get(idSet).lat;}
						if(this.listNodes.get(idSet).lon < way.minLon){way.minLon = this.listNodes.get(idSet).lon;}
					}else if (element.getChildNodes().item(j).getNodeName().equals("tag")){
						if (element.getChildNodes().item(j).getAttributes().getNamedItem("k").getTextContent().equals("name")){
							way.name = element.getChildNodes().item(j).getAttributes().getNamedItem("v").getTextContent();
						}else if (element.getChildNodes().item(j).getAttributes().getNamedItem("k").getTextContent().equals("bridge")){
							if (element.getChildNodes().item(j).getAttributes().getNamedItem("v").getTextContent().equals("yes")){
								way.bridge = true;
							}
						}else if (element.getChildNodes().item(j).getAttributes().getNamedItem("k").getTextContent().equals("layer")){
							// A non-numeric layer value throws and aborts the load.
							way.layer = Integer.parseInt(element.getChildNodes().item(j).getAttributes().getNamedItem("v").getTextContent());
						}else if (element.getChildNodes().item(j).getAttributes().getNamedItem("k").getTextContent().equals("highway")){
							way.highway = element.getChildNodes().item(j).getAttributes().getNamedItem("v").getTextContent();
						}
					}
				}
				// A way without a highway tag is parsed but dropped here.
				if (way.highway != null && !(way.highway.equals("motorway")) && !(way.highway.equals("motorway_link"))){
					listWays.put(Integer.parseInt(element.getAttributes().getNamedItem("id").getTextContent()), way);
				}
			}

			/////////////////////////////////////////////////////////////////   RELATION   ////////////////////////////////////////////////////////////////////////

			NodeList RelationList = doc.getDocumentElement().getElementsByTagName("relation");
			
			System.out.println("///   RelationList length: " + RelationList.getLength());

			for (int i = 0; i < RelationList.getLength(); i++) {
				Element element;
				boolean isBusRelation = false;

				int j;
				element = (Element) RelationList.item(i);
				// Scans the tags from last to first and stops as soon as it finds route=bus.
				for (j = element.getChildNodes().getLength() - 1;
						j >= 0 && isBusRelation == false;
						j--){
					if (element.getChildNodes().item(j).getNodeName().equals("tag")){
						if (element.getChildNodes().item(j).getAttributes().getNamedItem("k").getTextContent().equals("route")){
							if (element.getChildNodes().item(j).getAttributes().getNamedItem("v").getTextContent().equals("bus")){
								isBusRelation = true;
							}	
						}
					}
				}
				//// this relation concern bus
				if (isBusRelation){
					BusLine tempBusLine =  new BusLine();
					// getAttribute returns an empty string when id is missing, and parseInt then
					// throws.
					tempBusLine.id = Integer.parseInt(element.getAttribute("id"));	

					for (j = 0; j < element.getChildNodes().getLength(); j++){
						if (element.getChildNodes().item(j).getNodeName().equals("member")){
							if ((element.getChildNodes().item(j).getAttributes().getNamedItem("type")).getTextContent().equals("node")){
								BusStop busStopTemp = new BusStop();
								busStopTemp.idNode = Integer.parseInt(element.getChildNodes().item(j).getAttributes().getNamedItem("ref").getTextContent());

								try{
									busStopTemp.idBusStop = Integer.parseInt(element.getChildNodes().item(j).getAttributes().getNamedItem("role").getTextContent().split("_")[1]);
									// A role with no "_" or a non-numeric second part throws. The
									// throw is swallowed here, so only that member is skipped.
									busStopTemp.id = tempBusLine.id * 1000 + busStopTemp.idBusStop;
									tempBusLine.busStopList.put(busStopTemp.id, busStopTemp);
								}catch(Exception E){
									
								}
								
								//// if representation Id is other than number -> exception

							}else if (element.getChildNodes().item(j).getAttributes().getNamedItem("type").getTextContent().equals("way")){
								// Way members are kept in document order.
								tempBusLine.busWay.add(Integer.parseInt(element.getChildNodes().item(j).getAttributes().getNamedItem("ref").getTextContent()));
							}
						}else{
							if (element.getChildNodes().item(j).getNodeName().equals("tag")){
								if (element.getChildNodes().item(j).getAttributes().getNamedItem("k").getTextContent().equals("ref")){
									tempBusLine.busRef = element.getChildNodes().item(j).getAttributes().getNamedItem("v").getTextContent();
								}
								else if (element.getChildNodes().item(j).getAttributes().getNamedItem("k").getTextContent().equals("name")){
									tempBusLine.direction = element.getChildNodes().item(j).getAttributes().getNamedItem("v").getTextContent();
								}
							}
						}
					}
					// A repeated relation id replaces the earlier line.
					listBusLines.put(tempBusLine.id, tempBusLine);
				}
			}

			/////////////////////////////////////////////////////////////////   CONNECTIONS   ////////////////////////////////////////////////////////////////////////
			System.out.println("Starts finding connections...");

			Iterator<Way> iteratorWayStudied = this.listWays.values().iterator();
			Way wayStudied;
			Iterator<Way> iteratorWayCompared;
			Way wayCompared;
			Connection connexA, connexB;
			Vector<String> highwayVec = new Vector<String>();
			highwayVec.add("tertiary");
			highwayVec.add("secondary");
			highwayVec.add("residential");
			highwayVec.add("footway");
			highwayVec.add("pedestrian");
			double distance = 0;


			// Splits each way into segments at nodes it shares with another way, or at bus-stop
			// nodes. Each segment end gets a Connection to the other end carrying the summed
			// length. Example: way A,B,C,D where only C is shared gives A–C with AB+BC, then C–D.
			while (iteratorWayStudied.hasNext()){
				wayStudied = iteratorWayStudied.next();
				// An empty way makes elementAt(0) throw and aborts the load.
				connexA = new Connection(wayStudied.nodesId.elementAt(0), wayStudied.id, 0);
				connexB = null;
				distance = 0;
				// Stops before the last node, which is always a segment end and is handled after
				// the loop.
				for (int i = 1; i<wayStudied.nodesId.size() -1 ; i++) {
					// Adds the leg from node i-1 to node i. distance then holds the length since
					// the current segment start.
					distance += InfoTrip.CalculateDis(this.listNodes.get(wayStudied.nodesId.elementAt(i-1)).lat, this.listNodes.get(wayStudied.nodesId.elementAt(i-1)).lon, this.listNodes.get(wayStudied.nodesId.elementAt(i)).lat, this.listNodes.get(wayStudied.nodesId.elementAt(i)).lon);
					iteratorWayCompared = this.listWays.values().iterator();
					while (iteratorWayCompared.hasNext()){
						wayCompared = iteratorWayCompared.next();
						if (wayStudied != wayCompared ){
							for (int j = 0 ; j<wayCompared.nodesId.size(); j++){

								// The bus-stop test sits inside the loop over other ways. It only
								// fires when some other way has at least one node.
								if ((wayStudied.nodesId.elementAt(i) - wayCompared.nodesId.elementAt(j)) == 0 || (this.listNodes.get(wayStudied.nodesId.elementAt(i)).highway) != null && (this.listNodes.get(wayStudied.nodesId.elementAt(i)).highway.equals("bus_stop"))){
									connexB = new Connection(wayStudied.nodesId.elementAt(i), wayStudied.id, distance);
									connexA.distance = distance;
									// Node.addConnection keeps only the first connection per
									// target node id, so a second segment between the same two
									// nodes is ignored.
									this.listNodes.get(connexA.idNode).addConnection(connexB);
									this.listNodes.get(connexB.idNode).addConnection(connexA);
									distance = 0;
									// The matched node becomes the start of the next segment.
									connexA = new Connection(connexB.idNode, connexB.idWay, connexB.distance);
									connexB = null;
									// Ends the scan of this way and drains the outer iterator, so
									// node i closes at most one segment.
									j = wayCompared.nodesId.size();
									while(iteratorWayCompared.hasNext()){
										iteratorWayCompared.next();
									}
								}else{
									// Written each time a compared node differs, so a node reached
									// by several ways keeps the id from the last way that wrote
									// it.
									this.listNodes.get(wayStudied.nodesId.elementAt(i)).idUniqueWay = wayStudied.id;
								}
							}
						}
					}
				}

				// Adds the last leg, which the loop skipped. A way with one node asks for index
				// -1, which throws. A two-node way gets a single segment made of this leg alone.
				distance += InfoTrip.CalculateDis(this.listNodes.get(wayStudied.nodesId.get(wayStudied.nodesId.size()-2)).lat, this.listNodes.get(wayStudied.nodesId.get(wayStudied.nodesId.size()-2)).lon, this.listNodes.get(wayStudied.nodesId.get(wayStudied.nodesId.size()-1)).lat, this.listNodes.get(wayStudied.nodesId.get(wayStudied.nodesId.size()-1)).lon);
				connexA.distance = distance;
				connexB = new Connection(wayStudied.nodesId.elementAt(wayStudied.nodesId.size() - 1), wayStudied.id, distance);
				this.listNodes.get(connexA.idNode).addConnection(connexB);
				this.listNodes.get(connexB.idNode).addConnection(connexA);
				distance = 0;
			}



			System.out.println("Start finding Bus Connections");

			// Links each stop to the next one in busStopList's iteration order. The last stop gets
			// no link.
			Iterator<BusLine> iterBusLine = listBusLines.values().iterator();
			Iterator<BusStop> iterBusStops;
			BusLine busLineTemp;
			BusStop busStopA, busStopB;

			while (iterBusLine.hasNext()){
				busLineTemp = iterBusLine.next();
				iterBusStops = busLineTemp.busStopList.values().iterator();
				if (iterBusStops.hasNext()){
					busStopA = iterBusStops.next();
				}else{
					// Lines with no stops are skipped.
					continue;
				}

				while (iterBusStops.hasNext()){
					busStopB = iterBusStops.next();
					// A stop whose node is not in listNodes gets no link, but it still becomes
					// busStopA for the next pair.
					if (this.listNodes.containsKey(busStopA.idNode)){
						this.listNodes.get(busStopA.idNode).listeBusConnection.put(busStopB.id, busStopB);
					}
					busStopA = busStopB;
				}
			}

			System.out.println("Server Ready");

		} catch (Exception e) {
			// Any failure ends the load here, so no caller goes on with a half-built map.
			throw new IllegalStateException("Could not load the map " + addresse, e);
		}
		
	}



	/**
	 * Needs deserialize to have run first, or this.listBusLines is null and clone throws
	 * NullPointerException. TreeMap.clone and ArrayList.clone copy only the container, so adding
	 * or removing entries on the copy leaves the original alone. Changes to a shared Node's
	 * connections are seen by both maps.
	 */
	public Map clone() throws CloneNotSupportedException{
		
		Map mapCloned = (Map)super.clone();
	
		mapCloned.listBusLines = (TreeMap<Integer,BusLine>)this.listBusLines.clone();
		mapCloned.listConnections = (ArrayList<Connection>)this.listConnections.clone();
		mapCloned.listNodes = (TreeMap<Integer,Node>)this.listNodes.clone();
		mapCloned.listWays = (TreeMap<Integer, Way>)this.listWays.clone();
		mapCloned.maxLatBound = this.maxLatBound;
		mapCloned.minLatBound = this.minLatBound;
		mapCloned.maxLonBound = this.maxLonBound;
		mapCloned.minLonBound = this.minLonBound;
		
		return mapCloned;
		
	}

}
