package utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.jjoe64.graphview.LineGraphView;
import com.quasarel.android.localwifispeedtesterpro.R;

import java.util.Arrays;
import java.util.Locale;

/**
 * Dialogs, theme and unit helpers shared by the screens and tasks. Speeds are held in kbit/s and
 * shown in the data rate unit chosen in the settings, by index: 0 Mbit/s, 1 MB/s, 2 kbit/s, 3 KB/s.
 */
public class DialogUtils {

    private static final String[] UNITS = {"Mbit/s", "MB/s", "kbit/s", "KB/s"};
    private static final String[] SIZE_UNITS = {"Mbit", "MB", "kbit", "KB"};
    /**
     * How many kbit/s one of each unit holds, in the order of UNITS. 1 MB/s is 8 bit x 1000 = 8000
     * kbit/s. UNITS, SIZE_UNITS and this array must keep the same length and order.
     */
    private static final float[] KBIT_PER_UNIT = {1000f, 8000f, 1f, 8f};

    public interface ResultListener {
        void onResult(String result);
    }

    /**
     * An index outside 0..3 falls back to Mbit/s, so a bad stored setting never throws here.
     */
    private static int unit(int index) {
        return index >= 0 && index < UNITS.length ? index : 0;
    }

    public static String getUnitSuffix(int unitIndex) {
        return UNITS[unit(unitIndex)];
    }

    /** Index of a data rate unit label, e.g. "MB/s" gives 1; unknown labels give 0. */
    public static int parseDataRateUnit(String label) {
        // Matching is exact and case-sensitive: "mb/s" is not found, so indexOf gives -1 and unit
        // turns that into 0.
        return unit(Arrays.asList(UNITS).indexOf(label));
    }

    /** kbit/s to the unit, e.g. 12500 kbit/s is 12.5 Mbit/s. */
    public static float convertSpeed(float kbitPerSec, int unitIndex) {
        return kbitPerSec / KBIT_PER_UNIT[unit(unitIndex)];
    }

    /** A value in the unit back to kbit/s. */
    public static double toDataRate(double value, int unitIndex) {
        return value * KBIT_PER_UNIT[unit(unitIndex)];
    }

    public static float roundSpeed(float kbitPerSec, int unitIndex) {
        // Rounds to two decimals. 12346 kbit/s in Mbit/s is 12.346, times 100 rounds to 1235, so
        // the result is 12.35.
        return Math.round(convertSpeed(kbitPerSec, unitIndex) * 100) / 100f;
    }

    public static String formatSpeed(float kbitPerSec, int unitIndex) {
        // Locale.US keeps a dot as the decimal mark whatever the device locale is.
        return String.format(Locale.US, "%.2f %s", convertSpeed(kbitPerSec, unitIndex), getUnitSuffix(unitIndex));
    }

    public static String formatSpeedTitle(float kbitPerSec, int unitIndex) {
        return "A: " + formatSpeed(kbitPerSec, unitIndex);
    }

    public static String formatSpeedLabel(float value, int unitIndex, String suffix) {
        // Mbit/s and MB/s (indices 0 and 1) get one decimal, and kbit/s and KB/s get none. The
        // index is not clamped here, so a negative index also gets one decimal.
        return String.format(Locale.US, unitIndex < 2 ? "%.1f %s" : "%.0f %s", value, suffix);
    }

    public static String formatDataRate(float value, int unitIndex, String postfix) {
        // The format depends only on the value: one decimal below 10 and none from 10 up. So 9.46
        // gives "9.5" and 12.7 gives "13". The postfix is appended with no space.
        return String.format(Locale.US, value < 10 ? "%.1f%s" : "%.0f%s", value, postfix);
    }

    /** Bytes in the size unit of the index (Mbit, MB, kbit, KB), e.g. 2,000,000 bytes with 1 is 2 MB. */
    public static float roundTo(long bytes, int unitIndex) {
        // bytes * 8 is done in long arithmetic before the float division. It overflows only above
        // about 1.15e18 bytes.
        return bytes * 8 / 1000f / KBIT_PER_UNIT[unit(unitIndex)];
    }

    public static String formatDataSize(long bytes, int unitIndex) {
        return String.format(Locale.US, "%.2f %s", roundTo(bytes, unitIndex), SIZE_UNITS[unit(unitIndex)]);
    }

    /** Bytes to megabytes with the given decimals, e.g. 1,754,000 with 2 is 1.75. */
    public static double toMegabytes(long bytes, int decimals) {
        double f = Math.pow(10, decimals);
        return Math.round(bytes / 1e6 * f) / f;
    }

    public static int clampValue(int value, int min) {
        return Math.max(value, min);
    }

    /** Down to a multiple of step, at least one step, e.g. 620 with 50 is 600. */
    public static int normalize(int value, int step) {
        // Integer division truncates. A value below one step, such as 30 with 50, gives 50. A step
        // of 0 throws ArithmeticException.
        return Math.max(step, value / step * step);
    }

    public static Integer parseInteger(String s) {
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42. Null input, empty input and
            // non-numeric input all end in the catch and give null.
            return Integer.valueOf(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    public static int valueOrDefault(Integer value, int def) {
        return value == null ? def : value;
    }

    public static void setZoomable(LineGraphView graphView, boolean zoomable) {
        graphView.setScalable(zoomable);
    }

    public static void applySmoothScroll(LineGraphView graphView, boolean smoothScroll) {
        graphView.setScrollable(smoothScroll);
    }

    /** "dark" or "light", from the label saved by the theme preference. */
    public static String getSelectedTheme(Context context) {
        // The stored value is a radio label, with "radioLight" as the default. Any label
        // containing "dark", in any letter case, selects the dark theme.
        String label = PreferenceManager.getDefaultSharedPreferences(context).getString("radioGroupPrefTheme", "radioLight");
        return label.toLowerCase(Locale.US).contains("dark") ? "dark" : "light";
    }

    /** Light text for every text view under root, for the dark background. */
    public static void applyDarkTheme(View root, Activity activity) {
        // ToggleButton is itself a CompoundButton, so it is named separately to keep it with the
        // plain buttons.
        if (root instanceof Button && (!(root instanceof CompoundButton) || root instanceof ToggleButton)) {
            // A button keeps its own light face and dark label; switches and radio buttons sit on the dark background.
            return;
        }
        // Button extends TextView, so the button case must be checked before this one. The
        // children of a TextView are never visited.
        if (root instanceof TextView) {
            ((TextView) root).setTextColor(activity.getResources().getColor(R.color.default_foreground_color_dark));
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                applyDarkTheme(((ViewGroup) root).getChildAt(i), activity);
            }
        }
    }

    private static int dialogTheme(String theme) {
        // Null, or any name without "dark", gives the light dialog. Unlike getSelectedTheme, this
        // check is case-sensitive.
        return theme != null && theme.contains("dark") ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
    }

    public static AlertDialog.Builder createDialogBuilder(Context context, String theme) {
        return new AlertDialog.Builder(context, dialogTheme(theme));
    }

    public static ProgressDialog createProgressDialog(Context context, String theme) {
        return new ProgressDialog(context, dialogTheme(theme));
    }

    /** Sets the start toggle back to "start" once a test or server run has ended. */
    public static void resetToggle(final Activity activity, final ToggleButton toggle, String theme) {
        // Posted to the UI thread, so callers may call this from a background thread when a run
        // ends.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toggle.setChecked(false);
                toggle.setEnabled(true);
            }
        });
    }

    /** Options of the SDK's internet test: its defaults. */
    public static SpeedTestOptions buildOptions() {
        return new SpeedTestOptions();
    }
}
