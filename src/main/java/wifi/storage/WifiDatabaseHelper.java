/*
 * Stores speed-test results in a single SQLite table named results and reads them back for history
 * lists and CSV export. onCreate builds the full schema on a new install, and onUpgrade appends
 * the columns that an older stored version lacks. getTimestamps lists the distinct run timestamps
 * of the last 30 days, filtered by mode text, and getRecordsByTimestamp maps each row of one run
 * through readResult. dumpTable exports all rows as semicolon-separated text with unit-labelled
 * headers and leaves out the graph columns. getRecordById reads columns by position, so it depends
 * on the column order set in onCreate.
 */
package wifi.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class WifiDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "WST_DATABASE";
    /**
     * Columns left out of both the CSV header and the CSV rows in dumpTable. Both loops check this
     * same list, so the header cells stay aligned with the row cells.
     */
    private static String[] hiddenColumns = {"_avg_graph_list_items","_current_graph_list_items"};


    public WifiDatabaseHelper(Context context) {
        // Schema version 6. When the stored version is lower, SQLiteOpenHelper calls onUpgrade
        // with that stored version.
        super(context, DATABASE_NAME, null, 6);

    }


    /**
     * Decides whether the cursor's current row passes the mode filter. With both flags off, every
     * row passes. Otherwise the row passes if its upper-cased _mode text contains WIFI while wifi
     * is set, or INTERNET while internet is set. For example, a mode of "wifi upload" passes when
     * wifi is set, whatever the internet flag is.
     */
    private boolean matchesMode(Cursor c, boolean wifi, boolean internet) {

        if (!wifi && !internet) {
            //no filter set
            return true;
        }
        // Locale.US keeps the upper-casing independent of the device language, so lower-case wifi
        // always becomes WIFI.
        if (wifi && c.getString(c.getColumnIndex("_mode")).toUpperCase(Locale.US).contains("WIFI")) {
            return true;
        }
        if (internet && c.getString(c.getColumnIndex("_mode")).toUpperCase(Locale.US).contains("INTERNET")) {
            return true;
        }
        return false;
    }



    /**
     * Adds a unit label to known measurement columns for the CSV header. For example, _speed
     * becomes "_speed (Kbit/s)" and _link_RSSI becomes "_link_RSSI (dBm)". Matching is exact and
     * case sensitive, and any other name is returned unchanged.
     */
    private String formatColumnName(String colmunName) {

        if(colmunName.equals("_latency")){
            return String.format("%s (ms)", colmunName);
        }

     else if(colmunName.equals("_speed")){
            return String.format("%s (Kbit/s)", colmunName);

        }
     else if(colmunName.equals("_configured_data_size")){
            return String.format("%s (Kbyte)", colmunName);

        }
     else if(colmunName.equals("_block_size")){
            return String.format("%s (bytes)", colmunName);

        }

     else if(colmunName.equals("_run_time")){
            return String.format("%s (s)", colmunName);

        }
     else if(colmunName.equals("_link_speed")){
            return String.format("%s (Mbps)", colmunName);

        }
     else if(colmunName.equals("_link_RSSI")){
            return String.format("%s (dBm)", colmunName);

        }

     else if(colmunName.equals("_sent_data_size")){
            return String.format("%s (Kbyte)", colmunName);

        }

        else {
            return colmunName;
        }
    }


    /**
     * Maps the cursor's current row to a NetworkInfo2 by column name, so the result does not
     * depend on column order. Only the fields set here are filled; for example, latency, status
     * and run time are not read.
     */
    private model.NetworkInfo2 readResult(Cursor c) {
        model.NetworkInfo2 record = null;
        record = new model.NetworkInfo2();
        record.setTimestampInMs((c.getString(c.getColumnIndex("timestamp_in_ms"))));
        record.setSpeed(c.getString(c.getColumnIndex("_speed")));
        record.setTimestamp(c.getString(c.getColumnIndex("_timestamp")));
        record.setMode(c.getString(c.getColumnIndex("_mode")));
        record.setAvgGraphListItems(c.getString(c.getColumnIndex("_avg_graph_list_items")));
        record.setCurrentGraphListItems(c.getString(c.getColumnIndex("_current_graph_list_items")));
        record.setSsid(c.getString(c.getColumnIndex("_ssid")));
        record.setDataRateUnit(c.getString(c.getColumnIndex("_data_rate_unit")));
        record.setBssid(c.getString(c.getColumnIndex("_bssid")));
        record.setTarget(c.getString(c.getColumnIndex("_target")));
        record.setWifiChannel(c.getString(c.getColumnIndex("_wifi_channel")));
        record.setWifiFrequency(c.getString(c.getColumnIndex("_wifi_frequency")));
        record.setSentDataSize(c.getString(c.getColumnIndex("_sent_data_size")));

        return record;
    }


    //get the timestamps of the last 30 days, filtered by mode
    public ArrayList<String> getTimestamps(boolean wifiFilter, boolean internetFilter) {
        // The text millisecond timestamp is divided by 1000 and read as Unix seconds, then
        // compared with the start of the UTC day 30 days ago. GROUP BY leaves one row per run
        // timestamp, in ascending order, so the mode filter checks whichever row SQLite returns
        // for each group.
        String selectQuery = String.format("SELECT * FROM %s where datetime(%s/1000, 'unixepoch') >= date('now','-30 days') GROUP BY %s ORDER BY %s ASC", "results", "timestamp_in_ms", "timestamp_in_ms", "timestamp_in_ms");
        ArrayList<String> tsList = new ArrayList<String>();
        SQLiteDatabase db = null;
        //open database in reading mode.
        try {
            // If the database cannot be opened, the caller gets an empty list instead of an
            // exception.
            db = this.getReadableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
            return tsList;
        }
        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null && c.getCount() != 0) {
            //looping through all rows and adding to list
            if (c.moveToFirst()) {
                if (matchesMode(c, wifiFilter, internetFilter)) {
                    tsList.add(c.getString(c.getColumnIndex("timestamp_in_ms")));
                }
                while (c.moveToNext()) {
                    if (matchesMode(c, wifiFilter, internetFilter)) {
                        tsList.add(c.getString(c.getColumnIndex("timestamp_in_ms")));
                    }
                }
            }
        }
        if (c != null) {
            c.close();
        }
        return tsList;
    }



    /**
     * Reads the column names from a query over the whole table. A cursor reports its columns even
     * when it has no rows, so this also works on an empty table.
     */
    public String[] getColumnNames() {

        String selectQuery = "SELECT  * FROM results";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        String[] columnNames = c.getColumnNames();
        c.close();
        return columnNames;
    }




    //To save the current database contents in an CSV String
    public String dumpTable() {

        String selectQuery = "SELECT  * FROM results";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        StringBuilder dbString = new StringBuilder();
        if (c != null && c.getCount() != 0) {
            // The header comes from a second query on the same table, so its column order matches
            // the columns of cursor c used for the rows.
            String[] tn = this.getColumnNames();
            String colString = "";
            for (String aTn : tn) {
                if(!Arrays.asList(hiddenColumns).contains(aTn)){
                // Every cell, including the last one, is followed by a semicolon, so the header
                // line and every row line end with a trailing separator.
                colString += formatColumnName(aTn) + ";";
            }
            }
            dbString.append(colString);
            dbString.append("\n");
            if (c.moveToFirst()) {
                do {
                    String rowString="";
                    for(int i = 0; i < c.getColumnCount();i++){
                        // Skips the same hidden columns as the header loop, which keeps each value
                        // under its own heading.
                        if(!Arrays.asList(hiddenColumns).contains(c.getColumnName(i))){
                            rowString += c.getString(i) + ";";
                        }
                    }

                    dbString.append(rowString);
                    dbString.append("\n");
                } while (c.moveToNext());
            }

            c.close(); 
            return dbString.toString();
        } else {
            if (c != null) {
                c.close();
            }
            // An empty table or a null cursor gives this fixed message instead of a header-only
            // CSV.
            return "Database is empty";
        }
    }


    // Called when the database is created for the first time.
    // This is where the creation of tables and the initial population of the tables should happen.
    @Override
    public void onCreate(SQLiteDatabase db) {
        // when adding fields keep the old order and add the new fields at the end!
        String CREATE_RESULTS_TABLE = "CREATE TABLE results("
                + "_id INTEGER PRIMARY KEY,_ssid TEXT,"
                + "_latency TEXT,_speed TEXT,"
                + "_transfer TEXT,_configured_data_size TEXT,"
                + "_block_size TEXT,_target TEXT,"
                + "_timestamp timestamp not null default current_timestamp,_mode TEXT,"
                + "_status TEXT,_run_time TEXT,"
                + "_link_speed TEXT,_link_RSSI TEXT,"
                + "_sent_data_size TEXT,_avg_graph_list_items TEXT,"
                + "_current_graph_list_items TEXT,_wifi_channel TEXT,"
                + "_wifi_frequency TEXT,_comment TEXT,"
                + "_wifi_overlapping_channels_count TEXT,_bssid TEXT,"
                + "_data_rate_unit TEXT,timestamp_in_ms TEXT)";
        // getRecordById reads columns 0 to 22 by position in this exact order, so new columns must
        // go at the end.
        db.execSQL(CREATE_RESULTS_TABLE);
    }


    // Called when the database needs to be upgraded.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the branch for the stored version runs. Each branch appends the columns that
        // version lacks, in the same order as onCreate, so the table reaches the version-6 layout
        // in one step. A stored version of 6 or more matches no branch and leaves the table
        // unchanged.
        if (oldVersion == 1) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", 
                    "results", "_avg_graph_list_items"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", 
                    "results", "_current_graph_list_items"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", 
                    "results", "_wifi_channel"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", 
                    "results", "_wifi_frequency"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", 
                    "results", "_comment"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", 
                    "results", "_wifi_overlapping_channels_count"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", 
                    "results", "_bssid"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", 
                    "results", "_data_rate_unit"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", 
                    "results", "timestamp_in_ms"));
        } else if (oldVersion == 2) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", 
                    "results", "_wifi_channel"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ",
                    "results", "_wifi_frequency"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ",
                    "results", "_comment"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", 
                    "results", "_wifi_overlapping_channels_count"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", 
                    "results", "_bssid"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", 
                    "results", "_data_rate_unit"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", 
                    "results", "timestamp_in_ms"));
        } else if (oldVersion == 3) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", 
                    "results", "_bssid"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", 
                    "results", "_data_rate_unit"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", 
                    "results", "timestamp_in_ms"));
        } else if (oldVersion == 4) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", 
                    "results", "_data_rate_unit"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", 
                    "results", "timestamp_in_ms"));
        } else if (oldVersion == 5) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT ", 
                    "results", "timestamp_in_ms"));
        }
    }



    public String[] getDefaultColumns(){

        // Returns a new array on each call, so a caller can change it without affecting other
        // callers. Every name in it exists in the onCreate schema.
        String[] columns = new String[]{"_id", "_timestamp","_ssid", "_mode","_transfer",
               "_speed","_wifi_channel", "_bssid"};
        return columns;
    }



    public model.NetworkInfo2 getRecordById(int id) {


        String selectQuery = "SELECT  * FROM results" + String.format(" WHERE %s = %s", "_id", id);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        // When no row matches, the result is a new NetworkInfo2 with none of these fields set. It
        // is never null.
        model.NetworkInfo2 h = new model.NetworkInfo2();
        if (c.moveToFirst()) {
            // Reads by position, following onCreate's order: index 0 is _id, 8 is _timestamp and
            // 14 is _sent_data_size. The _id text is parsed as an int.
            h.setId(Integer.parseInt(c.getString(0)));
            h.setSsid(c.getString(1));
            h.setLatency(c.getString(2));
            h.setSpeed(c.getString(3));
            h.setTransfer(c.getString(4));
            h.setConfiguredDataSize(c.getString(5));
            h.setBlockSize(c.getString(6));
            h.setTarget(c.getString(7));
            h.setTimestamp(c.getString(8));
            h.setMode(c.getString(9));
            h.setStatus(c.getString(10));
            h.setRunTime(c.getString(11));
            h.setLinkSpeed(c.getString(12));
            h.setLinkRssi(c.getString(13));
            h.setSentDataSize(c.getString(14));
            // If reading any of columns 15 to 22 throws, all eight of these fields are reset to
            // empty strings, including the ones already read.
            try {
                h.setAvgGraphListItems(c.getString(15));
                h.setCurrentGraphListItems(c.getString(16));
                h.setWifiChannel(c.getString(17));
                h.setWifiFrequency(c.getString(18));
                h.setComment(c.getString(19));
                h.setWifiOverlappingChannelsCount(c.getString(20));
                h.setBssid(c.getString(21));
                h.setDataRateUnit(c.getString(22));
            } catch (Exception e) {
                h.setAvgGraphListItems("");
                h.setCurrentGraphListItems("");
                h.setWifiChannel("");
                h.setWifiFrequency("");
                h.setComment("");
                h.setWifiOverlappingChannelsCount("");
                h.setBssid("");
                h.setDataRateUnit("");
            }
        }
        c.close();
        return h;
    }


    //get all records for passed timestamp

    public ArrayList getRecordsByTimestamp(String timestamp) {
        // The timestamp is bound as a ? argument, so it is compared as text with the stored
        // timestamp_in_ms.
        String selectQuery = String.format("SELECT * FROM %s WHERE %s=?", "results", "timestamp_in_ms");
        ArrayList tsList = new ArrayList<model.NetworkInfo2>();
        SQLiteDatabase db = null;
        //open database in reading mode.
        try {
            db = this.getReadableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
            return tsList;
        }
        // a missing timestamp matches no row
        Cursor c = timestamp == null ? null : db.rawQuery(selectQuery, new String[]{timestamp});
        if (c != null && c.getCount() != 0) {
            //looping through all rows and adding to list
            if (c.moveToFirst()) {
                // Each row of the run goes through readResult, so every element of the list is a
                // NetworkInfo2 filled by column name.
                tsList.add(readResult(c));
                while (c.moveToNext()) {
                    tsList.add(readResult(c));
                }
            }
        }
        if (c != null) {
            c.close();
        }
        return tsList;
    }

}
