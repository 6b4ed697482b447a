/*
 * Turns a time-ordered shortest path into an XML itinerary, writes it to a file and returns it.
 * writeXmlDoc walks consecutive pairs of path nodes and groups them into steps, either walk or
 * bus. Within a step it starts a new segment whenever the street or the bus line changes, and each
 * segment lists the map nodes it passes with their coordinates, departure and arrival times. For
 * walking segments it uses angleToTurn and calNbWayBefTurn to note the turn made at the segment's
 * start, carrying the last bearing between iterations in courseOldSegment. Walking seconds, bus
 * seconds and the number of buses boarded are summed as segments close and written on the root
 * element before the document is serialized.
 */
package trip;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds only static helpers with no shared state, so each call to writeXmlDoc builds its document
 * from scratch.
 */
public class WritePathXml {

	
	/**
	 * Counts the branches at dijkNodeA that lie on the same side as the chosen branch toward
	 * dijkNodeB and beyond it, plus one for the chosen branch itself. The candidates are A's
	 * neighbours along every way in its connections, and each is given a turn angle relative to
	 * courseOldSegment through angleToTurn. Example: with B at 90 and other branches at 30, 150
	 * and 270, B is below 180, and only 150 is both below 180 and above 90, so the result is 2.
	 */
	public static int calNbWayBefTurn(double courseOldSegment, Node dijkNodeA, Node dijkNodeB, TreeMap<Integer, Node> listNodes, TreeMap<Integer, Way> listWays){
		int nbWayBefTurn = -1;
		int i = 0;
		int idDijkNodeB = 0;
		// Holds neighbour ids without duplicates, so a node reached through two ways that both
		// contain A is counted once.
		Vector<Integer> adjacentNodes = new Vector<Integer>();
		int[] courseSegment = new int[dijkNodeA.listeConnection.size()];
		Enumeration<Connection> connections = dijkNodeA.listeConnection.elements();
		while( connections.hasMoreElements() ){
			Connection connexTemp = connections.nextElement();
			for( i = 0; i < listWays.get(connexTemp.idWay).nodesId.size(); i++){
				// A may sit at several positions in one way, and every match adds the nodes before
				// and after it.
				if( listWays.get(connexTemp.idWay).nodesId.get(i) == dijkNodeA.id){
					// The bounds checks skip the missing neighbour when A is the first or last
					// node of the way.
					if( i + 1 < listWays.get(connexTemp.idWay).nodesId.size() && !adjacentNodes.contains(listWays.get(connexTemp.idWay).nodesId.get(i + 1))){
						adjacentNodes.add(listWays.get(connexTemp.idWay).nodesId.get(i + 1));
					}
					if( i - 1 >= 0 && !adjacentNodes.contains(listWays.get(connexTemp.idWay).nodesId.get(i - 1))){
						adjacentNodes.add(listWays.get(connexTemp.idWay).nodesId.get(i - 1));
					}
				}
			}
		}
		for( int j = 0; j < adjacentNodes.size(); j++){
			// If B is not among the neighbours, idDijkNodeB stays 0 and the first branch's angle
			// is used as the reference.
			if( adjacentNodes.get(j) == dijkNodeB.id){
				idDijkNodeB = j;
			}
			courseSegment[j]  = angleToTurn(courseOldSegment, InfoTrip.CalculateCourse(dijkNodeA.lat, dijkNodeA.lon, listNodes.get(adjacentNodes.get(j)).lat, listNodes.get(adjacentNodes.get(j)).lon));
		}
		// Angles below 180 and above 180 form the two sides, and the chosen branch is compared
		// only with branches on its own side.
		if( courseSegment[idDijkNodeB] < 180){
			nbWayBefTurn = 1;
			for( i = 0; i < courseSegment.length; i++){
				// The strict comparisons leave the chosen branch out of the count, which is why
				// the count starts at 1. A branch at exactly 180 is never counted on either side.
				if( courseSegment[i] < 180 && courseSegment[i] > courseSegment[idDijkNodeB]){
					nbWayBefTurn++;
				}
			}
			return nbWayBefTurn;
		}
		
		nbWayBefTurn = 1;
		for( i = 0; i < courseSegment.length; i++){
			// This side is mirrored: it counts branches above 180 with a smaller angle than B's.
			// Example: with B at 300 and others at 200 and 330, only 200 qualifies, so the result
			// is 2.
			if( courseSegment[i] > 180 && courseSegment[i] < courseSegment[idDijkNodeB]){
				nbWayBefTurn++;
			}
		}
		return nbWayBefTurn;
	}
	
