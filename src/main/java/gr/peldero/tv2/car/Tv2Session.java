package gr.peldero.tv2.car;

import android.content.Intent;

import androidx.car.app.Screen;
import androidx.car.app.Session;

/** Creates the browsable channel list screen for each Android Auto session. */
public class Tv2Session extends Session {
    @Override
    public Screen onCreateScreen(Intent intent) {
        // A fresh screen per session means the catalog is loaded anew each time.
        return new Tv2Screen(getCarContext());
    }
}
