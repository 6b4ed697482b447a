/*
 * Checks both halves of network's socket I/O on a loopback pair. Writer is expected to send
 * src/img.jpg as an int length followed by its bytes. Reader is expected to log each int type it
 * reads until the peer closes the socket.
 */
package network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class WriterReaderTest {

	@Test(timeout = 10000)
	public void writerSendsTheMapImageLengthThenItsBytes() throws Exception {
		// Three resources: the listener, the client end, and the accepted end that the code under
		// test uses.
		try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("localhost", server.getLocalPort()); Socket served = server.accept()) {
			Writer writer = new Writer(served);
			// run is called on this thread, and it returns before GetMapImage is called.
			writer.run();
			writer.GetMapImage();
			byte[] image = Files.readAllBytes(Paths.get("src/img.jpg"));
			DataInputStream in = new DataInputStream(client.getInputStream());
			assertEquals(image.length, in.readInt());
			byte[] received = new byte[image.length];
			in.readFully(received);
			assertArrayEquals(image, received);
		}
	}

	@Test(timeout = 10000)
	public void readerLogsEachTypeUntilTheSocketCloses() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("localhost", server.getLocalPort()); Socket served = server.accept()) {
			DataOutputStream out = new DataOutputStream(client.getOutputStream());
			// The client closes right after the two ints, so Reader reaches end of stream and run
			// returns.
			out.writeInt(7);
			out.writeInt(9);
			client.close();
			// Standard output is captured only around Reader's run and is restored in finally,
			// even if the run fails.
			System.setOut(new PrintStream(log, true));
			new Reader(served, null).run();
		} finally {
			System.setOut(stdout);
		}
		assertTrue(log.toString(), log.toString().contains("type:7") && log.toString().contains("type:9"));
	}
}
