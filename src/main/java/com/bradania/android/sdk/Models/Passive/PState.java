/*
 * Keeps a snapshot of one SIM subscription's cellular state on Android. generateNewState polls
 * TelephonyManager for operator, roaming, phone type, cell list and network type, and starts a
 * looper thread whose PhoneStateListener fills the signal fields as callbacks arrive. The poll and
 * the callbacks write the same public fields from different threads; Integer.MAX_VALUE marks a
 * missing number and null a missing string. A watchdog thread clears the signals when they go
 * stale and unregisters the listener once polls stop for 30 seconds. fillJson, getSCellInfo,
 * getSignalLevel and getSignalQuality read the snapshot, isChanged compares two snapshots, and
 * getPStatePerSIMList builds one instance per active subscription.
 */
package com.bradania.android.sdk.Models.Passive;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Models.CellularTech;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.Model.SCellInfo;
import com.bradania.android.sdk.passive.SubscriptionHelper;
import com.bradania.android.sdk.util.NetworkUtils;
import com.bradania.android.sdk.util.SignalValidators.CdmaSignalValidator;
import com.bradania.android.sdk.util.SignalValidators.GsmSignalValidator;
import com.bradania.android.sdk.util.SignalValidators.LteSignalValidator;
import com.bradania.android.sdk.util.SignalValidators.NrSignalValidator;
import com.bradania.android.sdk.util.SignalValidators.TdscdmaSignalValidator;
import com.bradania.android.sdk.util.SignalValidators.WcdmaSignalValidator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

/**
 * Mutable holder for one subscription. Fields starting with l are written by the listener
 * callbacks and by resetSignals, and fields starting with t are written by generateNewState.
 * Readers may see a mix of old and new values while a callback is running.
 */
public class PState {


    /**
     * Prefix of the key that fillJson writes per subscription. For example, subscriptionId 3 gives
     * the key "subId_3".
     */
    public static final String SUB_PREFIX_STR = "subId_";
    /**
     * Raw state values from the listener callbacks. They stay Integer.MAX_VALUE until the first
     * matching callback arrives.
     */
    public int lCallState = Integer.MAX_VALUE;
    public int lDataConnection = Integer.MAX_VALUE;
    public int lServiceState = Integer.MAX_VALUE;
    /**
     * Volatile because the listener thread writes these strings while other threads read them.
     */
    public volatile String lServiceStateStr = null;
    public volatile String lSignalStrengthStr = null;
    /**
     * Last SignalStrength object delivered to the listener. copy passes it on by reference.
     */
    public SignalStrength lSignalStrength = null;
    /**
     * Raw getRssnr value, not divided by 10 like lLTE_RSSNR. resetSignals does not touch it, so it
     * keeps the last valid reading.
     */
    public int SNR = 0;


    /**
     * Filled from CellSignalStrengthTdscdma.getRscp, or from getDbm when getRscp fails validation.
     */
    public int lTDSCDMA_RSRP = Integer.MAX_VALUE;
    public int lTDSCDMA_LEVEL = Integer.MAX_VALUE;

    /**
     * GSM, CDMA and LTE readings that passed their validator. Any value that fails validation
     * stays Integer.MAX_VALUE.
     */
    public int lGSM_RSSI = Integer.MAX_VALUE;
    public int lWCDMA_ECNO = Integer.MAX_VALUE;
    public int lGSM_BER = Integer.MAX_VALUE;
    public int lGSM_LEVEL = Integer.MAX_VALUE;
    public int lGSM_TIMING_ADVANCE = Integer.MAX_VALUE;

    public int lCDMA_dBm = Integer.MAX_VALUE;
    public int lCDMA_ECIO = Integer.MAX_VALUE;
    public int lEVDO_SNR = Integer.MAX_VALUE;
    public int lCDMA_LEVEL = Integer.MAX_VALUE;


    public int lLTE_RSRP = Integer.MAX_VALUE;
    public int lLTE_RSRQ = Integer.MAX_VALUE;
    public int lLTE_RSSNR = Integer.MAX_VALUE;
    public int lLTE_CQI = Integer.MAX_VALUE;
    public int lLTE_RSSI = Integer.MAX_VALUE;
    public int lLTE_LEVEL = Integer.MAX_VALUE;
    public int lLTE_TIMING_ADVANCE = Integer.MAX_VALUE;
    public int lWCDMA_RSCP = Integer.MAX_VALUE;

    public int lNR_SS_SINR = Integer.MAX_VALUE;
    public int lNR_SS_RSRQ = Integer.MAX_VALUE;
    public int lNR_SS_RSRP = Integer.MAX_VALUE;
    public int lNR_CSI_SINR = Integer.MAX_VALUE;
    public int lNR_CSI_RSRQ = Integer.MAX_VALUE;
    public int lNR_CSI_RSRP = Integer.MAX_VALUE;
    public int lNR_LEVEL = Integer.MAX_VALUE;

    /**
     * Unvalidated readings, stored before any range check. They can hold values that the validated
     * fields reject.
     */
    public int lLTE_RSRP_RAW = Integer.MAX_VALUE;
    public int lLTE_RSRQ_RAW = Integer.MAX_VALUE;

    public int lGSM_BER_RAW = Integer.MAX_VALUE;
    public int lGSM_RSSI_RAW = Integer.MAX_VALUE;
    public int lWCDMA_RSCP_RAW = Integer.MAX_VALUE;


    /**
     * Text values filled by generateNewState. It resets them to null on each poll, so a read that
     * fails or returns an empty string leaves null.
     */
    public String t5GMode = null;
    public String tActiveConnection = null;
    public String tPhoneTypeStr = null;
    public String tNetworkOperator = null;
    public String tNetworkOperatorName = null;
    public String tSimOperator = null;
    public String tSimOperatorName;
    public String tNetworkCountryIso = null;
    public String tSimCountryIso = null;

    /**
     * Cell list from the last poll. fillJson in cell-list mode derives the serving and neighbour
     * cells from this list again.
     */
    public List<CellInfo> tCellInfoList;

    public boolean tIsDataEnabled = false;
    /**
     * Numeric values from the last poll. Integer.MAX_VALUE means the poll produced no value.
     */
    public int tDataState = Integer.MAX_VALUE;
    public int tNetworkType = Integer.MAX_VALUE;
    public int tCallState = Integer.MAX_VALUE;
    public int tCellID = Integer.MAX_VALUE;
    public int tChNumber = Integer.MAX_VALUE;
    /**
     * Duplex mode, channel number and bandwidths come from onServiceStateChanged, and only on
     * Android P and later.
     */
    public String lDuplexMode = null;
    public int lChNumber = Integer.MAX_VALUE;
    public int[] lCellBandwidths = null;
    /**
     * Serving cell picked from tCellInfoList during generateNewState. tCellID and tChNumber are
     * taken from it when it is present.
     */
    public PCellInfo tServingCellInfo = null;

    private TelephonyManager telephonyManager;
    /**
     * Non-null while a listener is registered. registerListenersForPState uses it as its "already
     * running" check, and the watchdog clears it.
     */
    private PhoneStateListener pStateListener = null;
    /**
     * Watchdog thread from the most recent registration.
     */
    private Thread pStateListenerTimeoutThread = null;

    /**
     * One-element array, so the listener thread can publish its Looper for the watchdog to quit.
     */
    final Looper[] listenersLooperForPState = new Looper[1];
    /**
     * Set by each generateNewState call. The watchdog stops listening once this is 30 seconds old.
     */
    private volatile long generateNewStateTimestamp;
    private volatile long callStateChangedTimestamp;
    private volatile long dataConnectionStateChangedTimestamp;
    private volatile long serviceStateChangedTimestamp;
    /**
     * Set on each signal callback. The watchdog clears the signal fields once this is 30 seconds
     * old.
     */
    private volatile long signalStrengthsChangedTimestamp;

