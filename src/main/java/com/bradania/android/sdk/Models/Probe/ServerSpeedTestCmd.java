/*
 * Describes one speed test server: an identifier plus a ping hostname, a download URL and an
 * upload URL, each bound by Gson to its capitalised JSON key.
 */
package com.bradania.android.sdk.Models.Probe;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServerSpeedTestCmd {

    /**
     * Starts as "default" and pingHostname starts as an empty string, while both URLs start as
     * null.
     */
    @SerializedName("NOID")
    @Expose
    private String nOID = "default";

    @SerializedName("PingHostname")
    @Expose
    private String pingHostname = "";

    @SerializedName("DownloadURL")
    @Expose
    private String downloadURL;

    @SerializedName("UploadURL")
    @Expose
    private String uploadURL;

    public String getDownloadURL() {
        return downloadURL;
    }

    /**
     * Has no fallback, so an explicit JSON null for NOID replaces "default" and is returned as
     * null.
     */
    public String getNOID() {
        return nOID;
    }

    public String getPingHostname() {
        return pingHostname;
    }

    public String getUploadURL() {
        return uploadURL;
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public void setNOID(String nOID) {
        this.nOID = nOID;
    }

    public void setPingHostname(String pingHostname) {
        this.pingHostname = pingHostname;
    }

    public void setUploadURL(String uploadURL) {
        this.uploadURL = uploadURL;
    }
}
