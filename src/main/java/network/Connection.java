/*
 * Serves one request per socket with DataInputStream/DataOutputStream framing. run reads a type
 * string, answers OK and picks one of two handlers. Each handler reads the client's time string
 * and the trip ends (coordinates or Street#City#Country addresses), then answers OK again. It maps
 * both ends to node ids by geocoding and nearest-point search. Then it sends either OK plus a
 * length-prefixed XML route or a status string, and finally reads the client's acknowledgement.
 */
package network;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Calendar;

import org.w3c.dom.Document;

import trip.InfoTrip;
import trip.Map;
import trip.Node;

public class Connection implements Runnable {
    private Socket sock;
    private DataInputStream dataIS;
    private DataOutputStream dataOS;
    /**
     * Holds mapTemp.clone(), so path calculation gets this object instead of the instance Main
     * hands to every connection.
     */
    private Map map;

    public Connection(Socket sock, Map mapTemp) throws CloneNotSupportedException {
        this.sock = sock;
        try {
            System.out.println("Connection accepted at : " + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + ":" + Calendar.getInstance().get(Calendar.MINUTE) + ":" + Calendar.getInstance().get(Calendar.SECOND));
            dataIS = new DataInputStream(sock.getInputStream());
            dataOS = new DataOutputStream(sock.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A CloneNotSupportedException here escapes the constructor into Main's accept loop.
        this.map = mapTemp.clone();
    }

    @Override
    public void run(){
        String type;
        try {
            // An unrecognised type gets no reply, and the socket is closed.
            type = dataIS.readUTF();
            System.out.println("Reading message");
            System.out.println("type: " + type);
            if (type.equals(Identifiers.FROM_COORD_TO_ADDRESS)) {    //From a coordinate to an address
                dataOS.writeUTF(Identifiers.OK);
                dataOS.flush();
                sendFromCoordToAddress();
            } else if (type.equals(Identifiers.FROM_ADDRESS_TO_ADDRESS)) {  //From an address to an address
                dataOS.writeUTF(Identifiers.OK);
                dataOS.flush();
                sendFromAddressToAddress();
            }
        } catch (Exception e) {
            System.out.println("Error while communicating with the client");
            e.printStackTrace();
        } finally {
            // One request per socket: closing it also closes both streams.
            try {
                sock.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendFromCoordToAddress () {
        // The server's clock at call start goes to the route calculation; the client's time string
        // is only logged.
        Calendar dateNow = Calendar.getInstance();

        try {
            // Request body, read in this order: a UTF time string, start latitude and longitude as
            // two 8-byte doubles, and the destination as one UTF string Street#City#Country.
            String dateStr = dataIS.readUTF();
            System.out.println("Time received " + dateStr);

            double startLat = dataIS.readDouble();
            double startLon = dataIS.readDouble();
            String destAddr = dataIS.readUTF();

            // This OK only confirms that the request was read; the route result follows as a
            // separate status string.
            dataOS.writeUTF(Identifiers.OK);
            dataOS.flush();

            System.out.println("Start Latitude :" + startLat  + "Start Longitude : " + startLon);

            int idStart, idDest;

            // Bounds are strict, so a point exactly on an edge of the map's box counts as outside;
            // outside points get -1, which the containsKey checks below report as not found as
            // long as -1 is not a node id.
            if (startLat < map.maxLatBound && startLat > map.minLatBound && startLon < map.maxLonBound && startLon > map.minLonBound) {
                idStart = InfoTrip.findNearestPoint(map.listWays, map.listNodes, startLat, startLon);
            }
            else {
                idStart = -1;
            }

            // "a#b#c" yields [a, b, c]; a string with fewer than three parts throws
            // ArrayIndexOutOfBoundsException, which the catch answers with UNHANDLED_ERROR.
            String splitAdr[] = destAddr.split("#");
            Node nDest = InfoTrip.geocoding(splitAdr[0], splitAdr[1], splitAdr[2]);

            if (nDest.lat < map.maxLatBound && nDest.lat > map.minLatBound && nDest.lon < map.maxLonBound && nDest.lon > map.minLonBound) {
                idDest = InfoTrip.findNearestPoint(map.listWays, map.listNodes, nDest.lat, nDest.lon);
            }
            else {
                idDest = -1;
            }

            // Equal start and destination ids skip the search; with both nodes present, none of
            // the not-found tests below match, so the client gets UNHANDLED_ERROR.
            if (map.listNodes.containsKey(idStart) && map.listNodes.containsKey(idDest) && idDest != idStart) {

                Document document = InfoTrip.CalculateDijkPath(idStart, idDest, 5.14, dateNow, this.map);

                // A null document is reported to the client as NO_PATH_FOUND.
                if (document != null) {
                    dataOS.writeUTF(Identifiers.OK);
                    sendXML(document);
                    dataOS.flush();
                } else {
                    dataOS.writeUTF(Identifiers.NO_PATH_FOUND);
                    dataOS.flush();
                }
            }
            else {
                // Both missing is tested first so the combined status wins over the single ones.
                if (!map.listNodes.containsKey(idStart) && !map.listNodes.containsKey(idDest)) {
                    dataOS.writeUTF(Identifiers.DEPARTURE_AND_ARRIVAL_NODES_NOT_FOUND);
                }
                else if (!map.listNodes.containsKey(idStart)) {
                    dataOS.writeUTF(Identifiers.DEPARTURE_NODE_NOT_FOUND);
                }
                else if (!map.listNodes.containsKey(idDest)) {
                    dataOS.writeUTF(Identifiers.ARRIVAL_NODE_NOT_FOUND);
                }
                else {
                    dataOS.writeUTF(Identifiers.UNHANDLED_ERROR);
                }
            }
            dataOS.flush();
            // The client ends the exchange by sending a UTF string; anything other than OK is only
            // logged as a failed transfer.
            if (dataIS.readUTF().equals(Identifiers.OK)) {
                System.out.println("Transfer succeeded");
            }
            else {
                System.out.println("Transfer failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Also reached after part of a reply was written, so the client may get
            // UNHANDLED_ERROR after other strings; a failure of this write is only printed.
            try {
                dataOS.writeUTF(Identifiers.UNHANDLED_ERROR);
                dataOS.flush();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    private void sendFromAddressToAddress (){
        Calendar dateNow = Calendar.getInstance();

        try {
            String dateStr = dataIS.readUTF();

            System.out.println("Time received " + dateStr);
            // Both ends arrive as UTF strings in Street#City#Country form after the time string;
            // each is split on # and geocoded before the bounds check.
            String startAddr = dataIS.readUTF();
            String destAddr = dataIS.readUTF();

            dataOS.writeUTF(Identifiers.OK);
            dataOS.flush();

            String splitStartAdr[] = startAddr.split("#");    //We recover elements of the street expression delimit by the #
            String splitDestAdr[] = destAddr.split("#");

            Node nPos = InfoTrip.geocoding(splitStartAdr[0], splitStartAdr[1], splitStartAdr[2]);

            int idStart, idDest;

            if (nPos.lat < map.maxLatBound && nPos.lat > map.minLatBound && nPos.lon < map.maxLonBound && nPos.lon > map.minLonBound) {
                idStart = InfoTrip.findNearestPoint(map.listWays, map.listNodes, nPos.lat, nPos.lon);
            }
            else {
                idStart = -1;
            }

            // nPos is reused: it held the geocoded start and now holds the destination.
            nPos = InfoTrip.geocoding(splitDestAdr[0], splitDestAdr[1], splitDestAdr[2]);
            if (nPos.lat < map.maxLatBound && nPos.lat > map.minLatBound && nPos.lon < map.maxLonBound && nPos.lon > map.minLonBound) {
                idDest = InfoTrip.findNearestPoint(map.listWays, map.listNodes, nPos.lat, nPos.lon);
            }
            else {
                idDest = -1;
            }

            System.out.println("IdStart " + idStart);
            System.out.println("IdDest " + idDest);

            if (map.listNodes.containsKey(idStart) && map.listNodes.containsKey(idDest) && idStart != idDest) {

                Document document = InfoTrip.CalculateDijkPath(idStart, idDest, 5.14, dateNow, map);
                if (document != null) {
                    dataOS.writeUTF(Identifiers.OK);
                    // OK is flushed before the XML here and after it in the coordinate handler;
                    // the bytes reach the client in the same order either way.
                    dataOS.flush();
                    sendXML(document);
                } else {
                    dataOS.writeUTF(Identifiers.NO_PATH_FOUND);
                    dataOS.flush();
                }
            }
            else {
                if (!map.listNodes.containsKey(idStart) && !map.listNodes.containsKey(idDest)) {
                    dataOS.writeUTF(Identifiers.DEPARTURE_AND_ARRIVAL_NODES_NOT_FOUND);
                }
                else if (!map.listNodes.containsKey(idStart)) {
                    dataOS.writeUTF(Identifiers.DEPARTURE_NODE_NOT_FOUND);
                }
                else if (!map.listNodes.containsKey(idDest)) {
                    dataOS.writeUTF(Identifiers.ARRIVAL_NODE_NOT_FOUND);
                }
                else {
                    dataOS.writeUTF(Identifiers.UNHANDLED_ERROR);
                }
            }
            dataOS.flush();
            if (dataIS.readUTF().equals(Identifiers.OK)) {
                System.out.println("Transfer succeeded");
            }
            else {
                System.out.println("Transfer failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                dataOS.writeUTF(Identifiers.UNHANDLED_ERROR);
                dataOS.flush();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Serializes the DOM into memory as ISO-8859-1 so the full byte count is known before
     * sendBuffer writes the length prefix; an IOException here is only printed and no XML is sent.
     */
    private void sendXML(Document document) {
        try {
            OutputFormat outFormat = new OutputFormat(document);
            outFormat.setEncoding("ISO-8859-1");
            XMLSerializer serializer = new XMLSerializer(outFormat);
            serializer.setOutputFormat(outFormat);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            serializer.setOutputByteStream(bos);
            serializer.serialize(document);

            sendBuffer(dataOS, bos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the length as a 4-byte big-endian int and then the bytes. size() counts bytes written
     * through dataOS, measured from after the length: for a 1200-byte buffer the first pass writes
     * all 1200, offsetWrite becomes 1200 and the loop ends. An empty buffer sends only the length
     * 0.
     */
    private void sendBuffer(DataOutputStream dataOS, byte[] buffer){
        int offsetWrite = 0;
        int numWritten = 0;
        try {
            System.out.println("length: " + buffer.length);
            dataOS.writeInt(buffer.length);
            dataOS.flush();

            int sentBefore = dataOS.size();

            while (offsetWrite < buffer.length && numWritten >= 0){
                dataOS.write(buffer, offsetWrite, buffer.length - offsetWrite);
                dataOS.flush();
                numWritten = dataOS.size() - sentBefore;
                offsetWrite += numWritten;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
