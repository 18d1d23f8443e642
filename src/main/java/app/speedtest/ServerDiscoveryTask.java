/*
 * Listens off the UI thread for UDP server announcements on one port and then shows the servers it
 * heard in a pick list. onPreExecute shows a progress dialog that cannot be cancelled;
 * doInBackground calls scanForServers, which holds a Wifi multicast lock while making five receive
 * attempts of up to two seconds each and keeps messages of exactly three space-separated tokens as
 * ServerInfo2 entries, one per sender IP. onPostExecute hands the list to handleResults, which
 * dismisses the progress dialog and, unless the cancelled flag is set, calls showServerList;
 * choosing a server row there writes its IP into the target field.
 */
package app.speedtest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.quasarel.android.localwifispeedtesterpro.R;
import com.quasarel.android.localwifispeedtesterpro.settings.Info;

import utils.DialogUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client service discovery task. Listens for service discovery broadcast messages over Wifi and if a
 * server with correct format message comes up the server address will be displayed.
 */

public class ServerDiscoveryTask extends AsyncTask<String, Void, List>
{
    private Context context;
    private EditText targetField;
    private ProgressDialog progressDialog;
    private int port;
    private String theme;
    /**
     * Read only by handleResults; when true the progress dialog is still dismissed but the server
     * list dialog is not shown.
     */
    private boolean cancelled = false;


    /**
     * Class constructor.
     *
     * @param context Context to be used.
     * @param targetField Input field for the scanned server IP.
     * @param port Service discovery listener port.
     * @param theme Theme name passed on to the dialog helpers.
     */
    public ServerDiscoveryTask(Context context, EditText targetField, int port, String theme)
    {
        this.context = context;
        this.targetField = targetField;
        this.port = port;
        this.theme = theme;
    }

    /**
     * Messages have the form "name type hostname", so the hostname is the third token; for "Office
     * C desk" this returns "desk". Callers must check isValidMessage first, or a short message
     * throws ArrayIndexOutOfBoundsException.
     */
    private String parseHostname(String message)
    {
        return message.split("[ ]+")[2];
    }

    private String parseType(String message) { return message.split("[ ]+")[1]; }

    private String parseName(String message) { return message.split("[ ]+")[0]; }

    /**
     * Only runs of spaces separate tokens, so tabs do not split and a leading space yields an
     * empty first token: "a b c" passes, while " a b c" gives four tokens and "a\tb c" gives two,
     * and both are rejected.
     */
    private boolean isValidMessage(String message)
    {
        String [] temp = message.split("[ ]+");
        if (temp.length == 3)
            return true;

        return false;
    }

    /**
     * Discover available servers in the current Wifi network.
     *
     * @param args arguments.
     * @return List of discovered servers.
     */
    @Override
    protected List doInBackground(String... args)
    {
        return scanForServers();
    }

    /**
     * Shows the discovered servers in a dialog; selecting one puts its IP into the target field.
     *
     * @param servers List of discovered servers.
     */
    public void showServerList(final List servers)
    {
        // get UI components
        LayoutInflater li = LayoutInflater.from(context);
        // The layout must contain a ListView with id android.R.id.list, which is looked up below.
        View dialogView = li.inflate(R.layout.server_dd_list, null);

        // Paired by position with keys below: "image" binds to the type icon, "ip" to the IP text
        // and "hostname" to the name text.
        int indeces[] = { R.id.image_server_type, R.id.ip_server, R.id.name_server };
        AlertDialog.Builder adb = DialogUtils.createDialogBuilder(context, theme);

        adb.setTitle(context.getString(R.string.task_dlg_findings_title));
        adb.setView(dialogView);

        // Standard AlertDialog buttons close the dialog after their listener runs, so the empty
        // listener just dismisses it.
        adb.setPositiveButton(context.getString(R.string.dlg_cancel), new DialogInterface.OnClickListener()
       {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // do nothing, dismiss dialog
            }
        });