	/**
	 * Returns the change of heading from the old bearing to the new one as whole degrees. Example:
	 * old 350 and new 10 give -340, plus 360 makes 20; old 10 and new 350 give 340, which is kept
	 * unchanged.
	 */
	public static int angleToTurn(double courseOldSegment, double courseNewSegment){
		// The cast truncates toward zero, so a difference of -0.7 becomes 0 and is not wrapped to
		// 359.
		int angleTurn = (int) (courseNewSegment - courseOldSegment);
		
		if( angleTurn < 0){
			angleTurn += 360;
		}else if( angleTurn > 360){
			// Only a difference above 360 is reduced; exactly 360 is returned as it is.
			angleTurn -= 360;
		}
		
		return angleTurn;
	}
	
	/**
	 * Reads shortestPath in the TreeMap's ascending Calendar order, so nodes are visited by
	 * arrival time. The path needs at least two entries because two are read before any check.
	 * Returns null if no document builder can be created.
	 */
	public static Document writeXmlDoc(TreeMap<Calendar,DijkstraNode> shortestPath, double speedWalk, Map map){
		Document document = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try{
			
			DocumentBuilder loader = factory.newDocumentBuilder();
			document = loader.newDocument();
			
			//create the route tag
			Element route = document.createElement("path");
			Calendar creationDate = Calendar.getInstance();
			// Calendar.MONTH counts from zero, hence the +1.
			route.setAttribute("date", Integer.toString(creationDate.get(Calendar.YEAR)) + "-" + Integer.toString(creationDate.get(Calendar.MONTH) + 1) + "-" + Integer.toString(creationDate.get(Calendar.DAY_OF_MONTH)));
			// Fields are not zero-padded, so nine hours, five minutes and three seconds reads
			// 9:5:3; every etd and eta below uses the same format.
			route.setAttribute("time", Integer.toString(creationDate.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(creationDate.get(Calendar.MINUTE)) + ":" + Integer.toString(creationDate.get(Calendar.SECOND)));
			route.setAttribute("generator", "AAU_BUS_ROUTER_SERVER");
			// Scales speedWalk by 1000/3600, so 5 becomes about 1.389. Each segment distance below
			// is its seconds times this same value.
			route.setAttribute("speedwalk", Double.toString(speedWalk*1000/3600));
			
			
			//write the path
			//create all variables
			int idStep = 0;
			// Holds the way id for a walking segment or the bus line id for a bus segment.
			// Comparing it with the next edge's id is how a new segment is detected.
			int idSegment = 0;
			Iterator<DijkstraNode> iteratorShortestPathNodes = shortestPath.values().iterator();
			boolean isBusStep = false;
			// Bearing of the last edge written, kept across iterations so the first edge of the
			// next walking segment can be compared with it.
			double courseOldSegment = 0;
			double courseNewSegment = 0;
			// Start time of the open segment; every segment's duration is measured from here.
			Calendar dateDepartureSegment = null;
			int walktime = 0;
			int bustime = 0;
			int nbbustaken = 0;
			int LengthSegment = -1;
			// node holds an element that is not yet attached. After each appendChild a new one is
			// created, so an element is never moved.
			Element node = document.createElement("node");
			Element step = document.createElement("step");
			Element segment = document.createElement("segment");
			// The two next() calls are not guarded by hasNext(), so a path with fewer than two
			// entries throws NoSuchElementException, which is not caught here.
			DijkstraNode shortestPathNodeA = iteratorShortestPathNodes.next();
			DijkstraNode shortestPathNodeB = iteratorShortestPathNodes.next();
			
			//do the first step
			if( shortestPathNodeA.listBusStop.containsKey(shortestPathNodeB.prevBusStop + 1)){
				// An edge is a bus ride when A has a bus stop keyed by B's prevBusStop plus one.
				// The same test decides every later edge.
				step.setAttribute("mode", "bus");
				nbbustaken++;
				isBusStep = true;
			}else{
				step.setAttribute("mode", "walk");
			}
			if( isBusStep ){
				idSegment = shortestPathNodeA.listBusStop.get(shortestPathNodeB.prevBusStop + 1).id / 1000;
				segment.setAttribute("busref", map.listBusLines.get(idSegment).busRef);
				segment.setAttribute("direction", map.listBusLines.get(idSegment).direction);
				segment.setAttribute("instop", shortestPathNodeA.name);
				segment.setAttribute("etd", Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.MINUTE)) + ":" + Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.SECOND)));
				// Cloned so that the segment start stays fixed even if the node's arrival Calendar
				// is later changed.
				dateDepartureSegment = (Calendar) shortestPathNodeA.arrivalDate.clone();
			}else{
				// For walking, the way is taken from A's connection entry looked up by B's id.
				idSegment = shortestPathNodeA.listConnection.get(shortestPathNodeB.id).idWay;
				segment.setAttribute("idsegment", Integer.toString(idSegment));
				segment.setAttribute("name", map.listWays.get(idSegment).name);
				segment.setAttribute("etd", Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.MINUTE)) + ":" + Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.SECOND)));
				dateDepartureSegment = (Calendar) shortestPathNodeA.arrivalDate.clone();
			}
			node.setAttribute("idnode", Integer.toString(shortestPathNodeA.id));
			node.setAttribute("lat", Double.toString(map.listNodes.get(shortestPathNodeA.id).lat));
			node.setAttribute("lon", Double.toString(map.listNodes.get(shortestPathNodeA.id).lon));
			segment.appendChild(node);
			node = document.createElement("node");
			
			//calculate the course
			if( !isBusStep ){
				// Writes the way's nodes strictly between A and B, in either direction of travel,
				// so the segment traces the street's shape.
				Way wayTemp = map.listWays.get(idSegment);
				// indexOf returns the first match, so if a way passes a node twice its first
				// position is used.
				int i = wayTemp.nodesId.indexOf(shortestPathNodeA.id);
				int j = wayTemp.nodesId.indexOf(shortestPathNodeB.id);
				if( i < j){
					while( i < j - 1){
						i++;
						node.setAttribute("idnode", Integer.toString(wayTemp.nodesId.get(i)));
						node.setAttribute("lat", Double.toString(map.listNodes.get(wayTemp.nodesId.get(i)).lat));
						node.setAttribute("lon", Double.toString(map.listNodes.get(wayTemp.nodesId.get(i)).lon));
						segment.appendChild(node);
						node = document.createElement("node");
					}
					// After the loop, i is the node just before B, or A itself if the two are
					// adjacent, so this is the bearing of the final leg into B.
					courseOldSegment = InfoTrip.CalculateCourse(map.listNodes.get(wayTemp.nodesId.get(i)).lat, map.listNodes.get(wayTemp.nodesId.get(i)).lon, map.listNodes.get(wayTemp.nodesId.get(j)).lat, map.listNodes.get(wayTemp.nodesId.get(j)).lon);
				}else{ //i > j
					// Travel runs against the way's node order, so the index moves down the list,
					// mirroring the branch above.
					while( j + 1 < i){
						i--;
						node.setAttribute("idnode", Integer.toString(wayTemp.nodesId.get(i)));
						node.setAttribute("lat", Double.toString(map.listNodes.get(wayTemp.nodesId.get(i)).lat));
						node.setAttribute("lon", Double.toString(map.listNodes.get(wayTemp.nodesId.get(i)).lon));
						segment.appendChild(node);
						node = document.createElement("node");
					}
					courseOldSegment = InfoTrip.CalculateCourse(map.listNodes.get(wayTemp.nodesId.get(i)).lat, map.listNodes.get(wayTemp.nodesId.get(i)).lon, map.listNodes.get(wayTemp.nodesId.get(j)).lat, map.listNodes.get(wayTemp.nodesId.get(j)).lon);
				}
			}
			// B ends the edge. As the next iteration's A it is not written again unless a new
			// segment starts there.
			node.setAttribute("idnode", Integer.toString(shortestPathNodeB.id));
			node.setAttribute("lat", Double.toString(map.listNodes.get(shortestPathNodeB.id).lat));
			node.setAttribute("lon", Double.toString(map.listNodes.get(shortestPathNodeB.id).lon));
			segment.appendChild(node);
			node = document.createElement("node");
			
			//do the rest of the steps
			while( iteratorShortestPathNodes.hasNext()){
				
				//prepare the variables for the iteration
				shortestPathNodeA = shortestPathNodeB;
				shortestPathNodeB = iteratorShortestPathNodes.next();
				
				//check if we are still in a step or in a new step
				//check if it's a new bus step
				if( (isBusStep != shortestPathNodeA.listBusStop.containsKey(shortestPathNodeB.prevBusStop + 1)) && !isBusStep){
					isBusStep = true;
					nbbustaken++;
					segment.setAttribute("eta", Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.MINUTE)) + ":" + Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.SECOND)));
					// Whole seconds from the segment start to arrival at A. For example, 10:00:00
					// to 10:02:00 gives 120, and at a speedWalk of 5 that is a distance of about
					// 166.7.
					LengthSegment = (int) ((shortestPathNodeA.arrivalDate.getTimeInMillis()/1000) - (dateDepartureSegment.getTimeInMillis()/1000));
					segment.setAttribute("distance", Double.toString( (LengthSegment*speedWalk)/(3600) * 1000));
					walktime += LengthSegment;
					step.appendChild(segment);
					route.appendChild(step);
					
					idSegment = shortestPathNodeA.listBusStop.get(shortestPathNodeB.prevBusStop + 1).id / 1000;
					step = document.createElement("step");
					step.setAttribute("mode", "bus");
					segment = document.createElement("segment");
					segment.setAttribute("idsegment", Integer.toString(idSegment));
					segment.setAttribute("busref", map.listBusLines.get(idSegment).busRef);
					segment.setAttribute("instop", shortestPathNodeA.name);
					segment.setAttribute("direction", map.listBusLines.get(idSegment).direction);
					segment.setAttribute("etd", Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.MINUTE)) + ":" + Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.SECOND)));
					dateDepartureSegment = (Calendar) shortestPathNodeA.arrivalDate.clone();
					node.setAttribute("idnode", Integer.toString(shortestPathNodeA.id));
					node.setAttribute("lat", Double.toString(map.listNodes.get(shortestPathNodeA.id).lat));
					node.setAttribute("lon", Double.toString(map.listNodes.get(shortestPathNodeA.id).lon));
					segment.appendChild(node);
					node = document.createElement("node");
				//check if it's a new walk step
				}else if( (isBusStep != shortestPathNodeA.listBusStop.containsKey(shortestPathNodeB.prevBusStop + 1)) && isBusStep){
					// Bus to walk: the bus segment gets its arrival time and exit stop, its
					// seconds go to bustime, and a walking step opens on the way from A to B.
					isBusStep = false;
					segment.setAttribute("eta", Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.MINUTE)) + ":" + Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.SECOND)));
					segment.setAttribute("outstop", shortestPathNodeA.name);
					LengthSegment = (int) ((shortestPathNodeA.arrivalDate.getTimeInMillis()/1000) - (dateDepartureSegment.getTimeInMillis()/1000));
					bustime += LengthSegment;
					step.appendChild(segment);
					route.appendChild(step);
					
					idSegment = shortestPathNodeA.listConnection.get(shortestPathNodeB.id).idWay;
					step = document.createElement("step");
					step.setAttribute("mode", "walk");
					segment = document.createElement("segment");
					segment.setAttribute("idsegment", Integer.toString(idSegment));
					segment.setAttribute("name", map.listWays.get(idSegment).name);
					segment.setAttribute("etd", Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.MINUTE)) + ":" + Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.SECOND)));
					dateDepartureSegment = (Calendar) shortestPathNodeA.arrivalDate.clone();
					node.setAttribute("idnode", Integer.toString(shortestPathNodeA.id));
					node.setAttribute("lat", Double.toString(map.listNodes.get(shortestPathNodeA.id).lat));
					node.setAttribute("lon", Double.toString(map.listNodes.get(shortestPathNodeA.id).lon));
					segment.appendChild(node);
					node = document.createElement("node");
				}
				
				//check if it's a new bus line
				if( isBusStep && idSegment != (shortestPathNodeA.listBusStop.get(shortestPathNodeB.prevBusStop + 1).id / 1000) ){
					// Still on a bus, but the next stop belongs to another line: the segment is
					// closed and a new one opens in the same step, counting one more bus. After a
					// walk-to-bus switch idSegment already equals the new line, so this branch
					// does not fire for the same edge.
					segment.setAttribute("eta", Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.MINUTE)) + ":" + Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.SECOND)));
					LengthSegment = (int) ((shortestPathNodeA.arrivalDate.getTimeInMillis()/1000) - (dateDepartureSegment.getTimeInMillis()/1000));
					segment.setAttribute("outstop", shortestPathNodeA.name);
					bustime += LengthSegment;
					step.appendChild(segment);
					
					idSegment = shortestPathNodeA.listBusStop.get(shortestPathNodeB.prevBusStop + 1).id / 1000;
					nbbustaken++;
					segment = document.createElement("segment");
					segment.setAttribute("idsegment", Integer.toString(idSegment));
					segment.setAttribute("busref", map.listBusLines.get(idSegment).busRef);
					segment.setAttribute("instop", shortestPathNodeA.name);
					segment.setAttribute("direction", map.listBusLines.get(idSegment).direction);
					segment.setAttribute("etd", Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.MINUTE)) + ":" + Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.SECOND)));
					dateDepartureSegment = (Calendar) shortestPathNodeA.arrivalDate.clone();
					node.setAttribute("idnode", Integer.toString(shortestPathNodeA.id));
					node.setAttribute("lat", Double.toString(map.listNodes.get(shortestPathNodeA.id).lat));
					node.setAttribute("lon", Double.toString(map.listNodes.get(shortestPathNodeA.id).lon));
					segment.appendChild(node);
					node = document.createElement("node");
				//check if it's a new street
				}else if( !isBusStep && idSegment != shortestPathNodeA.listConnection.get(shortestPathNodeB.id).idWay){
					// Still walking, but on another way: the segment is closed with its distance
					// and a new one opens in the same step.
					segment.setAttribute("eta", Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.MINUTE)) + ":" + Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.SECOND)));
					LengthSegment = (int) ((shortestPathNodeA.arrivalDate.getTimeInMillis()/1000) - (dateDepartureSegment.getTimeInMillis()/1000));
					segment.setAttribute("distance", Double.toString( (LengthSegment*speedWalk)/(3600) * 1000));
					walktime += LengthSegment;
					step.appendChild(segment);
					
					idSegment = shortestPathNodeA.listConnection.get(shortestPathNodeB.id).idWay;
					segment = document.createElement("segment");
					segment.setAttribute("idsegment", Integer.toString(idSegment));
					segment.setAttribute("name", map.listWays.get(idSegment).name);
					segment.setAttribute("etd", Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.MINUTE)) + ":" + Integer.toString(shortestPathNodeA.arrivalDate.get(Calendar.SECOND)));
					dateDepartureSegment = (Calendar) shortestPathNodeA.arrivalDate.clone();
					node.setAttribute("idnode", Integer.toString(shortestPathNodeA.id));
					node.setAttribute("lat", Double.toString(map.listNodes.get(shortestPathNodeA.id).lat));
					node.setAttribute("lon", Double.toString(map.listNodes.get(shortestPathNodeA.id).lon));
					segment.appendChild(node);
					node = document.createElement("node");
				}
				
				// Only walking edges get in-between nodes and turn data; a bus segment lists just
				// the stop nodes.
				if( !isBusStep ){
					Way wayTemp = map.listWays.get(idSegment);
					int i = wayTemp.nodesId.indexOf(shortestPathNodeA.id);
					int j = wayTemp.nodesId.indexOf(shortestPathNodeB.id);
					if( i < j){
						// Bearing of the first leg leaving A along the way, toward position i+1.
						courseNewSegment = InfoTrip.CalculateCourse(map.listNodes.get(wayTemp.nodesId.get(i)).lat, map.listNodes.get(wayTemp.nodesId.get(i)).lon, map.listNodes.get(wayTemp.nodesId.get(i+1)).lat, map.listNodes.get(wayTemp.nodesId.get(i+1)).lon);
						// The angle and the branch count are set once per segment, by the first
						// edge that reaches here; later edges on the same way skip this.
						if( !segment.hasAttribute("angle")){
							segment.setAttribute("angle", Integer.toString(angleToTurn(courseOldSegment, courseNewSegment)));
							segment.setAttribute("nbWayBefTurn", Integer.toString(calNbWayBefTurn(courseOldSegment, map.listNodes.get(wayTemp.nodesId.get(i)), map.listNodes.get(wayTemp.nodesId.get(i+1)), map.listNodes, map.listWays)));
						}
						while( i < j - 1){
							i++;
							node.setAttribute("idnode", Integer.toString(wayTemp.nodesId.get(i)));
							node.setAttribute("lat", Double.toString(map.listNodes.get(wayTemp.nodesId.get(i)).lat));
							node.setAttribute("lon", Double.toString(map.listNodes.get(wayTemp.nodesId.get(i)).lon));
							segment.appendChild(node);
							node = document.createElement("node");
						}
						// Stored as the incoming bearing for the next edge's turn.
						courseOldSegment = InfoTrip.CalculateCourse(map.listNodes.get(wayTemp.nodesId.get(i)).lat, map.listNodes.get(wayTemp.nodesId.get(i)).lon, map.listNodes.get(wayTemp.nodesId.get(j)).lat, map.listNodes.get(wayTemp.nodesId.get(j)).lon);
					}else{ //i > j
						// Mirrored for travel against node order: the first leg goes toward
						// position i-1.
						courseNewSegment = InfoTrip.CalculateCourse(map.listNodes.get(wayTemp.nodesId.get(i)).lat, map.listNodes.get(wayTemp.nodesId.get(i)).lon, map.listNodes.get(wayTemp.nodesId.get(i-1)).lat, map.listNodes.get(wayTemp.nodesId.get(i-1)).lon);
						if( !segment.hasAttribute("angle")){
							segment.setAttribute("angle", Integer.toString(angleToTurn(courseOldSegment, courseNewSegment)));
							segment.setAttribute("nbWayBefTurn", Integer.toString(calNbWayBefTurn(courseOldSegment, map.listNodes.get(wayTemp.nodesId.get(i)), map.listNodes.get(wayTemp.nodesId.get(i-1)), map.listNodes, map.listWays)));
						}
						while( j + 1 < i){
							i--;
							node.setAttribute("idnode", Integer.toString(wayTemp.nodesId.get(i)));
							node.setAttribute("lat", Double.toString(map.listNodes.get(wayTemp.nodesId.get(i)).lat));
							node.setAttribute("lon", Double.toString(map.listNodes.get(wayTemp.nodesId.get(i)).lon));
							segment.appendChild(node);
							node = document.createElement("node");
						}
						courseOldSegment = InfoTrip.CalculateCourse(map.listNodes.get(wayTemp.nodesId.get(i)).lat, map.listNodes.get(wayTemp.nodesId.get(i)).lon, map.listNodes.get(wayTemp.nodesId.get(j)).lat, map.listNodes.get(wayTemp.nodesId.get(j)).lon);
					}
				}
				node.setAttribute("idnode", Integer.toString(shortestPathNodeB.id));
				node.setAttribute("lat", Double.toString(map.listNodes.get(shortestPathNodeB.id).lat));
				node.setAttribute("lon", Double.toString(map.listNodes.get(shortestPathNodeB.id).lon));
				segment.appendChild(node);
				node = document.createElement("node");
			}
			// Closes the last open segment, measured up to the final node's arrival time.
			LengthSegment = (int) ((shortestPathNodeB.arrivalDate.getTimeInMillis()/1000) - (dateDepartureSegment.getTimeInMillis()/1000));
			if( !isBusStep ){
				segment.setAttribute("distance", Double.toString( (LengthSegment*speedWalk)/(3600) * 1000));
				walktime += LengthSegment;
			}else{
				segment.setAttribute("outstop", shortestPathNodeB.name);
				bustime += LengthSegment;
			}
			segment.setAttribute("eta", Integer.toString(shortestPathNodeB.arrivalDate.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(shortestPathNodeB.arrivalDate.get(Calendar.MINUTE)) + ":" + Integer.toString(shortestPathNodeB.arrivalDate.get(Calendar.SECOND)));
			step.appendChild(segment);
			route.appendChild(step);
			
			// Totals are in seconds, summed from each closed segment.
			route.setAttribute("walktime", Integer.toString(walktime));
			route.setAttribute("bustime", Integer.toString(bustime));
			route.setAttribute("nbbustaken", Integer.toString(nbbustaken));
			
			// The root is attached only after all steps are built.
			document.appendChild(route);		
			OutputFormat outFormat = new OutputFormat(document);
			// The output is declared and written as ISO-8859-1 and indented.
			outFormat.setEncoding("ISO-8859-1");
			outFormat.setIndenting(true);					
			XMLSerializer serializer = new XMLSerializer(outFormat);
			serializer.setOutputFormat(outFormat);		
			// The path is relative to the working directory, and the file is overwritten on each
			// call. A byte stream lets the serializer write the bytes in the encoding it declares.
			try (FileOutputStream pathFile = new FileOutputStream("./src/path/path.xml")) {
				serializer.setOutputByteStream(pathFile);
				serializer.serialize(document);
			}

		}
		catch(IOException e){			
			// Errors are only printed. The document is still returned and is fully built when only
			// the file write failed.
			e.printStackTrace();			
		}		
		catch(ParserConfigurationException e){			
			// document is still null here, so the caller receives null.
			e.printStackTrace();			
		}


		// Callers get the same DOM that was written to the file.
		return document;
	}
	
}