    /**
     * Used in the fillJson key and compared with the default call and data subscriptions in
     * getSCellInfo.
     */
    public int subscriptionId = Integer.MAX_VALUE;
    /**
     * Default subscription captured at construction. It is Integer.MAX_VALUE when the helper
     * returns null.
     */
    public int defaultSubscriptionId = Integer.MAX_VALUE;
    private long lastListenerUpdateTime;
    public boolean tIsRoaming = false;

    // Constructor
    public PState(TelephonyManager telephonyManager, int subscriptionId){
        // Keeps the subscription-specific manager. generateNewState and the listener registration
        // both use it.
        this.telephonyManager = telephonyManager;
        this.subscriptionId = subscriptionId;
        // Looks up the default subscription once at construction. getSCellInfo looks it up again
        // on each call.
        Integer defId = SubscriptionHelper.getInstance().getDefaultSubscriptionId();
        this.defaultSubscriptionId = defId != null ? defId : Integer.MAX_VALUE;
    }

    /**
     * Copy constructor built on copy. The listener and watchdog are not carried over, so the copy
     * registers its own listener if generateNewState is called on it.
     */
    public PState(PState pState) {
        this.copy(pState);
    }

    /**
     * Registers all listeners required for the state. Should run on thread with prepared looper.
     *
     * @param hasPhoneStatePermission set to true if READ_PHONE_STATE is permitted and set to false
     * otherwise. Call state updates are only requested when it is true
     */
    private void registerListenersOnLooper(boolean hasPhoneStatePermission) {
        // Created on the listener thread after Looper.prepare, so its callbacks are delivered on
        // that thread's looper.
        pStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                super.onCallStateChanged(state, phoneNumber);

                // Records when the call state last arrived. Nothing in this class reads the value.
                callStateChangedTimestamp = System.currentTimeMillis();
                try {
                    lCallState = state;
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

            @Override
            public void onDataConnectionStateChanged(int state) {
                super.onDataConnectionStateChanged(state);
                // Records when the data connection state last arrived. Nothing in this class reads
                // the value.
                dataConnectionStateChangedTimestamp = System.currentTimeMillis();
                try {
                    lDataConnection = state;
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                super.onServiceStateChanged(serviceState);
                // Records when the service state last arrived. Nothing in this class reads the
                // value.
                serviceStateChangedTimestamp = System.currentTimeMillis();

                try {
                    lServiceStateStr = serviceState.toString();
                    lServiceState = serviceState.getState();

                    // Duplex mode, channel number and bandwidths need API 28. On older versions
                    // these fields keep their previous values.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        if (serviceState.getDuplexMode() == ServiceState.DUPLEX_MODE_FDD) {
                            lDuplexMode = "FDD";
                        } else if (serviceState.getDuplexMode() == ServiceState.DUPLEX_MODE_TDD) {
                            lDuplexMode = "TDD";
                        } else {
                            lDuplexMode = null;
                        }

                        // A channel number of -1 is stored as Integer.MAX_VALUE, which fillJson
                        // and the other readers treat as absent.
                        lChNumber = serviceState.getChannelNumber() == -1 ? Integer.MAX_VALUE : serviceState.getChannelNumber();
                        lCellBandwidths = serviceState.getCellBandwidths();
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                // The timestamp is set before the reset. Each callback therefore counts as fresh
                // for the watchdog even when every value later fails validation.
                signalStrengthsChangedTimestamp = System.currentTimeMillis();
                // Clears all signal fields first, so readings from a technology that is no longer
                // reported do not survive into this update.
                resetSignals();
                try {

                    lSignalStrengthStr = signalStrength.toString();
                    // Each flag lets only the first entry of each technology through. If two LTE
                    // entries are reported, the first one fills the LTE fields and the second is
                    // skipped.
                    boolean gsmFilled = false, lteFilled = false, cdmaFilled = false, wcdmaFilled = false, tdscdmaFilled = false, nrFilled = false;
                    lSignalStrength = signalStrength;
                    // On Android Q and later, signals come from the typed CellSignalStrength list.
                    // Older versions fall back to legacy getters and choose a branch by
                    // tNetworkType, which generateNewState sets.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        for (CellSignalStrength cs : signalStrength.getCellSignalStrengths()) {

                            if (cs instanceof CellSignalStrengthNr && !nrFilled) {

                                CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) cs;

                                // Each NR value is stored only if its validator returns non-null.
                                // Otherwise it stays Integer.MAX_VALUE from resetSignals.
                                if (NrSignalValidator.validateSsSinr(cellSignalStrengthNr.getSsSinr()) != null) {
                                    lNR_SS_SINR = cellSignalStrengthNr.getSsSinr();
                                }

                                if (NrSignalValidator.validateSsRsrq(cellSignalStrengthNr.getSsRsrq()) != null) {
                                    lNR_SS_RSRQ = cellSignalStrengthNr.getSsRsrq();
                                }

                                // SS-RSRP falls back to getDbm when SS-RSRP itself fails
                                // validation.
                                if (NrSignalValidator.validateRsrp(cellSignalStrengthNr.getSsRsrp()) != null) {
                                    lNR_SS_RSRP = cellSignalStrengthNr.getSsRsrp();
                                } else if (NrSignalValidator.validateRsrp(cellSignalStrengthNr.getDbm()) != null) {
                                    lNR_SS_RSRP = cellSignalStrengthNr.getDbm();
                                }

                                if (NrSignalValidator.validateCsiSinr(cellSignalStrengthNr.getCsiSinr()) != null) {
                                    lNR_CSI_SINR = cellSignalStrengthNr.getCsiSinr();
                                }

                                if (NrSignalValidator.validateCsiRsrq(cellSignalStrengthNr.getCsiRsrq()) != null) {
                                    lNR_CSI_RSRQ = cellSignalStrengthNr.getCsiRsrq();
                                }

                                if (NrSignalValidator.validateRsrp(cellSignalStrengthNr.getCsiRsrp()) != null) {
                                    lNR_CSI_RSRP = cellSignalStrengthNr.getCsiRsrp();
                                }

                                if (NrSignalValidator.validateLevel(cellSignalStrengthNr.getLevel()) != null) {
                                    lNR_LEVEL = cellSignalStrengthNr.getLevel();
                                }

                                nrFilled = true;
                                continue;
                            }

                            if (cs instanceof CellSignalStrengthLte && !lteFilled) {

                                CellSignalStrengthLte cellSignalStrengthLte = (CellSignalStrengthLte) cs;

                                // Raw RSRP and RSRQ are stored before validation, so they can hold
                                // values that the validated fields reject.
                                lLTE_RSRP_RAW = cellSignalStrengthLte.getRsrp();
                                lLTE_RSRQ_RAW = cellSignalStrengthLte.getRsrq();

                                // If the reported RSRP fails validation, RSRP is derived from the
                                // ASU level and validated again. A derived value that fails that
                                // second check is stored as Integer.MAX_VALUE.
                                if (LteSignalValidator.validateRsrp(cellSignalStrengthLte.getRsrp()) != null) {
                                    lLTE_RSRP = cellSignalStrengthLte.getRsrp();
                                } else if (LteSignalValidator.asuToRsrp(cellSignalStrengthLte.getAsuLevel()) != null) {
                                    Integer rsrpFromAsu = LteSignalValidator.asuToRsrp(cellSignalStrengthLte.getAsuLevel());
                                    if (rsrpFromAsu != null) {
                                        rsrpFromAsu = LteSignalValidator.validateRsrp(rsrpFromAsu);
                                    }
                                    lLTE_RSRP = rsrpFromAsu == null ? Integer.MAX_VALUE : rsrpFromAsu;
                                }

                                if (LteSignalValidator.validateRsrq(cellSignalStrengthLte.getRsrq()) != null) {
                                    lLTE_RSRQ = cellSignalStrengthLte.getRsrq();
                                }

                                // getRssnr is divided by 10 with integer division before
                                // validation. For example, 125 gives 12, and -15 gives -1.
                                if (LteSignalValidator.validateRssnr(cellSignalStrengthLte.getRssnr() / 10) != null) {

                                    lLTE_RSSNR = cellSignalStrengthLte.getRssnr() / 10;
                                    // SNR keeps the undivided value, for example 125 where
                                    // lLTE_RSSNR holds 12.
                                    SNR = cellSignalStrengthLte.getRssnr();
                                }

                                if (LteSignalValidator.validateCqi(cellSignalStrengthLte.getCqi()) != null) {
                                    lLTE_CQI = cellSignalStrengthLte.getCqi();
                                }

                                if (LteSignalValidator.validateRssi(cellSignalStrengthLte.getRssi()) != null) {
                                    lLTE_RSSI = cellSignalStrengthLte.getRssi();
                                }

                                if (LteSignalValidator.validateLevel(cellSignalStrengthLte.getLevel()) != null) {
                                    lLTE_LEVEL = cellSignalStrengthLte.getLevel();
                                }

                                if (LteSignalValidator.validateTimingAdvance(cellSignalStrengthLte.getTimingAdvance()) != null) {
                                    lLTE_TIMING_ADVANCE = cellSignalStrengthLte.getTimingAdvance();
                                }

                                lteFilled = true;
                                continue;
                            }

                            if (cs instanceof CellSignalStrengthWcdma && !wcdmaFilled) {
                                CellSignalStrengthWcdma cellSignalStrengthWcdma = (CellSignalStrengthWcdma) cs;


                                // getEcNo needs API 30. On older versions lWCDMA_ECNO stays
                                // Integer.MAX_VALUE.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    lWCDMA_ECNO = cellSignalStrengthWcdma.getEcNo();
                                }

                                lWCDMA_RSCP_RAW = cellSignalStrengthWcdma.getDbm();

                                // Same pattern as LTE RSRP: use getDbm if it is valid, otherwise
                                // convert the ASU level and validate it again. The result is
                                // Integer.MAX_VALUE when both fail.
                                if (WcdmaSignalValidator.validateRscp(cellSignalStrengthWcdma.getDbm()) != null) {
                                    lWCDMA_RSCP = cellSignalStrengthWcdma.getDbm();
                                } else {
                                    Integer rscpFromAsu = WcdmaSignalValidator.asuToRscp(cellSignalStrengthWcdma.getAsuLevel());
                                    if (rscpFromAsu != null) {
                                        rscpFromAsu = WcdmaSignalValidator.validateRscp(rscpFromAsu);
                                    }
                                    lWCDMA_RSCP = rscpFromAsu == null ? Integer.MAX_VALUE : rscpFromAsu;
                                }

                                wcdmaFilled = true;
                                continue;
                            }

                            if (cs instanceof CellSignalStrengthCdma && !cdmaFilled) {
                                CellSignalStrengthCdma cellSignalStrengthCdma = (CellSignalStrengthCdma) cs;

                                // dBm is tried from three sources in order: CDMA, then EVDO, then
                                // the generic getDbm. The first valid value wins.
                                if (CdmaSignalValidator.validateDbm(cellSignalStrengthCdma.getCdmaDbm()) != null) {
                                    lCDMA_dBm = cellSignalStrengthCdma.getCdmaDbm();
                                } else if (CdmaSignalValidator.validateDbm(cellSignalStrengthCdma.getEvdoDbm()) != null) {
                                    lCDMA_dBm = cellSignalStrengthCdma.getEvdoDbm();
                                } else if (CdmaSignalValidator.validateDbm(cellSignalStrengthCdma.getDbm()) != null) {
                                    lCDMA_dBm = cellSignalStrengthCdma.getDbm();
                                }

                                // Ec/Io takes the CDMA value and falls back to the EVDO value.
                                if (CdmaSignalValidator.validateEcio(cellSignalStrengthCdma.getCdmaEcio()) != null) {
                                    lCDMA_ECIO = cellSignalStrengthCdma.getCdmaEcio();
                                } else if (CdmaSignalValidator.validateEcio(cellSignalStrengthCdma.getEvdoEcio()) != null) {
                                    lCDMA_ECIO = cellSignalStrengthCdma.getEvdoEcio();
                                }

                                if (CdmaSignalValidator.validateEvdoSnr(cellSignalStrengthCdma.getEvdoSnr()) != null) {
                                    lEVDO_SNR = cellSignalStrengthCdma.getEvdoSnr();
                                }


                                if (CdmaSignalValidator.validateLevel(cellSignalStrengthCdma.getLevel()) != null) {
                                    lCDMA_LEVEL = cellSignalStrengthCdma.getLevel();
                                }

                                cdmaFilled = true;
                                continue;
                            }

                            if (cs instanceof CellSignalStrengthTdscdma && !tdscdmaFilled) {
                                CellSignalStrengthTdscdma cellSignalStrengthTdscdma = (CellSignalStrengthTdscdma) cs;

                                // RSCP is taken from getRscp, with getDbm as a fallback.
                                if (TdscdmaSignalValidator.validateRscp(cellSignalStrengthTdscdma.getRscp()) != null) {
                                    lTDSCDMA_RSRP = cellSignalStrengthTdscdma.getRscp();
                                } else if (TdscdmaSignalValidator.validateRscp(cellSignalStrengthTdscdma.getDbm()) != null) {
                                    lTDSCDMA_RSRP = cellSignalStrengthTdscdma.getDbm();
                                }

                                if (TdscdmaSignalValidator.validateLevel(cellSignalStrengthTdscdma.getLevel()) != null) {
                                    lTDSCDMA_LEVEL = cellSignalStrengthTdscdma.getLevel();
                                }

                                tdscdmaFilled = true;
                                continue;
                            }

                            if (cs instanceof CellSignalStrengthGsm && !gsmFilled) {
                                CellSignalStrengthGsm cellSignalStrengthGsm = (CellSignalStrengthGsm) cs;

                                // Raw GSM values are stored before validation.
                                lGSM_RSSI_RAW = cellSignalStrengthGsm.getDbm();
                                lGSM_BER_RAW = cellSignalStrengthGsm.getBitErrorRate();
                                // GSM RSSI uses getDbm if it is valid. Otherwise the ASU level is
                                // converted to dBm and validated again, and the result is
                                // Integer.MAX_VALUE if either step fails.
                                if (GsmSignalValidator.validateRssi(cellSignalStrengthGsm.getDbm()) != null) {
                                    lGSM_RSSI = cellSignalStrengthGsm.getDbm();
                                } else {
                                    Integer rssiFromAsu = GsmSignalValidator.asuToDbm(cellSignalStrengthGsm.getAsuLevel());
                                    if (rssiFromAsu != null) {
                                        rssiFromAsu = GsmSignalValidator.validateRssi(rssiFromAsu);
                                    }
                                    lGSM_RSSI = rssiFromAsu == null ? Integer.MAX_VALUE : rssiFromAsu;
                                }

                                if (GsmSignalValidator.validateBitErrorRate(cellSignalStrengthGsm.getBitErrorRate()) != null) {
                                    lGSM_BER = cellSignalStrengthGsm.getBitErrorRate();
                                }

                                if (GsmSignalValidator.validateLevel(cellSignalStrengthGsm.getLevel()) != null) {
                                    lGSM_LEVEL = cellSignalStrengthGsm.getLevel();
                                }

                                if (GsmSignalValidator.validateTimingAdvance(cellSignalStrengthGsm.getTimingAdvance()) != null) {
                                    lGSM_TIMING_ADVANCE = cellSignalStrengthGsm.getTimingAdvance();
                                }

                                gsmFilled = true;
                                continue;
                            }

                        }

                    } else {
                        // Legacy path: the GSM ASU reading is converted to dBm. A failed
                        // conversion becomes Integer.MAX_VALUE.
                        Integer gsmSignalStrengthValue = GsmSignalValidator.asuToDbm(signalStrength.getGsmSignalStrength());
                        if (gsmSignalStrengthValue == null) {
                            gsmSignalStrengthValue = Integer.MAX_VALUE;
                        }

                        // On a 2G network type, this branch fills both the GSM fields and the CDMA
                        // fields from the same SignalStrength.
                        if (NetworkUtils.is2G(tNetworkType)) { //2G
                            lGSM_RSSI_RAW = gsmSignalStrengthValue;
                            lGSM_BER = signalStrength.getGsmBitErrorRate();
                            lGSM_RSSI = GsmSignalValidator.validateRssi(gsmSignalStrengthValue) == null ? Integer.MAX_VALUE : gsmSignalStrengthValue;
                            // BER is stored only if validateBitErrorRate accepts it, and
                            // Integer.MAX_VALUE otherwise.
                            lGSM_BER = GsmSignalValidator.validateBitErrorRate(signalStrength.getGsmBitErrorRate()) == null ? Integer.MAX_VALUE : signalStrength.getGsmBitErrorRate();

                            lCDMA_dBm = CdmaSignalValidator.validateDbm(signalStrength.getCdmaDbm()) == null ? Integer.MAX_VALUE : signalStrength.getCdmaDbm();
                            lCDMA_ECIO = CdmaSignalValidator.validateEcio(signalStrength.getCdmaEcio()) == null ? Integer.MAX_VALUE : signalStrength.getCdmaEcio();

                        } else if (NetworkUtils.is3G(tNetworkType)) { //3G
                            // On 3G, the converted GSM strength is used as the WCDMA RSCP. It is
                            // stored raw, and also in the validated field if it passes validation.
                            lWCDMA_RSCP_RAW = gsmSignalStrengthValue;
                            if (WcdmaSignalValidator.validateRscp(gsmSignalStrengthValue) != null) {
                                lWCDMA_RSCP = gsmSignalStrengthValue;
                            }
                        } else if (NetworkUtils.is4G(tNetworkType)) { //LTE
                            // LTE getters are looked up by name through reflection. If a lookup or
                            // invoke throws, the error is logged and the fields after that point
                            // stay Integer.MAX_VALUE. For example, a missing getLteRssnr keeps the
                            // RSRP and RSRQ already set but leaves RSSNR and CQI unset.
                            try {

                                Class ssClass = signalStrength.getClass();

                                Method m = ssClass.getMethod("getLteRsrp");
                                //rsrp
                                int value = (int) m.invoke(signalStrength);
                                lLTE_RSRP_RAW = value;

                                if (LteSignalValidator.validateRsrp(value) != null) {
                                    lLTE_RSRP = value;
                                }

                                //rsrq
                                m = ssClass.getMethod("getLteRsrq");
                                value = (int) m.invoke(signalStrength);
                                lLTE_RSRQ_RAW = value;

                                if (LteSignalValidator.validateRsrq(value) != null) {
                                    lLTE_RSRQ = value;
                                }

                                //rssnr
                                m = ssClass.getMethod("getLteRssnr");
                                // The cast applies to the invoke result before the division by 10,
                                // matching the scaling used on the Q+ path.
                                value = (int) m.invoke(signalStrength) / 10;

                                if (LteSignalValidator.validateRssnr(value) != null) {
                                    lLTE_RSSNR = value;
                                }

                                //cqi
                                m = ssClass.getMethod("getLteCqi");
                                value = (int) m.invoke(signalStrength);

                                if (LteSignalValidator.validateCqi(value) != null) {
                                    lLTE_CQI = value;
                                }


                            } catch (Throwable t) {
                                EDebug.l(t);
                            }
                        }
                    }

                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        };

