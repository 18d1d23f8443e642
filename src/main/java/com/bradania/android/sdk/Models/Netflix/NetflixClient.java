/*
 * Holds three string values that Gson binds to the JSON keys asn, ip and isp, with plain getters
 * and setters that perform no checks.
 */
package com.bradania.android.sdk.Models.Netflix;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NetflixClient {

    /**
     * A key that is absent from the JSON leaves its field null.
     */
    @SerializedName("asn")
    @Expose
    private String asn;
    @SerializedName("ip")
    @Expose
    private String ip;
    @SerializedName("isp")
    @Expose
    private String isp;

    public String getAsn() {
        return asn;
    }

    public String getIp() {
        return ip;
    }

    public String getIsp() {
        return isp;
    }

    public void setAsn(String asn) {
        this.asn = asn;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }
}
