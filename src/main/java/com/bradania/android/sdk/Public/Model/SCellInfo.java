package com.bradania.android.sdk.Public.Model;

/**
 * Serving cell of one SIM as handed to the SDK's users (PState.getSCellInfo).
 */
public class SCellInfo {
    /**
     * Primitive fields read 0 until set, so 0 stands both for "never set" and for a real zero.
     */
    private int LAC, TAC, MCC, MNC, channelNumber;
    private long cellId;
    private String type, networkOperator, networkOperatorName, simOperator, simOperatorName;
    /**
     * These boxed readings stay null unless set, which lets a missing measurement be told apart
     * from a measured 0.
     */
    private Integer gsmRSSI, wcdmaRSCP, lteRSRP, nrRSRP, lteRSSNR, lteCQI, lteRSRQ, nrSINR;
    /**
     * These are null until their setters are called. The setters take a primitive boolean, so once
     * set they are never null.
     */
    private Boolean fromCallSim, fromDataSim;
    private boolean roaming;

    public int getLAC() { return LAC; }
    public int getTAC() { return TAC; }
    public void setLAC(int LAC) { this.LAC = LAC; }
    public void setTAC(int TAC) { this.TAC = TAC; }
    public void setMCC(int MCC) { this.MCC = MCC; }
    public void setMNC(int MNC) { this.MNC = MNC; }
    public void setChannelNumber(int channelNumber) { this.channelNumber = channelNumber; }
    public void setCellId(long cellId) { this.cellId = cellId; }
    public void setType(String type) { this.type = type; }
    public void setGsmRSSI(Integer gsmRSSI) { this.gsmRSSI = gsmRSSI; }
    public void setWcdmaRSCP(Integer wcdmaRSCP) { this.wcdmaRSCP = wcdmaRSCP; }
    public void setLteRSRP(Integer lteRSRP) { this.lteRSRP = lteRSRP; }
    public void setNrRSRP(Integer nrRSRP) { this.nrRSRP = nrRSRP; }
    public void setLteRSSNR(Integer lteRSSNR) { this.lteRSSNR = lteRSSNR; }
    public void setLteCQI(Integer lteCQI) { this.lteCQI = lteCQI; }
    public void setLteRSRQ(Integer lteRSRQ) { this.lteRSRQ = lteRSRQ; }
    public void setNrSINR(Integer nrSINR) { this.nrSINR = nrSINR; }
    public void setNetworkOperator(String networkOperator) { this.networkOperator = networkOperator; }
    public void setNetworkOperatorName(String networkOperatorName) { this.networkOperatorName = networkOperatorName; }
    public void setSimOperator(String simOperator) { this.simOperator = simOperator; }
    public void setSimOperatorName(String simOperatorName) { this.simOperatorName = simOperatorName; }
    public void setFromCallSim(boolean fromCallSim) { this.fromCallSim = fromCallSim; }
    public void setFromDataSim(boolean fromDataSim) { this.fromDataSim = fromDataSim; }
    public void setRoaming(boolean roaming) { this.roaming = roaming; }
}
