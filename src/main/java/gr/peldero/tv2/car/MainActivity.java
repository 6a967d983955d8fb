/*
 * Builds the phone-side info screen entirely in code, with no XML layout. A vertical layout holds
 * a title, an explanatory text and a button that opens the TV2 web page in a browser. Every size
 * in dp goes through the dp helper, so the spacing scales with screen density.
 */
package gr.peldero.tv2.car;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Phone-side info screen; the car UI is provided by Tv2CarAppService. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // Padding is given in dp and converted to pixels, so it keeps the same physical size on
        // different screen densities.
        root.setPadding(dp(24), dp(40), dp(24), dp(24));
        root.setBackgroundColor(0xFF0B0F14);

        TextView title = new TextView(this);
        title.setText("TV2 για Android Auto");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView body = new TextView(this);
        body.setText("Η εφαρμογή εμφανίζεται στην οθόνη του αυτοκινήτου μέσα από το Android Auto:\n\n"
                + "• Λίστα καναλιών TV2 ανά κατηγορία\n"
                + "• Tap σε κανάλι = ζωντανή αναπαραγωγή\n"
                + "• Ο ήχος συνεχίζει με την οθόνη κλειδωμένη\n\n"
                + "Αν δεν τη βλέπεις στο αυτοκίνητο: Android Auto → Ρυθμίσεις → "
                + "«Προσαρμογή εφαρμογής εκκίνησης» και πρόσθεσέ την.");
        body.setTextColor(0xFFB9C4CF);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        body.setPadding(0, dp(20), 0, dp(20));
        root.addView(body);

        Button open = new Button(this);
        open.setText("Άνοιγμα TV2 στο πρόγραμμα περιήγησης");
        // If no app can handle the ACTION_VIEW intent, startActivity throws. The exception is
        // caught and ignored, so the tap then does nothing instead of crashing the screen.
        open.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://tv2.example/tv2/")));
            } catch (Exception ignored) {
            }
        });
        // With MATCH_PARENT width, the button stretches across the layout, less the root padding.
        root.addView(open, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    /**
     * Converts dp to pixels by multiplying by the display density. Adding 0.5 before the
     * truncating cast rounds to the nearest pixel: 15 dp at density 1.5 gives 22.5 + 0.5 = 23.0,
     * so 23 px.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
