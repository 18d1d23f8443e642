/*
 * Counts app launches in a private preferences file and, from the third counted launch on, shows a
 * rating dialog. Its buttons either open the app's store page, stop the prompts for good, or
 * restart the count. onAppLaunched must run first, because it stores the package name that the
 * store links use. The same editor carries the incremented count and the shown flag, and the
 * button handlers reuse it for their later writes.
 */
package app.speedtest3

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences.Editor
import android.net.Uri
import android.view.View
import com.quasarel.android.localwifispeedtesterpro.R

private const val APP_RATER_NAME = "apprater"
private const val DONT_SHOW_AGAIN = "dontshowagain"
private const val LAUNCH_COUNT_NAME = "launch_count"
private const val RATE_DIALOG_DISPLAYED = "RATE_DIALOG_DISPLAYED"
/**
 * The number of counted launches after which the dialog appears.
 */
private const val LAUNCH_COUNT = 3L

object AppRater {
    /**
     * Empty until onAppLaunched sets it to the running package name.
     */
    private var APP_PNAME = ""

    @JvmStatic
    fun onAppLaunched(activity: Activity) {
        val prefs = activity.getSharedPreferences(APP_RATER_NAME, 0)
        APP_PNAME = activity.packageName
        val editor = prefs.edit()
        // Once the never flag is set, nothing is counted or written again.
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
            return
        }
        // The stored count goes 1, 2, 3 over the first three launches, and the dialog first opens
        // on the third.
        val launch_count = prefs.getLong(LAUNCH_COUNT_NAME, 0L) + 1
        editor.putLong(LAUNCH_COUNT_NAME, launch_count)
        // Read before showRateDialog sets the flag, so the first display sees false.
        val rate_dialog_displayed = prefs.getBoolean(RATE_DIALOG_DISPLAYED, false)
        if (launch_count >= LAUNCH_COUNT) {
            showRateDialog(activity, editor, launch_count, rate_dialog_displayed)
        }
        // Persists the incremented count even when no dialog is shown.
        editor.apply()
    }

    private fun resetLaunchCount(editor: Editor?, launch_count: Long) {
        if (editor != null) {
            // Only called with launch_count of at least 3: a count of 3 stores 3 - 3 = 0, and
            // anything higher stores 0, so the dialog returns after three more launches.
            editor.putLong(LAUNCH_COUNT_NAME, if (launch_count > LAUNCH_COUNT) 0L else launch_count - LAUNCH_COUNT)
            editor.apply()
        }
    }

    private fun openMarketPage(editor: Editor?, activity: Activity, dialog: AlertDialog, v: View) {
        if (editor != null) {
            editor.putBoolean(DONT_SHOW_AGAIN, true)
            editor.apply()
        }
        try {
            // Tries the store app's market scheme first and falls back to the web store page when
            // no activity handles that scheme.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$APP_PNAME")))
        } catch (anfe: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$APP_PNAME")))
        }
        dialog.dismiss()
    }

    private fun onNeverClicked(editor: Editor?, dialog: AlertDialog, v: View) {
        if (editor != null) {
            editor.putBoolean(DONT_SHOW_AGAIN, true)
            editor.apply()
        }
        dialog.dismiss()
    }

    private fun onLaterClicked(editor: Editor?, launch_count: Long, dialog: AlertDialog, v: View) {
        resetLaunchCount(editor, launch_count)
        dialog.dismiss()
    }

    private fun onDialogCancelled(editor: Editor?, launch_count: Long, di: DialogInterface) {
        resetLaunchCount(editor, launch_count)
    }

    fun showRateDialog(activity: Activity, editor: Editor?, launch_count: Long, rate_dialog_displayed: Boolean) {
        val builder = AlertDialog.Builder(activity, R.style.CustomDialogTheme)
        builder.setTitle(activity.getString(R.string.rate_text) + " WiFi Speed Test Pro")

        val inflater = activity.layoutInflater

        val dialog_layout = inflater.inflate(R.layout.rate_now, null)
        builder.setView(dialog_layout)
        val rate_now_button = dialog_layout.findViewById<View>(R.id.rate_now_button)!!
        val later_button = dialog_layout.findViewById<View>(R.id.rate_later_button)!!
        val dont_show_button = dialog_layout.findViewById<View>(R.id.dont_show_button)!!
        val dialog = builder.create()

        rate_now_button.setOnClickListener { v ->
            openMarketPage(editor, activity, dialog, v)
        }

        dont_show_button.setOnClickListener { v -> onNeverClicked(editor, dialog, v) }

        // The never button stays hidden the first time the dialog appears and is shown from the
        // second appearance on.
        if (rate_dialog_displayed) {
            dont_show_button.visibility = View.VISIBLE
        } else {
            dont_show_button.visibility = View.GONE
        }

        later_button.setOnClickListener { v -> onLaterClicked(editor, launch_count, dialog, v) }

        // Marks the dialog as shown, which makes the never button visible on later displays.
        if (editor != null) {
            editor.putBoolean(RATE_DIALOG_DISPLAYED, true)
            editor.apply()
        }

        // Dismissing with back or an outside tap restarts the count, the same as the later button.
        dialog.setOnCancelListener { dialog -> onDialogCancelled(editor, launch_count, dialog) }
        dialog.show()
    }
}
