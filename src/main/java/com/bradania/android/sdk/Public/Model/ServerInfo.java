package com.bradania.android.sdk.Public.Model;

/**
 * One entry of the cached measurement server list.
 */
public class ServerInfo {
    /**
     * Strings stay null and ID stays 0 until the fields are filled.
     */
    public int ID;
    public String download;
    public String upload;
    public String ping;
    public String Server;
}
