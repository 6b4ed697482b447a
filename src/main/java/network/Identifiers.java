/*
 * Strings sent with writeUTF and compared with equals for request types and replies, so changing a
 * value changes the protocol. The not-found statuses put ADDRESS on the wire although their
 * constant names say NODE.
 */
package network;

public class Identifiers {
    public static final String OK = "OK";
    public static final String FAILURE = "FAILURE";
    public static final String FROM_COORD_TO_ADDRESS = "COORD TO ADDRESS";
    public static final String FROM_ADDRESS_TO_ADDRESS = "ADDRESS TO ADDRESS";
    public static final String DEPARTURE_NODE_NOT_FOUND ="DEPARTURE_ADDRESS_NOT_FOUND";
    public static final String ARRIVAL_NODE_NOT_FOUND = "ARRIVAL_ADDRESS_NOT_FOUND";
    public static final String DEPARTURE_AND_ARRIVAL_NODES_NOT_FOUND ="DEPARTURE_AND_ARRIVAL_ADDRESS_NOT_FOUND";
    public static final String UNHANDLED_ERROR= "UNHANDLED_ERROR";
    public static final String NO_PATH_FOUND= "NO_PATH_FOUND";

}
