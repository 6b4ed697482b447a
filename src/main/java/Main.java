/*
 * Runs the route server on TCP port 50000: bus identifiers and the map are loaded once, then every
 * accepted socket gets a Connection on its own thread.
 */
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import network.Connection;

import schedule.BusSchedule;

import trip.Map;

public class Main {
    public static void main(String[] args) throws IOException {
        int PORT = 50000;
        System.out.println("Server is now running on port " + PORT);
        ServerSocket serverSocket = new ServerSocket(PORT);

        BusSchedule.readXmlBusId();

        Map map = new Map();
        map.deserialize("./src/map.xml");
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                System.out.println("Client address : " + socket.getInetAddress());
                new Thread(new Connection(socket, map)).start();
            }
        } catch (Exception e) {
            System.out.println("Could not accept connection attempt");
            e.printStackTrace();
        }
    }
}
