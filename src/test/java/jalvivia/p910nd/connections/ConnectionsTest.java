/*
 * Feeds the connection classes a real loopback socket whose client has already written some bytes
 * and hung up. It checks, in order, the messages that a recording callback collects. Each
 * connection's run() is called on the test thread, so it has finished before the assertions run.
 * JUnit makes a new instance for each test, so every test starts with an empty list.
 */
package jalvivia.p910nd.connections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jalvivia.p910nd.ConnectionCallback;
import jalvivia.p910nd.Settings;
import jalvivia.sdk.IJalviViaPrintService;
import jalvivia.sdk.StandInPrintService;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assertions compare the exact sequence, so both the order and any extra entry matter.
     */
    private final List<String> reported = new ArrayList<>();
    /**
     * Keeps the message that onConnect gets and a fixed marker for the other events, and returns a
     * new StandInPrintService on every call, so no printer state is shared between calls.
     */
    private final ConnectionCallback recorder = new ConnectionCallback() {
        public void onConnect(Connection connection, String message) { reported.add(message); }
        public void onDisconnect(Connection connection) { reported.add("disconnected"); }
        public void documentReceived(Connection connection, File file) { reported.add("document"); }
        public IJalviViaPrintService getJalviviaService() { return new StandInPrintService(); }
    };

    /** The server's end of a connection whose client sent data and closed. */
    private static Socket accepted(String data) throws Exception {
        // Port 0 lets the system pick a free port on loopback. The client writes before accept, so
        // the bytes wait in the socket buffer. The resources close the client and the listening
        // socket but not the accepted one, so the caller reads the data and then end of stream.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(server.getInetAddress(), server.getLocalPort())) {
            client.getOutputStream().write(data.getBytes(StandardCharsets.US_ASCII));
            return server.accept();
        }
    }

    @Test
    public void pdfConnectionReportsAndDeletesWhatIsNotPdf() throws Exception {
        // The text does not start like a PDF, so the connection is expected to report it and drop
        // the saved file.
        new PdfConnection(app, accepted("plain text, not a PDF document"), recorder).run();
        assertEquals(List.of("Connected", "Received not PDF", "disconnected"), reported);
        // The cache's share directory must hold no file afterwards, not even the rejected one.
        assertEquals(0, new File(app.getCacheDir(), "share").list().length);
    }

    @Test
    public void bidirectionalConnectionEndsWhenThePrinterCannotConnect() throws Exception {
        Socket socket = accepted("data");
        Connection connection = new BidirectionalConnection(app, socket, recorder);
        // Settings built from the app's own state are injected before run, which reads them.
        connection.injectSettings(new Settings(app));
        long start = System.currentTimeMillis();
        connection.run();
        // run must give up on the printer within five seconds instead of waiting on it.
        assertTrue(System.currentTimeMillis() - start < 5000);
        // Unlike the PDF case, the connect message here carries the peer's loopback address.
        assertEquals(List.of("Connected 127.0.0.1", "disconnected"), reported);
        assertTrue(socket.isClosed());
    }

    @Test
    public void statusHelpersOfTheVirtualPrinter() throws Exception {
        // Only the first 2 bytes are rendered, each as two upper-case hex digits and a space, so
        // 0x0a is left out.
        assertEquals("1B 40 ", Connection.bytesToHex(new byte[]{0x1b, 0x40, 0x0a}, 2));
        byte[] buf = new byte[2];
        // Three bytes are available but the buffer holds two, so the count is capped at 2.
        assertEquals(2, Connection.readInputStreamWithTimeout(new ByteArrayInputStream(new byte[]{1, 2, 3}), buf, 5000));
        // An empty stream gives 0 once the 100 ms timeout has passed, not an exception.
        assertEquals(0, Connection.readInputStreamWithTimeout(new ByteArrayInputStream(new byte[0]), buf, 100));
    }
}
