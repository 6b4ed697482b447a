/*
 * Stand-in for the outside geocoding web service that trip.InfoTrip.geocoding asks, which cannot be
 * reached here. It answers GET /search?street=...&city=...&format=xml from an OpenStreetMap file:
 * the first way whose name tag equals the street, ignoring case, gives the point of that way's
 * middle node as <searchresults><place lat=".." lon=".."/></searchresults>; none gives an empty
 * searchresults. City and country are not looked at.
 *
 * Start it from the repo root: java stubs/Geocoder.java [map file, default src/map.xml] [port, default 8088]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Geocoder {

    public static void main(String[] args) throws Exception {
        String mapFile = args.length > 0 ? args[0] : "src/map.xml";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8088;
        Document map = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(mapFile));

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/search", exchange -> {
            String street = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String parameter : (query == null ? "" : query).split("&")) {
                if (parameter.startsWith("street=")) {
                    street = URLDecoder.decode(parameter.substring(7), StandardCharsets.UTF_8);
                }
            }
            byte[] answer = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><searchresults>" + findPlace(map, street) + "</searchresults>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(answer);
            }
        });
        server.start();
        System.out.println("Geocoder ready on port " + port + " for " + mapFile);
    }

    /** The place element of the middle node of the first way named street, or "" when none is. */
    private static String findPlace(Document map, String street) {
        NodeList ways = map.getElementsByTagName("way");
        for (int i = 0; i < ways.getLength(); i++) {
            Element way = (Element) ways.item(i);
            NodeList tags = way.getElementsByTagName("tag");
            for (int j = 0; j < tags.getLength(); j++) {
                Element tag = (Element) tags.item(j);
                if (tag.getAttribute("k").equals("name") && tag.getAttribute("v").equalsIgnoreCase(street)) {
                    NodeList nds = way.getElementsByTagName("nd");
                    String idMiddle = ((Element) nds.item(nds.getLength() / 2)).getAttribute("ref");
                    NodeList nodes = map.getElementsByTagName("node");
                    for (int k = 0; k < nodes.getLength(); k++) {
                        Element node = (Element) nodes.item(k);
                        if (node.getAttribute("id").equals(idMiddle)) {
                            return "<place lat=\"" + node.getAttribute("lat") + "\" lon=\"" + node.getAttribute("lon") + "\"/>";
                        }
                    }
                }
            }
        }
        return "";
    }
}
