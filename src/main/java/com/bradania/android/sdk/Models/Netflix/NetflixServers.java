/*
 * Groups one NetflixClient with a list of NetflixServer entries, which Gson binds to the keys
 * client and targets.
 */
package com.bradania.android.sdk.Models.Netflix;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NetflixServers {

    @SerializedName("client")
    @Expose
    private NetflixClient client;
    @SerializedName("targets")
    @Expose
    private List<NetflixServer> targets = null;

    public NetflixClient getClient() {
        return client;
    }

    public List<NetflixServer> getTargets() {
        return targets;
    }

    public void setClient(NetflixClient client) {
        this.client = client;
    }

    public void setTargets(List<NetflixServer> targets) {
        this.targets = targets;
    }
}
