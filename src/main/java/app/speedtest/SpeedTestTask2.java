/*
 * Runs a PushServer transfer on a background thread and mirrors its progress in a cancelable
 * progress dialog. runTransfer builds the worker with a listener that forwards each push through
 * publishProgress as three strings (sending, bytes, finished), then calls startListening and run.
 * While looping is true it polls getSendComplete, shuts the worker down, publishes a reset message
 * and starts another round. Both dialog cancel paths clear looping and shut the worker down, and
 * when the task finishes or is cancelled the dialog is dismissed and the toggle reset through
 * DialogUtils.
 */
package app.speedtest;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.ToggleButton;

import com.quasarel.android.localwifispeedtesterpro.R;

import utils.DialogUtils;

import java.util.Locale;

/**
 * Speed test task. Runs the transfer worker, repeatedly while looping is set, and shows its progress.
 */

public class SpeedTestTask2 extends AsyncTask<String, String, String>
{
    private Context context;
    private ProgressDialog progressDialog;
    private String host;
    private int port;
    private PushServer worker;
    private boolean active = false;
    private boolean started = false;
    /**
     * Written by the dialog's cancel handlers on the UI thread and read by the loop in runTransfer
     * on the background thread, hence volatile.
     */
    private volatile boolean looping;

    String broadcastAddress;
    String theme;
    ToggleButton toggle;

    /**
     * Class constructor.
     *
     * @param host Server address.
     * @param port Server port.
     * @param context Context.
     */
    public SpeedTestTask2(String host, int port, Context context,
            boolean looping, String broadcastAddress, String theme, ToggleButton toggle)
    {
        super();

        this.host = host;
        this.port = port;
        this.context = context;
        this.looping = looping;

        this.broadcastAddress = broadcastAddress;
        this.theme = theme;
        this.toggle = toggle;

    }

    private void setStarted(boolean started) { this.started = started; }

    /**
     * Runs the transfer worker, restarting it after each completed send while looping is enabled.
     *
     * @param params Task parameters.
     * @return Empty string.
     */
    protected String runTransfer(String ... params)
    {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        worker = new PushServer(host, port, broadcastAddress,
                new PushServer.PushListener()
                {
                    @Override
                    public void onPush(boolean sending, float bytesProcessed, boolean sendFinished)
                    {
                        // The values are passed as strings and parsed back in onProgressUpdate on
                        // the UI thread.
                        publishProgress(String.valueOf(sending), String.valueOf(bytesProcessed), String.valueOf(sendFinished));
                    }
                });

        // Set before the worker starts, so isStarted reports true as soon as the worker exists.
        setStarted(true);

        worker.startListening();
        worker.run();

        // A MAIN Loop
        while(looping)
        {
            // Polls every 10 ms. Interrupts are only printed, so this wait ends only when the
            // worker reports the send as complete.
            while(!worker.getSendComplete())
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            worker.shutdown();

            // A finished flag of true makes onProgressUpdate show the waiting message again,
            // whatever the other two values are.
            publishProgress(String.valueOf(true), String.valueOf(0), String.valueOf(true));

            // Each round calls startListening before run.
            worker.startListening();
            worker.run();
        }

        return "";
    }

    @Override
    protected void onCancelled(String result)
    {
        onTransferCancelled(result);
    }

    @Override
    protected void onPostExecute(String result)
    {
        onTransferDone(result);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        progressDialog = DialogUtils.createProgressDialog(context, theme);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Clearing looping first stops the main loop from starting another round once the
                // current send completes.
                looping = false;

                if(worker != null)
                    worker.shutdown();
            }
        });

        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.dlg_cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                looping = false;

                if(worker != null)
                    worker.shutdown();

                dialog.dismiss();
            }
        });

        progressDialog.setMessage(String.format(Locale.US, "%s %s:%s", context.getString(R.string.task_dlg_waiting_msg), host, port));
        // Cancelable, so a back press runs the cancel listener above, which stops looping just as
        // the button does.
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    protected void onProgressUpdate(String ... progress)
    {
        super.onProgressUpdate(progress);

        boolean sending = Boolean.valueOf(progress[0]);
        // Bytes moved so far, shown divided by 1024 twice as MB: 2097152 displays as "2.00 MB".
        float bytesProceed = Float.valueOf(progress[1]);
        boolean repeat = Boolean.valueOf(progress[2]);

        // Checked first, so any finished report shows the waiting text; otherwise the sending flag
        // chooses between the sending and receiving labels.
        if(repeat)
        {
            progressDialog.setMessage(String.format(Locale.US, "%s %s:%s", context.getString(R.string.task_dlg_waiting_msg), host, port));
        }
        else if(sending)
        {
            progressDialog.setMessage(String.format(Locale.US, "%s %.02f MB", context.getString(R.string.task_dlg_sending_msg), bytesProceed / 1024 / 1024));
        }
        else
        {
            progressDialog.setMessage(String.format(Locale.US, "%s %.02f MB", context.getString(R.string.task_dlg_receiving_msg), bytesProceed / 1024 / 1024));
        }
    }

    @Override
    protected String doInBackground(String ... params)
    {
        return runTransfer(params);
    }

    /**
     * Marks the task inactive and puts the worker back into listening.
     */
    public void cancelTransfer()
    {
        // Does nothing before runTransfer has created the worker, and it changes neither looping
        // nor the running round.
        if(worker != null)
        {
            active = false;
            worker.startListening();
        }
    }

    public boolean isStarted()
    {
        return started;
    }

    protected void onTransferDone(String results)
    {
        progressDialog.dismiss();
        // The context must be an Activity here, or the cast throws ClassCastException.
        DialogUtils.resetToggle((Activity) context, toggle, theme);
    }

    protected void onTransferCancelled(String result)
    {
        progressDialog.dismiss();
        DialogUtils.resetToggle((Activity) context, toggle, theme);
    }

}