        // Signal, service and data connection updates are always requested.
        int pStateUpdatesFlags = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | PhoneStateListener.LISTEN_SERVICE_STATE
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;

        // Call state is added only with READ_PHONE_STATE, since the caller checked that
        // permission.
        if (hasPhoneStatePermission) {
            pStateUpdatesFlags |= PhoneStateListener.LISTEN_CALL_STATE;
        }


        try {
            // listen registers the callbacks on this thread's looper. The watchdog is started only
            // if registration did not throw.
            telephonyManager.listen(pStateListener, pStateUpdatesFlags);

            startPStateListenersTimeoutThread();

        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Builds one PState per active subscription, each with a manager bound to that subscription
     * through createForSubscriptionId. Any exception is logged and ends the loop, and the list
     * keeps the entries already added. If no entries were added, the result holds a single PState
     * on the default manager with subscription id 0, so the list is never empty.
     */
    public static List<PState> getPStatePerSIMList(Context context) {

        List<PState> list = new ArrayList<>();
        TelephonyManager defMgr = SubscriptionHelper.getInstance().getTelephonyManager(context);
        try {

            Set<Integer> subIds = SubscriptionHelper.getInstance().getActiveSubscriptionIds();
            if (subIds != null && !subIds.isEmpty()) {
                for (int subId : subIds) {
                    TelephonyManager mgr = defMgr.createForSubscriptionId(subId);
                    list.add(new PState(mgr, subId));
                }
            }
        } catch (Exception e) {
            EDebug.l("No READ_PHONE_STATE permission");
        }

        if (list.isEmpty()) {
            list.add(new PState(defMgr, 0));
        }

        return list;
    }

    /**
     * Reports a change when the cell ID, technology class, channel number or active connection
     * text differs. The connection text is compared only when both sides are non-null. Signal
     * values are never compared.
     */
    public static boolean isChanged(Context context, PState sOldState, PState sNewState) {

        CellularTech ctOld = new CellularTech(sOldState.tNetworkType), ctNew = new CellularTech(sNewState.tNetworkType);

        //MHT
        if (sNewState.tCellID != sOldState.tCellID || (!ctNew.isEqual(ctOld)) || sNewState.tChNumber != sOldState.tChNumber
                || (sNewState.tActiveConnection != null && sOldState.tActiveConnection != null && !sNewState.tActiveConnection.contentEquals(sOldState.tActiveConnection))) {

            // Only one reason is broadcast, chosen in the order cell ID, network type, channel,
            // then connection. If both the cell ID and the channel change, only MHT_CID_CHANGED is
            // sent.
            Bundle extras = new Bundle();

            if (sNewState.tCellID != sOldState.tCellID) {
                extras.putString("state", "MHT_CID_CHANGED");
            } else if (!ctNew.isEqual(ctOld)) {
                extras.putString("state", "MHT_NT_CHANGED");
            } else if (sNewState.tChNumber != sOldState.tChNumber) {
                extras.putString("state", "MHT_CH_NUM_CHANGED");
            } else if (sNewState.tActiveConnection != null && (sOldState.tActiveConnection != null && !sNewState.tActiveConnection.contentEquals(sOldState.tActiveConnection))) {
                extras.putString("state", "MHT_AC_CHANGED");
            }

            // The broadcast goes out before returning true. Each detected change therefore sends
            // exactly one broadcast.
            NetworkUtils.broadcastState(context, extras);

            return true;
        }
        return false;
    }

    /**
     * Starts the listener thread unless a listener is already registered. After the watchdog
     * clears pStateListener, the next call starts a fresh thread.
     */
    private void registerListenersForPState(final boolean hasPhoneStatePermission) {
        if (pStateListener != null) {
            return;
        }
        if (telephonyManager == null) {
            EDebug.l("PState::registerListenersForPState: telephonyManager == null");
            return;
        }

        // The thread needs its own Looper so the PhoneStateListener has a queue for its callbacks.
        // Looper.loop blocks until the watchdog calls quit, and then the thread ends.
        Thread pStateListenerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                listenersLooperForPState[0] = Looper.myLooper();

                registerListenersOnLooper(hasPhoneStatePermission);

                Looper.loop();
            }
        });
        // The suffix is a random number from 0 to 99, so two threads can end up with the same
        // name.
        pStateListenerThread.setName("PState_Listener_" + new Random().nextInt(100));
        pStateListenerThread.start();
    }

    /**
     * Runs after each registration. It interrupts any earlier watchdog and starts a new one that
     * checks every second.
     */
    private void startPStateListenersTimeoutThread() {
        if (pStateListenerTimeoutThread != null) {
            pStateListenerTimeoutThread.interrupt();
        }
        pStateListenerTimeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isFinish = false;
                    // Loops until the thread is interrupted or polls stop for 30 seconds.
                    while (!Thread.interrupted() && !isFinish) {
                        NetworkUtils.sleep(1000);
                        // For example, if the last generateNewState ran at time T, the loop ends
                        // at the first check at or after T plus 30000 ms.
                        isFinish = System.currentTimeMillis() - generateNewStateTimestamp >= 30_000;
                        // Stale signal callbacks also clear the signal fields, but keep the loop
                        // running. Signals therefore read as Integer.MAX_VALUE until the next
                        // onSignalStrengthsChanged.
                        boolean timeoutSignalStrength = System.currentTimeMillis() - signalStrengthsChangedTimestamp >= 30_000;
                        if (isFinish || timeoutSignalStrength) {
                            resetSignals();
                        }
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                } finally {
                    // On exit the listener is unregistered and the field is nulled so a later poll
                    // can register again. Quitting the looper then ends the listener thread.
                    if (telephonyManager != null && pStateListener != null) {
                        telephonyManager.listen(pStateListener, PhoneStateListener.LISTEN_NONE);
                        pStateListener = null;
                        listenersLooperForPState[0].quit();
                    }
                }
            }
        });
        pStateListenerTimeoutThread.setName("PStateListenerTimeoutThread");
        pStateListenerTimeoutThread.start();
    }

    /**
     * Copies every public field, the subscription ids, the last update time and the manager
     * reference. lCellBandwidths is copied only when the source is non-null; otherwise the target
     * keeps its own array.
     */
    public void copy(PState pState) {
        tSimOperatorName = pState.tSimOperatorName;
        lCallState = pState.lCallState;
        lDataConnection = pState.lDataConnection;
        lServiceState = pState.lServiceState;

        lSignalStrengthStr = pState.lSignalStrengthStr;
        lSignalStrength = pState.lSignalStrength;
        lServiceStateStr = pState.lServiceStateStr;

        lTDSCDMA_LEVEL = pState.lTDSCDMA_LEVEL;
        lTDSCDMA_RSRP = pState.lTDSCDMA_RSRP;

        lGSM_TIMING_ADVANCE = pState.lGSM_TIMING_ADVANCE;
        lGSM_LEVEL = pState.lGSM_LEVEL;
        lGSM_RSSI = pState.lGSM_RSSI;
        lGSM_BER = pState.lGSM_BER;

        lCDMA_dBm = pState.lCDMA_dBm;
        lCDMA_ECIO = pState.lCDMA_ECIO;
        lEVDO_SNR = pState.lEVDO_SNR;
        lCDMA_LEVEL = pState.lCDMA_LEVEL;

        lLTE_RSRP = pState.lLTE_RSRP;
        lLTE_RSRQ = pState.lLTE_RSRQ;
        lLTE_RSSNR = pState.lLTE_RSSNR;
        lLTE_CQI = pState.lLTE_CQI;
        lLTE_TIMING_ADVANCE = pState.lLTE_TIMING_ADVANCE;
        lLTE_LEVEL = pState.lLTE_LEVEL;
        lLTE_RSSI = pState.lLTE_RSSI;
        lWCDMA_RSCP = pState.lWCDMA_RSCP;

        lWCDMA_ECNO = pState.lWCDMA_ECNO;

        lNR_SS_SINR = pState.lNR_SS_SINR;
        lNR_SS_RSRQ = pState.lNR_SS_RSRQ;
        lNR_SS_RSRP = pState.lNR_SS_RSRP;
        lNR_CSI_SINR = pState.lNR_CSI_SINR;
        lNR_CSI_RSRQ = pState.lNR_CSI_RSRQ;
        lNR_CSI_RSRP = pState.lNR_CSI_RSRP;
        lNR_LEVEL = pState.lNR_LEVEL;

        lLTE_RSRP_RAW = pState.lLTE_RSRP_RAW;
        lLTE_RSRQ_RAW = pState.lLTE_RSRQ_RAW;

        lGSM_BER_RAW = pState.lGSM_BER_RAW;
        lGSM_RSSI_RAW = pState.lGSM_RSSI_RAW;
        lWCDMA_RSCP_RAW = pState.lWCDMA_RSCP_RAW;

        t5GMode = pState.t5GMode;
        tActiveConnection = pState.tActiveConnection;
        tPhoneTypeStr = pState.tPhoneTypeStr;
        tNetworkOperator = pState.tNetworkOperator;
        tNetworkOperatorName = pState.tNetworkOperatorName;
        tSimOperator = pState.tSimOperator;
        tNetworkCountryIso = pState.tNetworkCountryIso;
        tSimCountryIso = pState.tSimCountryIso;
        try {
            // The cell list is a new list holding the same CellInfo objects. A null source list
            // makes the ArrayList constructor throw, which is caught and leaves null.
            tCellInfoList = new ArrayList<>(pState.tCellInfoList);
        } catch (Exception e) {
            tCellInfoList = null;
        }
        tIsDataEnabled = pState.tIsDataEnabled;
        tDataState = pState.tDataState;
        tNetworkType = pState.tNetworkType;
        tCallState = pState.tCallState;
        tCellID = pState.tCellID;
        tChNumber = pState.tChNumber;
        lDuplexMode = pState.lDuplexMode;
        lChNumber = pState.lChNumber;
        if (pState.lCellBandwidths != null) {
            lCellBandwidths = Arrays.copyOf(pState.lCellBandwidths, pState.lCellBandwidths.length);
        }
        // The serving cell goes through PCellInfo.copy instead of sharing the reference.
        tServingCellInfo = PCellInfo.copy(pState.tServingCellInfo);
        subscriptionId = pState.subscriptionId;
        defaultSubscriptionId = pState.defaultSubscriptionId;
        lastListenerUpdateTime = pState.lastListenerUpdateTime;
        tIsRoaming = pState.tIsRoaming;

        // The copy shares the same TelephonyManager, so polls on both instances query the same
        // subscription.
        telephonyManager = pState.telephonyManager;
    }


    /**
     * Overload for the default mode, which leaves out the cell list.
     */
    public JSONObject fillJson(JSONObject jsonObject) {
        return fillJson(jsonObject, false);
    }

    // Fill Json
    public JSONObject fillJson(JSONObject jsonObject, boolean cellListMode) {

        // A null container returns null and nothing is written.
        if (jsonObject == null) {
            return null;
        }

        // Fields go into a nested object that is stored under "subId_" plus the subscription id.
        // For example, subscription 2 with cell 1234 gives
        // {"subId_2":{"CellID":1234,...,"Roaming":false}}.
        JSONObject jObject = new JSONObject();

        try {

            String networkTypeStr = NetworkUtils.getNetworkTypeName(tNetworkType);

            if (tServingCellInfo != null) {
                // The serving cell contributes timestamp, bands, MCC, MNC, LAC and TAC. A missing
                // serving cell leaves all of them out.
                jObject.put("Timestamp", tServingCellInfo.timeStamp);
                if (tServingCellInfo.bands != null && tServingCellInfo.bands.length > 0) {
                    StringBuilder bands = new StringBuilder();
                    for (int i : tServingCellInfo.bands) {
                        bands.append(i + "|");
                    }
                    // Bands are joined with "|" and the trailing separator is cut off. For
                    // example, [3, 7] builds "3|7|" and stores "3|7".
                    jObject.put("Bands", bands.toString().substring(0, bands.length() - 1));
                }
                // The numeric MCC is preferred, and the string form is used when the number is
                // Integer.MAX_VALUE. MNC below follows the same rule.
                if (tServingCellInfo.getMCC() != Integer.MAX_VALUE)
                    jObject.put("MCC", tServingCellInfo.getMCC());
                else if (tServingCellInfo.getMCCStr() != null)
                    jObject.put("MCC", tServingCellInfo.getMCCStr());
                if (tServingCellInfo.getMNC() != Integer.MAX_VALUE)
                    jObject.put("MNC", tServingCellInfo.getMNC());
                else if (tServingCellInfo.getMNCStr() != null)
                    jObject.put("MNC", tServingCellInfo.getMNCStr());
                if (tServingCellInfo.getLAC() != Integer.MAX_VALUE)
                    jObject.put("LAC", tServingCellInfo.getLAC());
                if (tServingCellInfo.getTAC() != Integer.MAX_VALUE)
                    jObject.put("TAC", tServingCellInfo.getTAC());
            }
            // Integer.MAX_VALUE numbers and null or empty strings are left out of the JSON rather
            // than written as placeholders.
            if (tCellID != Integer.MAX_VALUE)
                jObject.put("CellID", tCellID);
            if (!networkTypeStr.isEmpty())
                jObject.put("NetworkType", networkTypeStr);
            if (t5GMode != null && !t5GMode.isEmpty())
                jObject.put("5GMode", t5GMode);

            if (tActiveConnection != null && !tActiveConnection.isEmpty())
                jObject.put("ActiveConnType", tActiveConnection);

            if (tChNumber != Integer.MAX_VALUE)
                jObject.put("ChNumber", tChNumber);

            if (lCellBandwidths != null && lCellBandwidths.length > 0) {
                // Bandwidths are written as one string in Arrays.toString form, for example
                // "[20000, 10000]".
                jObject.put("CellBandwidths", Arrays.toString(lCellBandwidths));
            }

            if (tNetworkOperator != null && !tNetworkOperator.isEmpty())
                jObject.put("NetworkOperator", tNetworkOperator);
            if (tNetworkOperatorName != null && !tNetworkOperatorName.isEmpty())
                jObject.put("NetworkOperatorName", tNetworkOperatorName);
            if (tSimOperator != null && !tSimOperator.isEmpty())
                jObject.put("SimOperator", tSimOperator);
            if (tNetworkCountryIso != null && !tNetworkCountryIso.isEmpty())
                jObject.put("NetworkCountryIso", tNetworkCountryIso);
            if (tSimCountryIso != null && !tSimCountryIso.isEmpty())
                jObject.put("SimCountryIso", tSimCountryIso);

            if (tPhoneTypeStr != null && !tPhoneTypeStr.isEmpty())
                jObject.put("PhoneType", tPhoneTypeStr);

            if (lDuplexMode != null && !lDuplexMode.isEmpty())
                jObject.put("DuplexMode", lDuplexMode);

            // Roaming is written on every call, even when nothing else is known.
            jObject.put("Roaming", tIsRoaming);

            // Cell-list mode derives serving and neighbour cells from tCellInfoList again. The
            // serving cell goes under "Servers" with key "0", and neighbours go under "Neighbours"
            // with keys "0", "1" and so on. Any exception drops the whole CellList entry without
            // logging.
            if (cellListMode) {
                try {
                    JSONObject cellListJsonObject = new JSONObject();

                    PCellInfo servingCellInfo = PCellInfo.getServingCellInfo(tCellInfoList);
                    List<PCellInfo> neighboringCellInfoList = PCellInfo.getNeighborCellInfoList(tCellInfoList);

                    if (servingCellInfo != null) {
                        JSONObject servingCellInfoJson = new JSONObject();
                        servingCellInfoJson.put("0", servingCellInfo.getJsonObject(true));
                        cellListJsonObject.put("Servers", servingCellInfoJson);
                    }
                    if (neighboringCellInfoList != null && !neighboringCellInfoList.isEmpty()) {
                        JSONObject neighbourCellInfoJson = new JSONObject();

                        Integer index = 0;

                        for (PCellInfo cellInfo : neighboringCellInfoList) {
                            neighbourCellInfoJson.put(index.toString(), cellInfo.getJsonObject(true));
                            index = index + 1;
                        }
                        cellListJsonObject.put("Neighbours", neighbourCellInfoJson);
                    }
                    jObject.put("CellList", cellListJsonObject);
                } catch (Exception e) {
                }
            }

            // The subscription entry is attached last. An exception earlier in the method leaves
            // the container without this entry, and an existing entry with the same key is
            // replaced.
            jsonObject.put(SUB_PREFIX_STR + subscriptionId, jObject);

        } catch (Exception e) {
        }

        return jsonObject;
    }

    // Generate new state
    public void generateNewState(Context cx) {

        // Clears every polled field first. A read that fails or returns an empty value then leaves
        // "no value" instead of a reading from the previous poll.
        tSimOperatorName = null;

        tNetworkOperatorName = null;
        tSimCountryIso = null;
        tNetworkCountryIso = null;
        tSimOperator = null;
        tNetworkOperator = null;
        tPhoneTypeStr = null;
        t5GMode = null;
        tActiveConnection = null;
        tDataState = Integer.MAX_VALUE;
        tChNumber = Integer.MAX_VALUE;
        tCellID = Integer.MAX_VALUE;
        tCallState = Integer.MAX_VALUE;
        tNetworkType = Integer.MAX_VALUE;
        tCellInfoList = null;
        tIsRoaming = false;
        tIsDataEnabled = false;

        final TelephonyManager tm = this.telephonyManager;
        final boolean hasPhoneStatePermission = NetworkUtils.hasPermission(cx, Manifest.permission.READ_PHONE_STATE);
        // The timestamp is refreshed before registration, so a running watchdog sees a fresh poll
        // and keeps the listener alive.
        generateNewStateTimestamp = System.currentTimeMillis();
        // Registration is asynchronous. The signal fields fill in after this method returns, as
        // callbacks arrive on the listener thread.
        registerListenersForPState(hasPhoneStatePermission);

        // This read is outside any try, so an exception from getDataState ends the poll with the
        // remaining fields still cleared.
        tDataState = tm.getDataState();

        // Exceptions from these reads are ignored, leaving tCallState at Integer.MAX_VALUE and
        // tIsDataEnabled false. isDataEnabled is read only on API 26 and later.
        try {
            tCallState = tm.getCallState();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                tIsDataEnabled = tm.isDataEnabled();
        } catch (Exception e) {//ignored
        }

        // The cell list feeds both tServingCellInfo below and fillJson's cell-list mode.
        tCellInfoList = PCellInfo.getCellListSupportBGAndroid10(cx, this.telephonyManager);

        // Each operator and country value is kept only when it is non-null and non-empty.
        // Otherwise it stays null from the reset above.
        if (tm.getNetworkOperator() != null && !tm.getNetworkOperator().isEmpty())
            tNetworkOperator = tm.getNetworkOperator();
        if (tm.getNetworkOperatorName() != null && !tm.getNetworkOperatorName().isEmpty())
            tNetworkOperatorName = tm.getNetworkOperatorName();
        if (tm.getSimOperator() != null && !tm.getSimOperator().isEmpty())
            tSimOperator = tm.getSimOperator();
        if (tm.getSimOperatorName() != null && !tm.getSimOperatorName().isEmpty())
            tSimOperatorName = tm.getSimOperatorName();
        if (tm.getNetworkCountryIso() != null && !tm.getNetworkCountryIso().isEmpty())
            tNetworkCountryIso = tm.getNetworkCountryIso();
        if (tm.getSimCountryIso() != null && !tm.getSimCountryIso().isEmpty())
            tSimCountryIso = tm.getSimCountryIso();
        tIsRoaming = NetworkUtils.isRoaming(cx, tm);
        // Known phone types map to fixed names, and any other value gets a numeric suffix. For
        // example, an unknown type 7 becomes "UNKNOWN_7".
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            tPhoneTypeStr = "NONE";
        } else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            tPhoneTypeStr = "GSM";
        } else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            tPhoneTypeStr = "CDMA";
        } else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_SIP) {
            tPhoneTypeStr = "SIP";
        } else {
            tPhoneTypeStr = "UNKNOWN_" + tm.getPhoneType();
        }

        // The serving cell's ID is cast from long to int, and its channel number is copied
        // unchanged.
        tServingCellInfo = PCellInfo.getServingCellInfo(tCellInfoList);
        if (tServingCellInfo != null) {
            tCellID = (int) tServingCellInfo.getCellId();
            tChNumber = tServingCellInfo.getChannelNumber();
        }

        // When a serving cell has a type, the network type comes from that type string. An IWLAN
        // data network type overrides it, and an LTE cell with a non-null NR state becomes NR with
        // t5GMode set.
        if (tServingCellInfo != null && tServingCellInfo.getType() != null) {
            String cellType = tServingCellInfo.getType();

            Integer nrState = NetworkUtils.getDataNetworkType(cx, this.telephonyManager);
            if (nrState != null && nrState == TelephonyManager.NETWORK_TYPE_IWLAN) {
                tNetworkType = TelephonyManager.NETWORK_TYPE_IWLAN;
            } else if (cellType.contentEquals("Gsm")) {
                tNetworkType = TelephonyManager.NETWORK_TYPE_GPRS;
            } else if (cellType.contentEquals("Cdma")) {
                tNetworkType = TelephonyManager.NETWORK_TYPE_CDMA;
            } else if (cellType.contentEquals("Tdscdma")) {
                tNetworkType = TelephonyManager.NETWORK_TYPE_TD_SCDMA;
            } else if (cellType.contentEquals("Wcdma")) {
                tNetworkType = TelephonyManager.NETWORK_TYPE_UMTS;
            } else if (cellType.contentEquals("Lte")) {
                tNetworkType = TelephonyManager.NETWORK_TYPE_LTE;

                nrState = NetworkUtils.getNrState(cx, this.telephonyManager);
                if (nrState != null) {
                    t5GMode = NetworkUtils.get5GModeName(nrState);
                    tNetworkType = TelephonyManager.NETWORK_TYPE_NR;
                }
            } else if (cellType.contentEquals("Nr")) {
                tNetworkType = TelephonyManager.NETWORK_TYPE_NR;
            }
            // The active connection is "WIFI" whenever Wi-Fi is connected, and otherwise the name
            // of the cellular network type.
            if (NetworkUtils.isWifiConnected(cx)) { // Wi-Fi connection active
                tActiveConnection = "WIFI";
            } else { // Cellular
                tActiveConnection = NetworkUtils.getNetworkTypeName(tNetworkType);
            }
        } else {

            // Without a typed serving cell, the network type comes from getNetworkType. A 4G
            // result is upgraded to NR when an NR state is reported, and an exception leaves
            // Integer.MAX_VALUE.
            try {
                tNetworkType = tm.getNetworkType();
                if (NetworkUtils.is4G(tNetworkType)) {

                    // Check for 5G
                    Integer nrState = NetworkUtils.getNrState(cx, this.telephonyManager);
                    if (nrState != null) {
                        // Active 5G connection
                        t5GMode = NetworkUtils.get5GModeName(nrState);
                        tNetworkType = TelephonyManager.NETWORK_TYPE_NR;
                    }
                }
            } catch (Exception e) {
                tNetworkType = Integer.MAX_VALUE;
            }


            // An unknown network type falls back to the data network type. Values 100, 101 and NR
            // first set t5GMode and then map to NR, and null becomes NETWORK_TYPE_UNKNOWN. For
            // example, a data type of 101 gives t5GMode = get5GModeName(101) and tNetworkType =
            // NR.
            if (tNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN || tNetworkType == Integer.MAX_VALUE) {

                Integer dataNetworkType = NetworkUtils.getDataNetworkType(cx, this.telephonyManager);

                if (dataNetworkType != null && (dataNetworkType == 100 || dataNetworkType == 101 || dataNetworkType == TelephonyManager.NETWORK_TYPE_NR)) {
                    t5GMode = NetworkUtils.get5GModeName(dataNetworkType);
                    dataNetworkType = TelephonyManager.NETWORK_TYPE_NR;
                }
                tNetworkType = dataNetworkType == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : dataNetworkType;
            }

            if (NetworkUtils.isWifiConnected(cx)) { // Wi-Fi connection active
                tActiveConnection = "WIFI";
            } else { // Cellular
                tActiveConnection = NetworkUtils.getNetworkTypeName(tNetworkType);
            }
        }
    }

    /**
     * Returns the LAC, or the TAC when the LAC equals Integer.MAX_VALUE. Each getSCellInfo call
     * builds a new object, so this method builds two or three.
     */
    public Integer getLac() {
        if (getSCellInfo().getLAC() != Integer.MAX_VALUE) {
            return getSCellInfo().getLAC();
        } else {
            return getSCellInfo().getTAC();
        }
    }

    /**
     * Builds a new public model on each call. Location and identity come from tServingCellInfo
     * when it is present, operator names always come from the polled fields, and the signal value
     * is the first non-null of GSM RSSI, WCDMA RSCP, LTE RSRP and NR SS-RSRP.
     */
    public SCellInfo getSCellInfo() {
        SCellInfo sCellInfo = new SCellInfo();
        if (tServingCellInfo != null) {
            sCellInfo.setLAC(tServingCellInfo.getLAC());
            sCellInfo.setTAC(tServingCellInfo.getTAC());
            sCellInfo.setCellId(tServingCellInfo.getCellId());
            sCellInfo.setMCC(tServingCellInfo.getMCC());
            sCellInfo.setMNC(tServingCellInfo.getMNC());
            sCellInfo.setChannelNumber(tServingCellInfo.getChannelNumber());
            sCellInfo.setType(tServingCellInfo.getType());
            if (tServingCellInfo.getGsmRssi() != null) {
                sCellInfo.setGsmRSSI(tServingCellInfo.getGsmRssi());
            } else if (tServingCellInfo.getWcdmaRscp() != null) {
                sCellInfo.setWcdmaRSCP(tServingCellInfo.getWcdmaRscp());
            } else if (tServingCellInfo.getLteRsrp() != null) {
                sCellInfo.setLteRSRP(tServingCellInfo.getLteRsrp());
            } else if (tServingCellInfo.getNrSsRsrp() != null) {
                sCellInfo.setNrRSRP(tServingCellInfo.getNrSsRsrp());
            }
            if (tServingCellInfo.getLteRssnr() != null) {
                sCellInfo.setLteRSSNR(tServingCellInfo.getLteRssnr());
            }
            if (tServingCellInfo.getLteCqi() != null) {
                sCellInfo.setLteCQI(tServingCellInfo.getLteCqi());
            }
            if (tServingCellInfo.getLteRsrq() != null) {
                sCellInfo.setLteRSRQ(tServingCellInfo.getLteRsrq());
            }
            if (tServingCellInfo.getNrSsRsrq() != null) {
                sCellInfo.setLteRSRQ(tServingCellInfo.getNrSsRsrq());
            }
            if (tServingCellInfo.getNrSsSinr() != null) {
                sCellInfo.setNrSINR(tServingCellInfo.getNrSsSinr());
            }
        }
        sCellInfo.setNetworkOperator(tNetworkOperator);
        sCellInfo.setNetworkOperatorName(tNetworkOperatorName);
        sCellInfo.setSimOperator(tSimOperator);
        sCellInfo.setSimOperatorName(tSimOperatorName);

        // The default call and data subscriptions are read fresh on each call. When the helper
        // returns null, the matching flag is left unset.
        final SubscriptionHelper subscriptionHelper = SubscriptionHelper.getInstance();
        final Integer defaultSubscriptionId = subscriptionHelper.getDefaultSubscriptionId();
        final Integer defaultDataSubscriptionId = subscriptionHelper.getDefaultDataSubscriptionId();

        if (defaultSubscriptionId != null) {
            sCellInfo.setFromCallSim(this.subscriptionId == defaultSubscriptionId);
        }

        if (defaultDataSubscriptionId != null) {
            sCellInfo.setFromDataSim(this.subscriptionId == defaultDataSubscriptionId);
        }
        sCellInfo.setRoaming(tIsRoaming);
        return sCellInfo;
    }

    /**
     * Picks the level field by technology class. Any type that is neither 2G nor 3G, including NR
     * and unknown types, returns lLTE_RSRP. Integer.MAX_VALUE means no valid reading.
     */
    public Integer getSignalLevel() {
        if (NetworkUtils.is2G(tNetworkType)) {//2G
            return lGSM_RSSI;
        } else if (NetworkUtils.is3G(tNetworkType)) {//3G
            return lWCDMA_RSCP;
        } else {//LTE/5G
            return lLTE_RSRP;
        }
    }

    /**
     * The quality counterpart of getSignalLevel: BER for 2G, Ec/No for 3G and RSRQ for every other
     * type, with Integer.MAX_VALUE meaning no reading.
     */
    public Integer getSignalQuality() {
        if (NetworkUtils.is2G(tNetworkType)) {//2G
            return lGSM_BER;
        } else if (NetworkUtils.is3G(tNetworkType)) {//3G
            return lWCDMA_ECNO;
        } else {//LTE/5G
            return lLTE_RSRQ;
        }
    }

    public TelephonyManager getTelephonyManager() {
        return telephonyManager;
    }

    /**
     * Resets all the signal fields to {@link Integer#MAX_VALUE}.
     */
    public void resetSignals() {
        // Called by the signal callback before each update and by the watchdog when signals go
        // stale. It touches only the validated and raw signal fields; SNR, duplex mode, channel
        // number, bandwidths and the signal strings keep their values.
        lWCDMA_RSCP_RAW = Integer.MAX_VALUE;

        lGSM_RSSI_RAW = Integer.MAX_VALUE;

        lGSM_BER_RAW = Integer.MAX_VALUE;

        lLTE_RSRQ_RAW = Integer.MAX_VALUE;

        lLTE_RSRP_RAW = Integer.MAX_VALUE;

        lNR_LEVEL = Integer.MAX_VALUE;

        lNR_CSI_RSRP = Integer.MAX_VALUE;

        lNR_CSI_RSRQ = Integer.MAX_VALUE;

        lNR_CSI_SINR = Integer.MAX_VALUE;

        lNR_SS_RSRP = Integer.MAX_VALUE;

        lNR_SS_RSRQ = Integer.MAX_VALUE;

        lNR_SS_SINR = Integer.MAX_VALUE;

        lWCDMA_RSCP = Integer.MAX_VALUE;

        lLTE_TIMING_ADVANCE = Integer.MAX_VALUE;

        lLTE_LEVEL = Integer.MAX_VALUE;

        lLTE_RSSI = Integer.MAX_VALUE;

        lLTE_CQI = Integer.MAX_VALUE;

        lLTE_RSSNR = Integer.MAX_VALUE;

        lLTE_RSRQ = Integer.MAX_VALUE;

        lLTE_RSRP = Integer.MAX_VALUE;

        lCDMA_LEVEL = Integer.MAX_VALUE;

        lEVDO_SNR = Integer.MAX_VALUE;

        lCDMA_ECIO = Integer.MAX_VALUE;

        lCDMA_dBm = Integer.MAX_VALUE;

        lWCDMA_ECNO = Integer.MAX_VALUE;

        lGSM_TIMING_ADVANCE = Integer.MAX_VALUE;

        lGSM_LEVEL = Integer.MAX_VALUE;

        lGSM_BER = Integer.MAX_VALUE;

        lGSM_RSSI = Integer.MAX_VALUE;

        lTDSCDMA_LEVEL = Integer.MAX_VALUE;

        lTDSCDMA_RSRP = Integer.MAX_VALUE;
    }

    @Override
    public String toString() {
        // Lists most fields for logging. The bandwidth array is printed with Arrays.toString, and
        // the cell list and serving cell use their own toString.
        return "PState{" +
                "lCallState=" + lCallState +
                ", lDataConnection=" + lDataConnection +
                ", lServiceState=" + lServiceState +
                ", lServiceStateStr='" + lServiceStateStr + '\'' +
                ", lSignalStrengthStr='" + lSignalStrengthStr + '\'' +
                ", lTDSCDMA_RSRP=" + lTDSCDMA_RSRP +
                ", lTDSCDMA_LEVEL=" + lTDSCDMA_LEVEL +
                ", lGSM_RSSI=" + lGSM_RSSI +
                ", lGSM_BER=" + lGSM_BER +
                ", lGSM_LEVEL=" + lGSM_LEVEL +
                ", lGSM_TIMING_ADVANCE=" + lGSM_TIMING_ADVANCE +
                ", lCDMA_dBm=" + lCDMA_dBm +
                ", lCDMA_ECIO=" + lCDMA_ECIO +
                ", lEVDO_SNR=" + lEVDO_SNR +
                ", lCDMA_LEVEL=" + lCDMA_LEVEL +
                ", lLTE_RSRP=" + lLTE_RSRP +
                ", lLTE_RSRQ=" + lLTE_RSRQ +
                ", lLTE_RSSNR=" + lLTE_RSSNR +
                ", lLTE_CQI=" + lLTE_CQI +
                ", lLTE_RSSI=" + lLTE_RSSI +
                ", lLTE_LEVEL=" + lLTE_LEVEL +
                ", lLTE_TIMING_ADVANCE=" + lLTE_TIMING_ADVANCE +
                ", lWCDMA_RSCP=" + lWCDMA_RSCP +
                ", lNR_SS_SINR=" + lNR_SS_SINR +
                ", lNR_SS_RSRQ=" + lNR_SS_RSRQ +
                ", lNR_SS_RSRP=" + lNR_SS_RSRP +
                ", lNR_CSI_SINR=" + lNR_CSI_SINR +
                ", lNR_CSI_RSRQ=" + lNR_CSI_RSRQ +
                ", lNR_CSI_RSRP=" + lNR_CSI_RSRP +
                ", lNR_LEVEL=" + lNR_LEVEL +
                ", lLTE_RSRP_RAW=" + lLTE_RSRP_RAW +
                ", lLTE_RSRQ_RAW=" + lLTE_RSRQ_RAW +
                ", lGSM_BER_RAW=" + lGSM_BER_RAW +
                ", lGSM_RSSI_RAW=" + lGSM_RSSI_RAW +
                ", lWCDMA_RSCP_RAW=" + lWCDMA_RSCP_RAW +
                ", t5GMode='" + t5GMode + '\'' +
                ", tActiveConnection='" + tActiveConnection + '\'' +
                ", tPhoneTypeStr='" + tPhoneTypeStr + '\'' +
                ", tNetworkOperator='" + tNetworkOperator + '\'' +
                ", tNetworkOperatorName='" + tNetworkOperatorName + '\'' +
                ", tSimOperator='" + tSimOperator + '\'' +
                ", tNetworkCountryIso='" + tNetworkCountryIso + '\'' +
                ", tSimCountryIso='" + tSimCountryIso + '\'' +
                ", tCellInfoList=" + tCellInfoList +
                ", tIsDataEnabled=" + tIsDataEnabled +
                ", tDataState=" + tDataState +
                ", tNetworkType=" + tNetworkType +
                ", tCallState=" + tCallState +
                ", tCellID=" + tCellID +
                ", tChNumber=" + tChNumber +
                ", lDuplexMode='" + lDuplexMode + '\'' +
                ", lChNumber=" + lChNumber +
                ", lCellBandwidths=" + Arrays.toString(lCellBandwidths) +
                ", tServingCellInfo=" + tServingCellInfo +
                ", subscriptionId=" + subscriptionId +
                ", defaultSubscriptionId=" + defaultSubscriptionId +
                ", tIsRoaming=" + tIsRoaming +
                '}';
    }
}
