/*
 * Robolectric tests that drive Home against a MeterServer run in the same JVM, started before each
 * test and stopped after it. System.out is redirected into printed, so tests can count the
 * requests the server logs and read the SMS text it prints. Home.client is static and outlives
 * each activity, so tearDown disconnects and clears it. Replies arrive asynchronously, so tests
 * poll with waitFor, which idles the main looper between checks. Home is built only after the
 * service binding is registered in setUp.
 */
package com.norrilor.smart.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import meterserver.MeterServer;
import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * A PF number present in stubs/readings.json; its record supplies the expected values below,
     * such as meter TN-0042 and readings 5230 and 5010.
     */
    private static final String KNOWN_PF = "10421";
    /**
     * Collects everything printed during a test, including the server's "request:" lines and the
     * SMS text; the PrintStream in setUp flushes automatically.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;
    private MeterServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Saved so that tearDown can put the real stream back after each test.
        stdout = System.out;
        System.setOut(new PrintStream(printed, true));
        app = RuntimeEnvironment.getApplication();
        // Binding Paho's service is the host's part.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                Robolectric.buildService(MqttService.class).create().get().onBind(new Intent(app, MqttService.class)));
        server = startServer();
    }

    @After
    public void tearDown() throws Exception {
        // A connection left open from one test would otherwise make connected() true in the next
        // one before its own Home has connected.
        if (Home.client != null && Home.client.isConnected()) {
            Home.client.disconnect();
        }
        Home.client = null;
        // Null when a test stopped the server and did not restart it.
        if (server != null) {
            server.stop();
        }
        // Restored last, so anything printed while disconnecting and stopping still goes to
        // printed.
        System.setOut(stdout);
    }

    @Test
    public void homeOpensWithItsViewsAndConnects() {
        Home home = connectedHome();
        assertTrue(home.submit.isShown() && home.d_graph.isShown() && home.smsbtn.isShown() && home.pf.isShown()
                && home.phno.isShown());
        // Before any PF is submitted, all nine fields in readingShown order hold the "--"
        // placeholder.
        assertEquals(Arrays.asList("--", "--", "--", "--", "--", "--", "--", "--", "--"), readingShown(home));
    }

    @Test
    public void phoneNumberMustHaveTenDigitsThatStayVisible() {
        Home home = connectedHome();
        home.phno.setText("9876543210");
        assertNull(home.phno.getError());
        // The transformed text equals the raw digits, so the field does not mask what is typed.
        assertEquals("9876543210",
                home.phno.getTransformationMethod().getTransformation(home.phno.getText(), home.phno).toString());
        home.phno.setText("98765432101");
        assertEquals("Enter valid number", home.phno.getError().toString());
    }

    @Test
    public void readingByPf() {
        Home home = connectedHome();
        // An empty PF only raises an alert; the request count of 2 at the end shows nothing was
        // sent.
        home.submit.performClick();
        assertEquals("Please fill all fields!!", latestMessage());

        home.pf.setText("99999");
        home.submit.performClick();
        waitFor(() -> "Invalid PF number!".equals(latestMessage()));

        home.pf.setText(KNOWN_PF);
        home.submit.performClick();
        // The meter field is filled from the asynchronous reply, so waiting on it marks when the
        // whole reading has arrived.
        waitFor(() -> home.d_meter.getText().toString().equals("TN-0042"));
        assertEquals(Arrays.asList("Chennai", "R. Kumar", "01-10-2026", "31-10-2026", "TN-0042", "5230", "5010", "220",
                "1320.00"), readingShown(home));
        // The empty PF sent nothing: the server saw the two other requests alone.
        assertEquals(2, requestsSeen("get_meter_reading_data"));
    }

    @Test
    public void graphShowsTheTwoReadingsAsBars() {
        Home home = connectedHome();
        // With no reading loaded, Home passes non-numeric values, so Graph adds no columns.
        assertEquals(0, openGraph(home).getChildCount());

        home.pf.setText(KNOWN_PF);
        home.submit.performClick();
        waitFor(() -> home.d_meter.getText().toString().equals("TN-0042"));
        LinearLayout bars = openGraph(home);
        assertEquals(2, bars.getChildCount());
        ViewGroup prev = (ViewGroup) bars.getChildAt(0);
        ViewGroup current = (ViewGroup) bars.getChildAt(1);
        assertEquals("5010", ((TextView) prev.getChildAt(0)).getText().toString());
        assertEquals("5230", ((TextView) current.getChildAt(0)).getText().toString());
        int prevHeight = prev.getChildAt(1).getLayoutParams().height;
        int currentHeight = current.getChildAt(1).getLayoutParams().height;
        // Graph scales each bar by reading / max, so the height ratio should be 5010 / 5230 ≈
        // 0.958, allowing for pixel truncation.
        assertEquals(5010.0 / 5230, (double) prevHeight / currentHeight, 0.01);
    }

    @Test
    public void smsOfTheReading() {
        Home home = connectedHome();
        home.smsbtn.performClick();
        // The PF is checked before the phone number, so the alerts come in this order.
        assertEquals("Enter the pf!!", latestMessage());
        home.pf.setText(KNOWN_PF);
        home.smsbtn.performClick();
        assertEquals("Enter the phone number!!", latestMessage());

        home.phno.setText("9876543210");
        home.smsbtn.performClick();
        waitFor(() -> "SMS sent".equals(ShadowToast.getTextOfLatestToast()));
        // The server prints the SMS instead of sending it, so the text is read from printed.
        assertTrue(printed.toString().contains("SMS to 9876543210: Meter TN-0042 of R. Kumar"));
        // The two alerts sent nothing.
        assertEquals(1, requestsSeen("sms_meter_reading_data"));
    }

    @Test
    public void locationsAreSavedAndLoadedAtTheNextStart() throws Exception {
        Home home = connectedHome();
        File config = new File(app.getFilesDir(), "config.txt");
        // The locations come from get_locations in the order of the records, and Home writes them
        // to config.txt as a JSON array.
        waitFor(() -> home.LOCS.size() == 2);
        assertEquals("Successfully added", ShadowToast.getTextOfLatestToast());
        assertEquals("[\"Chennai\",\"Madurai\"]", new String(Files.readAllBytes(config.toPath()), "UTF-8"));
        assertEquals(Arrays.asList("Chennai", "Madurai"), home.LOCS);

        // With the server gone, the second Home can only get its locations from config.txt.
        server.stop();
        server = null;
        Home again = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals(Arrays.asList("Chennai", "Madurai"), again.LOCS);
    }

    @Test
    public void unreachableServerOffersToConnectAgain() throws Exception {
        // Stopped before Home is built, so its first connection attempt fails.
        server.stop();
        server = null;
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        waitFor(() -> "Server Reachability".equals(latestMessage()));
        // Kept because the later "Connection failed" dialog replaces it as the latest.
        Dialog unreachable = ShadowDialog.getLatestDialog();

        home.pf.setText(KNOWN_PF);
        home.submit.performClick();
        waitFor(() -> "Connection failed. Please try again.".equals(latestMessage()));

        server = startServer();
        // button1 is the dialog's positive button; it is clicked only after the server is back up,
        // so the reconnect can succeed.
        unreachable.findViewById(android.R.id.button1).performClick();
        waitFor(this::connected);
    }

    @Test
    public void lostConnectionOffersToReconnect() throws Exception {
        Home home = connectedHome();
        // Stopping the broker drops Home's connection, which raises the lost-connection dialog.
        server.stop();
        server = null;
        waitFor(() -> "Connection Lost. Want to Reconnect?".equals(latestMessage()));
        Dialog lost = ShadowDialog.getLatestDialog();

        server = startServer();
        lost.findViewById(android.R.id.button1).performClick();
        waitFor(this::connected);
        home.pf.setText(KNOWN_PF);
        home.submit.performClick();
        waitFor(() -> home.d_meter.getText().toString().equals("TN-0042"));
    }

    private static MeterServer startServer() throws Exception {
        // The path is relative to the working directory of the test run.
        MeterServer server = new MeterServer("stubs/readings.json");
        server.start();
        return server;
    }

    private Home connectedHome() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Connected, subscribed, and the locations fetched: nothing of the start is left to arrive.
        waitFor(() -> connected() && !home.LOCS.isEmpty());
        return home;
    }

    private boolean connected() {
        return Home.client != null && Home.client.isConnected();
    }

    private LinearLayout openGraph(Home home) {
        home.d_graph.performClick();
        // getNextStartedActivity removes the intent it returns, so each call needs its own click.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Graph.class.getName(), intent.getComponent().getClassName());
        // Graph is built from Home's intent, so the extras Home set are what it draws.
        return Robolectric.buildActivity(Graph.class, intent).setup().get().findViewById(R.id.bars);
    }

    private long requestsSeen(String req) {
        // Counts the lines MeterServer prints for each incoming request whose req field matches;
        // this depends on "req" being printed first.
        return printed.toString().lines().filter(line -> line.startsWith("request: {\"req\":\"" + req + "\"")).count();
    }

    private static List<String> readingShown(Home home) {
        List<String> shown = new ArrayList<>();
        for (TextView field : Arrays.asList(home.d_loc, home.d_name, home.d_from, home.d_to, home.d_meter,
                home.d_current, home.d_prev, home.d_billable, home.d_amount)) {
            shown.add(field.getText().toString());
        }
        return shown;
    }

    private static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog, or one without a message view, this returns null, so waitFor keeps
        // polling instead of failing with a NullPointerException.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) {
        // The overall limit is 15 seconds, after which the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs tasks queued on the main thread, so that results handed to it are applied
            // between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives the broker and the MQTT client threads time to make
                // progress.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
