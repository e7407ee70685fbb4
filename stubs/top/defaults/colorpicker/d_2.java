// Stand-in for the colour picker popup library (not served): a plain colour-choosing dialog with
// swatches (content description "#RRGGBB"), optional preview, hex value and brightness slider; OK
// answers the chosen colour.
package top.defaults.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Shows an AlertDialog of twelve swatches, six per row, with optional preview box, hex label and
 * 0–100 brightness slider; OK answers the last computed colour. Each refresh keeps the base
 * colour's hue and saturation and takes its value from the slider, and a swatch click resets the
 * slider to 100.
 */
public class d_2 {
    private static final int[] SWATCHES = {Color.RED, 0xFFFF9800, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
            0xFF9C27B0, Color.MAGENTA, 0xFF795548, Color.GRAY, Color.BLACK, Color.WHITE};

    /** The observer of the chosen colour. */
    public interface e_2 {
        void b(int color);
    }

    /** The builder. */
    public static class d_3 {
        final Context context;
        int initialColor = Color.BLACK;
        boolean brightness, preview, value;
        String okTitle = "OK", cancelTitle = "Cancel";

        public d_3(Context context) { this.context = context; }

        public d_3 m(int color) { initialColor = color; return this; }

        /** Shows a brightness slider. */
        public d_3 l(boolean enable) { brightness = enable; return this; }

        public d_3 n(String title) { okTitle = title; return this; }

        public d_3 k(String title) { cancelTitle = title; return this; }

        /** Shows a preview box of the current colour. */
        public d_3 o(boolean show) { preview = show; return this; }

        /** Shows the current colour's hex value. */
        public d_3 p(boolean show) { value = show; return this; }

        public d_2 j() { return new d_2(this); }
    }

    private final d_3 opts;
    private int base, color;
    private final float[] hsv = new float[3];

    d_2(d_3 options) {
        opts = options;
        color = base = options.initialColor;
    }

    /** Shows the popup; OK answers observer.b(colour). */
    public void g(final e_2 observer) {
        Context c = opts.context;
        int px = (int) (36 * c.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(px / 2, px / 2, px / 2, px / 2);
        final View previewBox = new View(c);
        final TextView hex = new TextView(c);
        final SeekBar bar = new SeekBar(c);
        bar.setMax(100);
        Color.colorToHSV(base, hsv);
        bar.setProgress(Math.round(hsv[2] * 100));
        final Runnable refresh = () -> {
            Color.colorToHSV(base, hsv);
            hsv[2] = bar.getProgress() / 100f;
            // Without the slider the swatch or initial colour is answered unchanged, so the slider
            // position is ignored.
            color = opts.brightness ? Color.HSVToColor(hsv) : base;
            previewBox.setBackgroundColor(color);
            hex.setText(String.format("#%06X", color & 0xFFFFFF));
        };
        LinearLayout row = null;
        for (int i = 0; i < SWATCHES.length; i++) {
            if (i % 6 == 0) {
                row = new LinearLayout(c);
                root.addView(row);
            }
            final int swatch = SWATCHES[i];
            View v = new View(c);
            v.setBackgroundColor(swatch);
            v.setContentDescription(String.format("#%06X", swatch & 0xFFFFFF));
            v.setOnClickListener(view -> {
                base = swatch;
                bar.setProgress(100);
                refresh.run();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px, px);
            lp.setMargins(4, 4, 4, 4);
            row.addView(v, lp);
        }
        if (opts.preview) root.addView(previewBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px));
        if (opts.value) root.addView(hex);
        if (opts.brightness) {
            root.addView(bar);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar s, int p, boolean user) { refresh.run(); }
                @Override public void onStartTrackingTouch(SeekBar s) { }
                @Override public void onStopTrackingTouch(SeekBar s) { }
            });
        }
        refresh.run();
        new AlertDialog.Builder(c).setView(root)
                .setPositiveButton(opts.okTitle, (d, w) -> observer.b(color))
                .setNegativeButton(opts.cancelTitle, null)
                .show();
    }
}
