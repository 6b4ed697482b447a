/*
 * Sends an image file to a socket's client as a 4-byte length followed by the raw bytes. run must
 * be called before GetMapImage, because run opens the output stream that GetMapImage writes to.
 */
package network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;

public class Writer implements Runnable {
    private Socket sock;
    private DataOutputStream dataOS;

    public Writer(Socket s){
        sock = s;
    }

    public void run(){
        try {
            dataOS = new DataOutputStream(sock.getOutputStream());
        } catch(IOException e) {
            e.printStackTrace();
        }
        System.out.println("Now listening : server Reader for client " + sock.getInetAddress().getHostAddress() + ":" + sock.getLocalPort());
    }

    public void GetMapImage() {

        File file = new File("src/img.jpg");

        try (FileInputStream fis = new FileInputStream(file)) {
            // The long length goes through a string to reach an int, so a file of 2^31 bytes or
            // more throws NumberFormatException; that, a missing file, or a null stream is only
            // printed by the catch.
            byte[] buffer = new byte[Integer.parseInt(Long.toString(file.length()))];
            new DataInputStream(fis).readFully(buffer);
            dataOS.writeInt(buffer.length);
            dataOS.write(buffer);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
