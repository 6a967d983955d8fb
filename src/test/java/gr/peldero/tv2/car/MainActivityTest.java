/*
 * Checks the phone screen under Robolectric: it must be the launcher activity and show a title, a
 * description and a button. The button must open the default base address in a browser, or start
 * nothing when none is installed. Views are read by position, so reordering the layout's first
 * three children breaks both tests.
 */
package gr.peldero.tv2.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches the screen as the launcher does and returns its title, text and button. */
    private ViewGroup launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher entry names another activity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The content frame's first child is the activity's root layout, whose children the tests
        // read by index.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void showsInfoAndButtonOpensSite() {
        ViewGroup root = launch();
        assertEquals("TV2 για Android Auto", ((TextView) root.getChildAt(0)).getText().toString());
        assertTrue(((TextView) root.getChildAt(1)).getText().toString().contains("Λίστα καναλιών TV2 ανά κατηγορία"));
        Button open = (Button) root.getChildAt(2);
        assertEquals("Άνοιγμα TV2 στο πρόγραμμα περιήγησης", open.getText().toString());
        open.performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://tv2.example/tv2/", view.getDataString());
        // The packaged resources answer to the hand-written R.java's ids.
        assertEquals("TV2 για Android Auto", app.getString(R.string.app_name));
    }

    @Test
    public void buttonDoesNothingWithoutBrowser() {
        ViewGroup root = launch();
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, so the test passes only if the click copes with that and
        // starts nothing.
        shadowOf(app).checkActivities(true);
        root.getChildAt(2).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
