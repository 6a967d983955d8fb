/*
 * Drives the car screen end to end through AndroidAutoHost against an HTTP server on a free local
 * port, with tv2.base pointed at it so Catalog reads the files map. Tests compare the host's
 * rendered text, the posted notifications and the paths the server saw. stop destroys any running
 * PlaybackService, stops the server and clears the property, so no test inherits another's state.
 */
package gr.peldero.tv2.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import androidx.car.app.model.MessageTemplate;

import com.sun.net.httpserver.HttpServer;

import host.AndroidAutoHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The car screen, driven the way the host drives it, on a catalog served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class Tv2ScreenTest {
    private static final String CHANNELS = "/tv2/channels.json";
    /**
     * Each entry exercises one rule: 'r' is left out because its kind is none, the entry without
     * id is dropped, 'e' and 'o' take their ids as names, and 'x' has a category the screen does
     * not know.
     */
    private static final String CATALOG = "[{'id': 's', 'name': 'Σπορ', 'category': 'Αθλητικά', 'urls': ['u']},"
            + "{'id': 'x', 'name': 'Ξένο', 'category': 'Foo', 'urls': ['u']},"
            + "{'id': 'n', 'name': 'Νέα', 'category': 'Ειδήσεις', 'kind': 'hls'},"
            + "{'id': 'r', 'name': 'Ράδιο', 'category': 'Εθνικά', 'kind': 'none', 'urls': ['u']},"
            + "{'id': 'e', 'category': 'Εθνικά', 'urls': ['u']},"
            + "{'name': 'Χωρίς id', 'urls': ['u']},"
            + "{'id': 'o', 'name': '', 'urls': ['u']}]";
    private static final String TITLE = "TV2 — Ελληνική TV\n";
    /**
     * Known categories appear in the screen's own order, not the catalog's. The unknown Foo goes
     * under Άλλα, as does 'o', which has no category and so no category text. Rows are numbered
     * across sections, so Σπορ is row 3.
     */
    private static final String LIST = TITLE
            + "[Εθνικά]\n1. e — Εθνικά · Ζωντανά\n"
            + "[Ειδήσεις]\n2. Νέα — Ειδήσεις · Ζωντανά\n"
            + "[Αθλητικά]\n3. Σπορ — Αθλητικά · Ζωντανά\n"
            + "[Άλλα]\n4. Ξένο — Foo · Ζωντανά\n5. o — Ζωντανά\n";
    private static final String PLAYING = TITLE + "Παίζει: Σπορ\n1. [Διακοπή]\n2. [Κανάλια]\n";
    private static final String NOTIFICATION = "(notification) Σπορ — Ζωντανή αναπαραγωγή · TV2 [Διακοπή]\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidAutoHost host = new AndroidAutoHost();
    /**
     * A concurrent map, since the server's handler thread reads it while the test thread writes.
     */
    private final Map<String, String> files = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            String file = files.get(exchange.getRequestURI().getPath());
            byte[] body = file == null ? new byte[0] : file.getBytes(StandardCharsets.UTF_8);
            // A missing file answers 404 with no body, which Catalog reports as IOException: HTTP
            // 404.
            exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("tv2.base", "http://127.0.0.1:" + server.getAddress().getPort() + "/tv2/");
    }

    @After
    public void stop() {
        if (host.playback != null) host.playback.destroy();
        server.stop(0);
        System.clearProperty("tv2.base");
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Lists the catalog and taps "Σπορ"; returns what the host shows then. */
    private String playSport() throws Exception {
        files.put(CHANNELS, CATALOG);
        host.connect();
        host.show();
        return host.tap(3);
    }

    @Test
    public void sessionLoadsThenListsPlayableChannelsByCategory() throws Exception {
        files.put(CHANNELS, CATALOG);
        assertTrue(host.connect());
        // Before the catalog arrives the screen shows a loading message; show then waits it out.
        assertTrue(((MessageTemplate) host.screen.onGetTemplate()).isLoading());
        assertEquals(LIST, host.show());
    }

    @Test
    public void emptyCatalogGivesEmptyList() throws Exception {
        files.put(CHANNELS, "[]");
        assertTrue(host.connect());
        assertEquals(TITLE, host.show());
    }

    @Test
    public void catalogFailureShowsErrorAndRetryLoadsAgain() throws Exception {
        // The stopped server makes the fetch fail to connect. serve restarts it on a new port and
        // resets tv2.base, which Catalog rereads, so the retries then get 404, then a JSON object
        // instead of an array, then the catalog.
        server.stop(0);
        assertTrue(host.connect());
        assertTrue(host.show().startsWith(TITLE + "Δεν φορτώθηκε ο κατάλογος.\nConnectException"));
        serve();
        assertEquals(TITLE + "Δεν φορτώθηκε ο κατάλογος.\nIOException: HTTP 404\n1. [Δοκιμή ξανά]\n", host.tap(1));
        files.put(CHANNELS, "{'channels': []}");
        assertTrue(host.tap(1).startsWith(TITLE + "Δεν φορτώθηκε ο κατάλογος.\nJSONException"));
        files.put(CHANNELS, CATALOG);
        assertEquals(LIST, host.tap(1));
    }

    @Test
    public void tappedChannelPlaysItsLiveStreamInForeground() throws Exception {
        assertEquals(NOTIFICATION + PLAYING, playSport());
        // The stream request comes some time after the tap, so this polls up to 200 times at 50
        // ms, about 10 s, idling the main looper between checks.
        for (int i = 0; i < 200 && !requests.contains("/tv2/live/s.m3u8"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(requests.toString(), requests.contains("/tv2/live/s.m3u8"));
    }

    @Test
    public void channelsKeepsPlayingAndStopEndsPlayback() throws Exception {
        playSport();
        // Κανάλια goes back to the list without stopping: no service start is printed, while
        // tapping Σπορ again starts the service once more.
        assertEquals(LIST, host.tap(2));
        assertEquals(NOTIFICATION + PLAYING, host.tap(3));
        assertEquals("(service stopped)\n" + LIST, host.tap(1));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void notificationStopsPlaybackAndItsTapOpensPhoneScreen() throws Exception {
        playSport();
        // The content intent opens MainActivity; the stop action is a service start, which runs
        // only when runServices is called.
        notifications().get(0).contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        notifications().get(0).actions[0].actionIntent.send();
        assertEquals("(service stopped)\n", host.runServices());
        assertTrue(notifications().isEmpty());
    }
}
