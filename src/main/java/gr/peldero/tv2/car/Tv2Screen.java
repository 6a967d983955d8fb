/*
 * Drives the car screen as a small state machine. load fetches the catalog on a background thread
 * and posts the result or error to the main thread. There it updates the fields and calls
 * invalidate, which asks the host for a new template. onGetTemplate chooses in priority order: now
 * playing, loading, error with retry, then the sectioned channel list. Tapping a row starts
 * PlaybackService and switches to the now-playing view.
 */
package gr.peldero.tv2.car;

import android.os.Handler;
import android.os.Looper;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.SectionedItemList;
import androidx.car.app.model.Template;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Single-level categorized channel list with explicit playback controls. */
public class Tv2Screen extends Screen {
    /**
     * Results are posted through a main-looper Handler, so the state fields change only on the
     * main thread, where onGetTemplate reads them.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Starts as true so the first template is the loading message, shown until the background
     * fetch finishes.
     */
    private boolean loading = true;
    private String error;
    /**
     * When non-null, the now-playing view is shown. The stop and "Κανάλια" actions clear it.
     */
    private String playingTitle;
    private List<Channel> channels;

    public Tv2Screen(CarContext carContext) {
        super(carContext);
        // Each screen instance starts fetching as soon as it is constructed.
        load();
    }

    private void load() {
        loading = true;
        // Clearing the error lets a successful retry replace the error view with the list.
        error = null;
        new Thread(() -> {
            try {
                List<Channel> loaded = Catalog.channels();
                // The loaded list is assigned inside the posted runnable, never on the worker
                // thread.
                main.post(() -> {
                    channels = loaded;
                    loading = false;
                    invalidate();
                });
            } catch (Exception e) {
                main.post(() -> {
                    // The message is the exception's simple class name, plus ": " and its message
                    // when there is one. For example, an IOException with message "timeout"
                    // becomes "IOException: timeout".
                    error = e.getClass().getSimpleName()
                            + (e.getMessage() == null ? "" : ": " + e.getMessage());
                    loading = false;
                    invalidate();
                });
            }
        }, "tv2-catalog").start();
    }

    private void play(Channel channel) {
        PlaybackService.play(getCarContext(), channel);
        // The view switches to now playing right away, without waiting for the service to report
        // that playback has started.
        playingTitle = channel.name;
        invalidate();
    }

    private void stop() {
        PlaybackService.stop(getCarContext());
        playingTitle = null;
        invalidate();
    }

    @Override
    public Template onGetTemplate() {
        // The playing state is checked first, so it takes precedence over loading and error.
        if (playingTitle != null) {
            Action stop = new Action.Builder()
                    .setTitle("Διακοπή")
                    .setOnClickListener(this::stop)
                    .build();
            Action list = new Action.Builder()
                    .setTitle("Κανάλια")
                    .setOnClickListener(() -> {
                        // This only returns to the list; the service keeps playing.
                        playingTitle = null;
                        invalidate();
                    })
                    .build();
            return new MessageTemplate.Builder("Παίζει: " + playingTitle)
                    .setTitle("TV2 — Ελληνική TV")
                    .setHeaderAction(Action.APP_ICON)
                    .addAction(stop)
                    .addAction(list)
                    .build();
        }
        if (loading) {
            return new MessageTemplate.Builder("Φόρτωση καναλιών…")
                    .setTitle("TV2 — Ελληνική TV")
                    .setHeaderAction(Action.APP_ICON)
                    .setLoading(true)
                    .build();
        }
        // A null list with no error also shows the retry view.
        if (error != null || channels == null) {
            Action retry = new Action.Builder()
                    .setTitle("Δοκιμή ξανά")
                    .setOnClickListener(this::load)
                    .build();
            return new MessageTemplate.Builder("Δεν φορτώθηκε ο κατάλογος.\n" + (error == null ? "" : error))
                    .setTitle("TV2 — Ελληνική TV")
                    .setHeaderAction(Action.APP_ICON)
                    .addAction(retry)
                    .build();
        }

        ListTemplate.Builder builder = new ListTemplate.Builder()
                .setTitle("TV2 — Ελληνική TV")
                .setHeaderAction(Action.APP_ICON)
                .setLoading(false);
        Map<String, List<Channel>> sections = sections(channels);
        // When no playable channel remains, an empty single list is set, so the template is built
        // with a list rather than with none.
        if (sections.isEmpty()) builder.setSingleList(new ItemList.Builder().build());
        for (Map.Entry<String, List<Channel>> section : sections.entrySet()) {
            ItemList.Builder items = new ItemList.Builder();
            for (Channel channel : section.getValue()) {
                Row.Builder row = new Row.Builder()
                        .setTitle(channel.name)
                        .addText(channel.category.isEmpty() ? "Ζωντανά" : channel.category + " · Ζωντανά")
                        .setOnClickListener(() -> play(channel));
                items.addItem(row.build());
            }
            // Each category name becomes a section header above its rows.
            builder.addSectionedList(SectionedItemList.create(items.build(), section.getKey()));
        }
        return builder.build();
    }

    /**
     * Groups playable channels by category into a fixed section order, with unknown categories
     * collected at the end.
     */
    private static Map<String, List<Channel>> sections(List<Channel> source) {
        String[] order = {
                "Εθνικά", "Ειδήσεις", "Ψυχαγωγία", "Αθλητικά", "Παιδικά",
                "Μουσική", "Περιφερειακά", "Κύπρος", "Θρησκευτικά",
                "Θεσμικά", "Οικονομία", "Διεθνή"
        };
        Map<String, List<Channel>> sections = new LinkedHashMap<>();
        // The LinkedHashMap is filled in this fixed order, so sections appear in it whatever the
        // catalog order. Within each section, channels keep their catalog order.
        for (String name : order) sections.put(name, new ArrayList<>());
        List<Channel> other = new ArrayList<>();
        for (Channel channel : source) {
            if (!channel.playable) continue;
            // Categories outside the fixed list, including an empty one, go to "Άλλα".
            List<Channel> list = sections.get(channel.category);
            if (list == null) other.add(channel);
            else list.add(channel);
        }
        // Empty sections are dropped while the rest keep their order.
        sections.values().removeIf(List::isEmpty);
        // "Άλλα" is inserted after the fixed sections, so it is always last. For example, playable
        // channels in "Αθλητικά", "Ειδήσεις" and "" produce Ειδήσεις, Αθλητικά, Άλλα.
        if (!other.isEmpty()) sections.put("Άλλα", other);
        return sections;
    }
}
