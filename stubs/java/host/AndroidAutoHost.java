/*
 * Plays both launcher and car host under Robolectric. run launches the launcher activity and
 * prints its views, then connects through the app's host validator and session and turns typed
 * numbers into clicks. Tests call connect, show, tap and runServices directly. Each show rebuilds
 * clickable, so a number refers to the last template shown, and playback keeps one PlaybackService
 * until it stops itself.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.car.app.HostInfo;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarText;
import androidx.car.app.model.Item;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.SectionedItemList;
import androidx.car.app.model.Template;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;

import gr.peldero.tv2.car.PlaybackService;
import gr.peldero.tv2.car.Tv2CarAppService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's launcher and the Android Auto host, which no registry serves. Under
 * Robolectric and the car library's test harness it launches MainActivity, connects to
 * Tv2CarAppService, prints each template as text, taps the row or action whose number is typed,
 * and runs the services that the app starts as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoHost {
    /** The package of the host that connects. */
    static final String HOST = "com.google.android.projection.gearhead";

    public Screen screen;
    public ServiceController<PlaybackService> playback;
    private final List<Object> clickable = new ArrayList<>();
    private int startId;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AndroidAutoHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity phone = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println("== Phone");
        print(phone.findViewById(android.R.id.content));
        System.out.println("== Car");
        if (!connect()) {
            System.out.println("Host " + HOST + " refused.");
            return;
        }
        System.out.println("Host " + HOST + " allowed.");
        System.out.print(show());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                System.out.print(tap(Integer.parseInt(line.trim())));
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                System.out.println("Type the number of a row or action.");
            }
        }
    }

    private static void print(View view) {
        if (view instanceof Button) System.out.println("[" + ((Button) view).getText() + "]");
        else if (view instanceof TextView) System.out.println(((TextView) view).getText());
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Connects as the host does; false when the app's host validator refuses this host. */
    public boolean connect() {
        Application app = RuntimeEnvironment.getApplication();
        // The app runs as a debug build, as car apps do on a desktop head unit.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Tv2CarAppService service = Robolectric.setupService(Tv2CarAppService.class);
        // The host's uid here is this process's own, whereas Android Auto connects under its own
        // uid.
        if (!service.createHostValidator().isValidHost(new HostInfo(HOST, Process.myUid()))) return false;
        TestCarContext car = TestCarContext.createCarContext(app);
        new SessionController(service.onCreateSession(), car, new Intent()).moveToState(Lifecycle.State.RESUMED);
        screen = car.getCarService(TestScreenManager.class).getTop();
        new ScreenController(screen).moveToState(Lifecycle.State.RESUMED);
        return true;
    }

    /** The screen's template as text, waiting (at most 20 s) while it loads. */
    public String show() throws InterruptedException {
        Template template = screen.onGetTemplate();
        for (int i = 0; i < 400 && loading(template); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            template = screen.onGetTemplate();
        }
        return text(template);
    }

    /** Taps row or action n of the last template shown, then shows what follows. */
    public String tap(int n) throws InterruptedException {
        Object item = clickable.get(n - 1);
        (item instanceof Row ? ((Row) item).getOnClickDelegate() : ((Action) item).getOnClickDelegate())
                .sendClick(new OnDoneCallback() {});
        shadowOf(Looper.getMainLooper()).idle();
        return runServices() + show();
    }

    /** Runs each service start that the app asked for, and prints the notification it posts. */
    public String runServices() {
        StringBuilder out = new StringBuilder();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Services start only when this runs, after a tap or when a test calls it, whereas
            // Android starts them by itself; one instance is reused until it stops itself.
            if (playback == null) playback = Robolectric.buildService(PlaybackService.class, intent).create();
            playback.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(playback.get()).isStoppedBySelf()) {
                playback.destroy();
                playback = null;
                out.append("(service stopped)\n");
                continue;
            }
            Notification notification = shadowOf(playback.get()).getLastForegroundNotification();
            out.append("(notification) ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" — ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : notification.actions) out.append(" [").append(action.title).append(']');
            out.append('\n');
        }
        return out.toString();
    }

    private static boolean loading(Template template) {
        return template instanceof MessageTemplate && ((MessageTemplate) template).isLoading()
                || template instanceof ListTemplate && ((ListTemplate) template).isLoading();
    }

    private String text(Template template) {
        StringBuilder out = new StringBuilder();
        clickable.clear();
        List<Action> actions = new ArrayList<>();
        if (template instanceof MessageTemplate) {
            MessageTemplate message = (MessageTemplate) template;
            out.append(string(message.getTitle())).append('\n').append(string(message.getMessage()));
            out.append(message.isLoading() ? " (loading)\n" : "\n");
            actions = message.getActions();
        } else if (template instanceof ListTemplate) {
            ListTemplate list = (ListTemplate) template;
            out.append(string(list.getTitle())).append('\n');
            if (list.getSingleList() != null) rows(list.getSingleList(), out);
            for (SectionedItemList section : list.getSectionedLists()) {
                out.append("[").append(string(section.getHeader())).append("]\n");
                rows(section.getItemList(), out);
            }
        }
        for (Action action : actions) {
            clickable.add(action);
            out.append(clickable.size()).append(". [").append(string(action.getTitle())).append("]\n");
        }
        return out.toString();
    }

    private void rows(ItemList items, StringBuilder out) {
        for (Item item : items.getItems()) {
            Row row = (Row) item;
            clickable.add(row);
            out.append(clickable.size()).append(". ").append(string(row.getTitle()));
            for (CarText text : row.getTexts()) out.append(" — ").append(string(text));
            out.append('\n');
        }
    }

    private static String string(CarText text) {
        return text == null ? "" : text.toCharSequence().toString();
    }
}
