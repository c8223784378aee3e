/*
 * Starts the WebSocket server from its config screen on a fixed port, connects a client and sends
 * one text message and one binary message. Each must reach the main app byte for byte. A second
 * click on the start button, followed by destroying the service, must then free the port.
 */
package jalvivia.ws;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.widget.EditText;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import jalvivia.Host;

@RunWith(RobolectricTestRunner.class)
public class WsServerTest {
    /**
     * A fixed port, so the test fails if another process holds 9201.
     */
    private static final int PORT = 9201;

    @Test
    public void messagesReachTheMainAppAndStoppingFreesThePort() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The main app is installed first, because the received messages are checked on its side.
        Host.installMainApp(app);
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ((EditText) config.findViewById(R.id.port)).setText(String.valueOf(PORT));
        config.findViewById(R.id.start).performClick();
        ServiceController<?> server = Host.startedService(app);

        WebSocketClient client = new WebSocketClient(new URI("ws://localhost:" + PORT)) {
            public void onOpen(ServerHandshake handshake) {}
            public void onMessage(String message) {}
            public void onClose(int code, String reason, boolean remote) {}
            public void onError(Exception ex) {}
        };
        boolean open = client.connectBlocking();
        // Retries at most 50 times, 100 ms apart, about five seconds in all.
        for (int i = 0; !open && i < 50; i++) { // the server binds in its own thread
            Thread.sleep(100);
            open = client.reconnectBlocking();
        }
        // Cyrillic letters are several bytes each in UTF-8, so this checks that text is passed on
        // as its UTF-8 bytes.
        byte[] text = "Привет, text job".getBytes(StandardCharsets.UTF_8);
        // 0 and 0xff cannot occur in this text, so this checks that binary frames pass through
        // unchanged.
        byte[] binary = {0x1b, 0x40, 0, (byte) 0xff, 'j', 'o', 'b', 0x0a};
        client.send(new String(text, StandardCharsets.UTF_8));
        // Each message is checked before the next is sent, so the two results cannot mix.
        assertArrayEquals(text, Host.read(app, Host.awaitSent(app, 5)));
        client.send(binary);
        assertArrayEquals(binary, Host.read(app, Host.awaitSent(app, 5)));
        client.closeBlocking();

        // The same button that started the server stops it.
        config.findViewById(R.id.start).performClick();
        server.destroy();
        Host.assertPortFrees(PORT);
    }
}
