/*
 * Counts and logs each 4-byte int read from a socket's input, looping until a read throws an
 * IOException such as end of stream, then logs the client host and local port.
 */
package network;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

public class Reader implements Runnable {
    private Socket sock;
    private DataInputStream dataIS;

    public Reader(Socket s, Writer w){
        sock = s;
    }

    public void run(){
        int i = 0;
        try {
            dataIS = new DataInputStream(sock.getInputStream());
            while (true) {
               int type = dataIS.readInt();
                // i starts at zero, so the first message is logged as #1.
                System.out.println("Reading message #" + (i + 1));
                System.out.println("type:" + type);
                i++;
            }
        } catch (IOException e){
            e.printStackTrace();
        }
        System.out.println("Now listening : server Reader for client " + sock.getInetAddress().getHostAddress() + ":" + sock.getLocalPort());
    }
}
