package schedule;

import java.io.File;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Class BusSchedule holds the bus schedule's bus ids.
 */
public class BusSchedule {

	/** The relation id of each bus line, with its ref. */
	public static TreeMap<Integer, String> busIds = new TreeMap<Integer, String>();

	/**
	 * Reads ./src/busId.xml, one bus element with the line's id and ref per bus line. A missing
	 * or broken file only prints its trace.
	 */
	public static void readXmlBusId(){
		try {
			NodeList busList = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("./src/busId.xml")).getDocumentElement().getElementsByTagName("bus");

			System.out.println("///   BusIdList length: " + busList.getLength());

			for (int i = 0; i < busList.getLength(); i++){
				Element bus = (Element) busList.item(i);
				busIds.put(Integer.parseInt(bus.getAttribute("id")), bus.getAttribute("ref"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