        // Opens the Info activity; the list dialog closes as the button is pressed.
        adb.setNeutralButton(context.getString(R.string.dlg_more), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(context, Info.class);
                context.startActivity(intent);
            }
        });

        // Created before the list is wired so the item click listener can dismiss this dialog.
        final AlertDialog serverListDialog = adb.create();

        // adding server info items
        ArrayList<HashMap<String,String>> serverItems = new ArrayList<HashMap<String,String>>();

        if(servers.size() > 0)
        {
            for(int i = 0;i < servers.size();i++)
            {
                HashMap<String,String> row = new HashMap<String, String>();
                row.put("ip", String.format("%s", ((ServerInfo2)servers.get(i)).getIp()));
                row.put("hostname", String.format("%s", ((ServerInfo2)servers.get(i)).getHostname()));

                // Type "C" gets the computer icon; every other type string gets the pda icon.
                if(((ServerInfo2)servers.get(i)).getType().equals("C"))
                    row.put("image", Integer.toString(R.drawable.computer));
                else
                    row.put("image", Integer.toString(R.drawable.pda));

                serverItems.add(row);
            }
        }
        else
        {
            // When nothing was found, one placeholder row holds the message in the IP slot and has
            // no "hostname" key, so SimpleAdapter binds an empty name text.
            HashMap<String,String> row = new HashMap<String, String>();
            row.put("ip", context.getString(R.string.task_dlg_nothing_found));
            row.put("image", Integer.toString(R.drawable.nothing_found));

            serverItems.add(row);
        }

        String keys[] = { "image", "ip", "hostname" };

        ServerListAdapter hostListAdapter = new ServerListAdapter(context, serverItems,
                                           R.layout.list_row, keys, indeces);

        ListView lv = (ListView) dialogView.findViewById(android.R.id.list);
        lv.setAdapter(hostListAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                TextView ipText = (TextView) view.findViewById(R.id.ip_server);
                TextView nameText = (TextView) view.findViewById(R.id.name_server);

                // An empty name marks the placeholder row, which is ignored. Rows for real servers
                // always have a non-empty hostname, because splitting on "[ ]+" cannot produce an
                // empty middle or last token.
                if (!nameText.getText().toString().equals(""))
                {
                    // The IP is read back from the row's view rather than from the servers list.
                    targetField.setText(ipText.getText().toString());
                    serverListDialog.dismiss();
                }
            }
        });

        // And then show the dialog
        serverListDialog.show();
    }

    /**
     * <code>onPostExecute()</code> method callback for processing the result of search.
     *
     * @param result List of discovered servers.
     */
    protected void handleResults(List result)
    {
        // dismiss throws IllegalArgumentException when the dialog's window is no longer attached,
        // for example after its activity has gone; in that case no result dialog is shown.
        try
        {
            progressDialog.dismiss();
        }
        catch(IllegalArgumentException e)
        {
            return;
        }

        if(!cancelled)
            showServerList(result);
    }

    /**
     * Scan network for servers. It listens for UDP broadcast packets on the network.
     *
     * @return List of the remote service hostnames and IPs.
     */
    public ArrayList scanForServers()
    {
        // Wifi drivers may filter broadcast and multicast packets; holding this lock lets them
        // reach the socket until it is released after the loop.
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiManager.MulticastLock multicastLock = wifiMgr.createMulticastLock("Wifi Speed Test Lock for server detecting");
        multicastLock.acquire();

        ArrayList addresses = new ArrayList();

        // Each attempt receives at most one packet and waits at most two seconds, so a scan lasts
        // roughly ten seconds and returns at most five servers.
        for(int i = 0;i < 5;i++)
        {
            String ip;

            try
            {
                // A new socket is bound on all interfaces for each attempt and closed afterwards,
                // so the port is free between attempts. If binding fails, the IOException is
                // caught below and only that attempt is lost.
                DatagramSocket sock = new DatagramSocket(port, InetAddress.getByName("0.0.0.0"));
                sock.setBroadcast(true);
                sock.setSoTimeout(2000); // set timeout to 2 secs

                // Datagrams longer than 255 bytes are cut to 255 bytes.
                DatagramPacket pack = new DatagramPacket(new byte[255], 255);

                try
                {
                    // A timeout raises SocketTimeoutException, an IOException, so the handler
                    // closes the socket and moves on to the next attempt.
                    sock.receive(pack);
                }
                catch(IOException e)
                {
                    sock.close();
                    Log.d("WST", String.format("No broadcast message: %s", e.getMessage()));
                    continue;
                }

                // Only the received length is decoded. Newlines are removed so that "a b c\n"
                // still splits into three tokens; carriage returns are kept.
                String message = new String(pack.getData(), 0, pack.getLength(), "UTF-8").replace("\n","");

                if(isValidMessage(message))
                {
                    boolean alreadyRegistered = false;
                    // The IP comes from the packet's sender address, not from the message text.
                    ip = pack.getAddress().getHostAddress();

                    // Announcements repeated by the same IP keep the first entry, so one server
                    // heard on several attempts is listed once.
                    for(int n = 0;n < addresses.size();n++)
                    {
                        if(((ServerInfo2)addresses.get(n)).getIp().equals(ip))
                            alreadyRegistered = true;
                    }

                    if(!alreadyRegistered)
                    {
                        ServerInfo2 serverDesc = new ServerInfo2();
                        serverDesc.setName(parseName(message));
                        serverDesc.setHostname(parseHostname(message));
                        serverDesc.setIp(ip);
                        serverDesc.setType(parseType(message));

                        addresses.add(serverDesc);
                    }
                }
                // Closes the socket on the path where a packet was received; the timeout path
                // closes it in its own handler.
                sock.close();
            }
            catch(IOException e)
            {
                Log.d("WST", String.format("No broadcast message: %s", e.getMessage()));
            }
        }

        multicastLock.release();

        return addresses;
    }

    @Override
    protected void onPostExecute(List result)
    {
        handleResults(result);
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
                // Do nothing.
            }
        });

        progressDialog.setMessage(context.getString(R.string.task_dlg_discover_msg));
        // The dialog cannot be cancelled, so the empty cancel listener above does not run from a
        // back press.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Class for adjusting the server address list.
     */
    public class ServerListAdapter extends SimpleAdapter
    {
        /**
         * Class constructor.
         *
         * @param ctx Application context.
         * @param data List row data.
         * @param layout List row layout.
         * @param keys Keys.
         * @param ids Object (i.e.: image)IDs.
         */
        public ServerListAdapter(Context ctx, List<? extends Map<String, String>> data, int layout, String[] keys, int[] ids)
        {
            super(ctx, data, layout, keys, ids);
        }

        public View getView(int pos, View inView, ViewGroup parent)
        {
            // Lets SimpleAdapter bind the row data first, then sets only the background.
            View v = super.getView(pos, inView, parent);
            // Even positions get the first shade and odd positions the second, giving alternating
            // stripes.
            if ((pos % 2)==0)
                v.setBackgroundResource(R.drawable.shaded_list_row1);
            else
                v.setBackgroundResource(R.drawable.shaded_list_row2);

            return v;
        }
    }
}
