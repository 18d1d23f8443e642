package com.bradania.android.sdk.Public.Model;

import java.util.List;

/**
 * Server ids picked for each phase, read from the SC-Settings header.
 */
public class ServersPickModel {
    /**
     * Each list holds server ids for one phase and is null until set.
     */
    public List<Integer> downloadServers;
    public List<Integer> pingServers;
    public List<Integer> uploadServers;
}
