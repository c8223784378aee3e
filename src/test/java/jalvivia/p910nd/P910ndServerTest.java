package jalvivia.p910nd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import jalvivia.Host;
import jalvivia.sdk.StandInPrintService;

@RunWith(RobolectricTestRunner.class)
public class P910ndServerTest {
    private static final int PORT = 9101;
    private Application app;
    private StandInPrintService printer;
    private ServiceController<?> server;
    private ConfigActivity config;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        printer = Host.installMainApp(app);
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) stop();
    }

    /** Fills in the settings screen as a user does and presses start. */
    private void start(int mode, String encode, String printerName) throws Exception {
        config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ((EditText) config.findViewById(R.id.port)).setText(String.valueOf(PORT));
        ((Spinner) config.findViewById(R.id.mode)).setSelection(mode);
        ((EditText) config.findViewById(R.id.encode)).setText(encode);
        ((EditText) config.findViewById(R.id.printer_name)).setText(printerName);
        config.findViewById(R.id.start).performClick();
        server = Host.startedService(app);
    }

    private void stop() {
        config.findViewById(R.id.start).performClick();
        server.destroy();
        server = null;
    }

    private static void send(byte[] data) throws Exception {
        try (Socket client = new Socket("localhost", PORT)) {
            client.getOutputStream().write(data);
        }
    }

    @Test
    public void rawJobOver15BytesReachesTheMainApp() throws Exception {
        start(Settings.MODE_RAW, "UTF-8", "");
        byte[] job = "\u001b@raw job for the printer\n".getBytes(StandardCharsets.US_ASCII);
        try (Socket client = new Socket("localhost", PORT)) {
            client.getOutputStream().write(job);
            long end = System.currentTimeMillis() + 5000;
            while (!"Connected to 127.0.0.1".equals(Host.notification(app, P910ndService.NOTIFICATION_ID))
                    && System.currentTimeMillis() < end) Thread.sleep(20);
            assertEquals("Connected to 127.0.0.1", Host.notification(app, P910ndService.NOTIFICATION_ID));
        }
        Intent sent = Host.awaitSent(app, 5);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(P910ndService.MAIN_APP, sent.getPackage());
        assertArrayEquals(job, Host.read(app, sent));

        send("15 bytes only..".getBytes(StandardCharsets.US_ASCII));
        assertNull(Host.awaitSent(app, 1));
    }

    @Test
    public void pdfModeHandsOnOnlyPdf() throws Exception {
        start(Settings.MODE_PDF, "UTF-8", "");
        byte[] pdf = "%PDF-1.4\n1 0 obj << >> endobj\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        send(pdf);
        Intent sent = Host.awaitSent(app, 5);
        assertEquals("application/pdf", sent.getType());
        assertArrayEquals(pdf, Host.read(app, sent));

        send("plain text, not a PDF document".getBytes(StandardCharsets.US_ASCII));
        assertNull(Host.awaitSent(app, 1));
    }

    @Test
    public void textModeConvertsFromTheSetEncoding() throws Exception {
        start(Settings.MODE_TEXT, "windows-1251", "");
        send("Привет, принтер!\r\nline 2".getBytes(Charset.forName("windows-1251")));
        assertArrayEquals("Привет, принтер!\nline 2\n".getBytes(StandardCharsets.UTF_8),
                Host.read(app, Host.awaitSent(app, 5)));
        stop();

        start(Settings.MODE_TEXT, "UTF-8", "");
        byte[] utf8 = "Привет, принтер!\r\nline 2".getBytes(StandardCharsets.UTF_8);
        send(utf8);
        assertArrayEquals(utf8, Host.read(app, Host.awaitSent(app, 5)));
    }

    @Test
    public void virtualPrinterAnswersStatusAndHandsOnTheJobWhenQuiet() throws Exception {
        start(Settings.MODE_VIRTUAL_PRINTER, "UTF-8", "");
        byte[] job = "virtual printer job body".getBytes(StandardCharsets.US_ASCII);
        try (Socket client = new Socket("localhost", PORT)) {
            OutputStream out = client.getOutputStream();
            InputStream in = client.getInputStream();
            out.write(new byte[]{0x10, 0x04});
            assertEquals(0x12, in.read());
            out.write(job);
            assertArrayEquals(new byte[]{0x14, 0, 0, 0x0F}, in.readNBytes(4));
            assertNull(Host.awaitSent(app, 2));
            Intent sent = Host.awaitSent(app, 15);
            assertArrayEquals(("\u0010\u0004" + "virtual printer job body").getBytes(StandardCharsets.US_ASCII),
                    Host.read(app, sent));
        }
    }

    @Test
    public void bidirectionalBridgesClientAndNamedPrinter() throws Exception {
        start(Settings.MODE_BIDIRECTIONAL, "UTF-8", "Stand-in printer");
        byte[] data = "\u001bv status request".getBytes(StandardCharsets.US_ASCII);
        try (Socket client = new Socket("localhost", PORT)) {
            client.getOutputStream().write(data);
            assertArrayEquals(data, client.getInputStream().readNBytes(data.length));
        }
        assertEquals("Stand-in printer", printer.printer);
        assertArrayEquals(data, printer.printed.toByteArray());
    }

    @Test
    public void settingsAreKeptAndStoppingFreesThePort() throws Exception {
        start(Settings.MODE_TEXT, "windows-1251", "Stand-in printer");
        stop();
        Host.assertPortFrees(PORT);

        config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        assertEquals(String.valueOf(PORT), ((EditText) config.findViewById(R.id.port)).getText().toString());
        assertEquals(Settings.MODE_TEXT, ((Spinner) config.findViewById(R.id.mode)).getSelectedItemPosition());
        assertEquals("windows-1251", ((EditText) config.findViewById(R.id.encode)).getText().toString());
        assertEquals("Stand-in printer", ((EditText) config.findViewById(R.id.printer_name)).getText().toString());
    }
}
