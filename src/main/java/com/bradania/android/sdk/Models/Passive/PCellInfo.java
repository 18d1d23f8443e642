/*
 * Turns Android CellInfo readings into a per-cell record that gathers identity fields and repeated
 * signal samples, and writes that record out as JSON. getCellListSupportBGAndroid10 fetches the
 * raw list, and from API 29 it asks the telephony service for a fresh one when the cached entries
 * are old. getServingCellInfo and getNeighborCellInfoList split that list by registration state,
 * and both fill each record through fillPCellInfo. Identity setters overwrite, while each put
 * method appends one sample, so filling the same record again makes its sample lists longer.
 * Unknown numeric fields hold the UNAVAILABLE sentinel and counters hold zero, and getJsonObject
 * leaves both out, writing each sample list as a value-to-count histogram or, when compressed, as
 * its latest sample.
 */
package com.bradania.android.sdk.Models.Passive;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.util.SparseIntArray;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.util.NetworkUtils;
import com.bradania.android.sdk.util.SignalValidators.CdmaSignalValidator;
import com.bradania.android.sdk.util.SignalValidators.GsmSignalValidator;
import com.bradania.android.sdk.util.SignalValidators.LteSignalValidator;
import com.bradania.android.sdk.util.SignalValidators.NrSignalValidator;
import com.bradania.android.sdk.util.SignalValidators.TdscdmaSignalValidator;
import com.bradania.android.sdk.util.SignalValidators.WcdmaSignalValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PCellInfo {

    // marks a value that has not been set
    private static final int UNAVAILABLE = Integer.MAX_VALUE;

    /**
     * Wall-clock time in milliseconds at which the radio took the reading, as worked out by
     * fillPCellInfo; null until that method runs on this record.
     */
    public Long timeStamp;
    /**
     * The four counters (vis, connected, primaryServingConn, secondaryServingConn) start at zero
     * and grow only through the increment methods; the other identity ints start at UNAVAILABLE
     * and are overwritten by setters.
     */
    private int vis, connected, primaryServingConn, secondaryServingConn, TdscdmaCpid, WcdmaPsc, CdmaSystemId, CdmaNetworkId, LTEPci, GSMBsic, TAC, LAC, MNC, MCC, NrPci;
    /**
     * String forms of the country and network codes, filled only for NR and TD-SCDMA cells; the
     * int MCC and MNC stay UNAVAILABLE for those types.
     */
    private String MNCStr, MCCStr;
    /**
     * A long, so the NR cell identity fits; for NR, getNci's UNAVAILABLE_LONG is mapped to
     * UNAVAILABLE before it is stored, so one sentinel serves every type.
     */
    private long cellId;
    /**
     * Radio technology label: Gsm, Lte, Wcdma, Cdma, Nr or Tdscdma as written by fillPCellInfo, or
     * null until then. The constructor and getJsonObject match it with contains, while isValid
     * uses exact comparison.
     */
    private String type;
    /**
     * LTE band numbers, set only by fillPCellInfo on API 30 and later; null otherwise and for the
     * other technologies.
     */
    public int[] bands;
    /**
     * Samples in the order they were added, so the last element is the newest; the single-value
     * getters and the compressed JSON use that element. The constructor creates each list empty,
     * and fillPCellInfo adds only values that a validator accepted, but the public put methods
     * append anything.
     */
    private List<Integer> gsmRssi, tdscdmaRsrp, tdscdmaLevel, gsmBer, gsmLevel, gsmTimingAdvance, cdmaDbm, cdmaEcio,
            evdoSnr, cdmaLevel, lteRsrp, lteRsrq, lteRssnr, lteCqi, lteRssi, lteLevel, lteTimingAdvance, wcdmaRscp,
            nrSsRsrp, nrSsSinr, nrSsRsrq, nrCsiRsrp, nrCsiSinr, nrCsiRsrq, nrLevel;
    /**
     * Sub-identities split out of cellId by NetworkUtils. They are computed in the constructor and
     * again in getJsonObject, and stay UNAVAILABLE while type or cellId is unknown.
     */
    private int wcdmaCellId, wcdmaRnc, lteSectorId, lteENBId, nrCellId, nrENBId;
    /**
     * Radio channel number read from getArfcn, getEarfcn, getUarfcn or getNrarfcn, depending on
     * type. It stays UNAVAILABLE for CDMA cells, and for GSM, LTE and WCDMA below API 24.
     */
    private int channelNumber;

    /**
     * Creates an empty record with unknown cell id, type and channel; because type is null, no
     * sub-identities are derived here.
     */
    public PCellInfo() {
        this(UNAVAILABLE, null, UNAVAILABLE);
    }

    /**
     * Sets every identity int to UNAVAILABLE, every counter to zero and every sample list to an
     * empty ArrayList, so the put methods and getters never meet a null list.
     */
    public PCellInfo(long cellId, String type, int channelNumber) {
        this.vis = 0;
        this.connected = 0;
        this.cellId = cellId;
        this.channelNumber = channelNumber;
        this.type = type;
        this.primaryServingConn = 0;
        this.secondaryServingConn = 0;
        this.TAC = UNAVAILABLE;
        this.TdscdmaCpid = UNAVAILABLE;
        this.WcdmaPsc = UNAVAILABLE;
        this.CdmaSystemId = UNAVAILABLE;
        this.CdmaNetworkId = UNAVAILABLE;
        this.LTEPci = UNAVAILABLE;
        this.GSMBsic = UNAVAILABLE;
        this.TAC = UNAVAILABLE;
        this.LAC = UNAVAILABLE;
        this.MNC = UNAVAILABLE;
        this.MCC = UNAVAILABLE;
        this.NrPci = UNAVAILABLE;
        this.MCCStr = null;
        this.MNCStr = null;
        this.gsmRssi = new ArrayList<>();
        this.nrSsRsrp = new ArrayList<>();
        this.nrCsiRsrp = new ArrayList<>();
        this.tdscdmaRsrp = new ArrayList<>();
        this.tdscdmaLevel = new ArrayList<>();
        this.gsmBer = new ArrayList<>();
        this.gsmLevel = new ArrayList<>();
        this.gsmTimingAdvance = new ArrayList<>();
        this.cdmaDbm = new ArrayList<>();
        this.cdmaEcio = new ArrayList<>();
        this.evdoSnr = new ArrayList<>();
        this.cdmaLevel = new ArrayList<>();
        this.lteRsrp = new ArrayList<>();
        this.lteRsrq = new ArrayList<>();
        this.lteRssnr = new ArrayList<>();
        this.lteCqi = new ArrayList<>();
        this.lteRssi = new ArrayList<>();
        this.lteLevel = new ArrayList<>();
        this.lteTimingAdvance = new ArrayList<>();
        this.wcdmaRscp = new ArrayList<>();
        this.nrSsSinr = new ArrayList<>();
        this.nrSsRsrq = new ArrayList<>();
        this.nrCsiSinr = new ArrayList<>();
        this.nrCsiRsrq = new ArrayList<>();
        this.nrLevel = new ArrayList<>();
        this.wcdmaCellId = UNAVAILABLE;
        this.wcdmaRnc = UNAVAILABLE;
        this.lteSectorId = UNAVAILABLE;
        this.lteENBId = UNAVAILABLE;
        this.nrENBId = UNAVAILABLE;
        this.nrCellId = UNAVAILABLE;

        // The derived sub-ids come from cellId only when the type and cellId are known here. When
        // the type is null, as with the no-argument constructor, they stay UNAVAILABLE until
        // getJsonObject derives them again.
        if (type != null && type.contains("Wcdma") && cellId != UNAVAILABLE) {
            this.wcdmaRnc = NetworkUtils.getWcdmaRnc(cellId);
            this.wcdmaCellId = NetworkUtils.getWcdmaCellId(cellId);

        } else if (type != null && type.contains("Lte") && cellId != UNAVAILABLE) {
            this.lteENBId = NetworkUtils.getLteEnbId(cellId);
            this.lteSectorId = NetworkUtils.getLteSectorId(cellId);
        } else if (type != null && type.contains("Nr") && cellId != UNAVAILABLE) {
            this.nrENBId = NetworkUtils.getNrEnbId(cellId);
            this.nrCellId = NetworkUtils.getNrCellId(cellId);
        }
    }

    /**
     * Builds a histogram that maps each distinct sample value to the number of times it occurs.
     * For [-90, -85, -90] the array holds -90→2 and -85→1, and SparseIntArray keeps its keys in
     * ascending order, so -90 comes first. A null list yields an empty array; any exception goes
     * to EDebug.l, and the part built so far is returned.
     */
    private SparseIntArray convertListToSparseIntArray(List<Integer> list) {
        SparseIntArray sparseIntArray = new SparseIntArray();

        try {
            if (list != null) {
                for (int value : list) {
                    // get returns UNAVAILABLE when the value has no entry yet, so the first
                    // occurrence stores 1 and each later one adds one; a real count never reaches
                    // that sentinel.
                    int counter = sparseIntArray.get(value, UNAVAILABLE);
                    if (counter == UNAVAILABLE) {
                        sparseIntArray.put(value, 1);
                    } else {
                        sparseIntArray.put(value, counter + 1);
                    }
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        return sparseIntArray;
    }

    /**
     * Returns a new record with the same identity values, counters and timestamp, or null for a
     * null input. Because it goes through the three-argument constructor, the LTE and NR
     * sub-identities are derived again from cellId and type rather than copied. Each sample list
     * is copied into a new ArrayList, so samples added to the copy do not appear in the source.
     */
    public static PCellInfo copy(PCellInfo cell) {
        if (cell == null) {
            return null;
        }
        PCellInfo newCell = new PCellInfo(cell.cellId, cell.type, cell.channelNumber);
        newCell.timeStamp = cell.timeStamp;
        newCell.vis = cell.vis;
        newCell.connected = cell.connected;
        newCell.cellId = cell.cellId;
        newCell.channelNumber = cell.channelNumber;
        newCell.type = cell.type;
        newCell.MCC = cell.MCC;
        newCell.MNC = cell.MNC;
        newCell.LAC = cell.LAC;
        newCell.primaryServingConn = cell.primaryServingConn;
        newCell.secondaryServingConn = cell.secondaryServingConn;
        newCell.TAC = cell.TAC;
        newCell.MCCStr = cell.MCCStr;
        newCell.MNCStr = cell.MNCStr;
        newCell.NrPci = cell.NrPci;
        newCell.LTEPci = cell.LTEPci;
        newCell.GSMBsic = cell.GSMBsic;
        newCell.WcdmaPsc = cell.WcdmaPsc;
        newCell.TdscdmaCpid = cell.TdscdmaCpid;
        newCell.CdmaSystemId = cell.CdmaSystemId;
        newCell.CdmaNetworkId = cell.CdmaNetworkId;
        newCell.gsmRssi = new ArrayList<>(cell.gsmRssi);
        newCell.tdscdmaRsrp = new ArrayList<>(cell.tdscdmaRsrp);
        newCell.tdscdmaLevel = new ArrayList<>(cell.tdscdmaLevel);
        newCell.gsmBer = new ArrayList<>(cell.gsmBer);
        newCell.gsmLevel = new ArrayList<>(cell.gsmLevel);
        newCell.gsmTimingAdvance = new ArrayList<>(cell.gsmTimingAdvance);
        newCell.cdmaDbm = new ArrayList<>(cell.cdmaDbm);
        newCell.cdmaEcio = new ArrayList<>(cell.cdmaEcio);
        newCell.evdoSnr = new ArrayList<>(cell.evdoSnr);
        newCell.cdmaLevel = new ArrayList<>(cell.cdmaLevel);
        newCell.lteRsrp = new ArrayList<>(cell.lteRsrp);
        newCell.lteRsrq = new ArrayList<>(cell.lteRsrq);
        newCell.lteRssnr = new ArrayList<>(cell.lteRssnr);
        newCell.lteCqi = new ArrayList<>(cell.lteCqi);
        newCell.lteRssi = new ArrayList<>(cell.lteRssi);
        newCell.lteLevel = new ArrayList<>(cell.lteLevel);
        newCell.lteTimingAdvance = new ArrayList<>(cell.lteTimingAdvance);
        newCell.wcdmaRscp = new ArrayList<>(cell.wcdmaRscp);
        newCell.nrSsSinr = new ArrayList<>(cell.nrSsSinr);
        newCell.nrSsRsrq = new ArrayList<>(cell.nrSsRsrq);
        newCell.nrCsiSinr = new ArrayList<>(cell.nrCsiSinr);
        newCell.nrCsiRsrq = new ArrayList<>(cell.nrCsiRsrq);
        newCell.nrLevel = new ArrayList<>(cell.nrLevel);
        newCell.nrCsiRsrp = new ArrayList<>(cell.nrCsiRsrp);
        newCell.nrSsRsrp = new ArrayList<>(cell.nrSsRsrp);
        newCell.wcdmaCellId = cell.wcdmaCellId;
        newCell.wcdmaRnc = cell.wcdmaRnc;

        return newCell;
    }

    /**
     * Copies one CellInfo into cell. Identity fields go through setters, which overwrite, and
     * signal values go through put methods, which append. A signal reading is stored only when its
     * validator returns non-null, and some readings fall back to an ASU conversion or to another
     * getter when the first choice fails. SDK_INT checks guard the getters that older API levels
     * lack, and a CellInfo of a type not matched below gets only its timestamp.
     */
    public static void fillPCellInfo(CellInfo cellInfo, PCellInfo cell) {
        // getTimeStamp counts nanoseconds since boot, so its difference from elapsedRealtimeNanos,
        // divided by 1,000,000, is the reading's age in milliseconds; with a clock of
        // 5,000,000,000 ns and a stamp of 3,000,000,000 ns the age is 2000 ms.
        long timeDiff = (SystemClock.elapsedRealtimeNanos() - cellInfo.getTimeStamp()) / 1000000L;
        // Subtracting the age from the wall clock turns the boot-relative stamp into epoch
        // milliseconds; in the example above the stored time is 2000 ms before now.
        cell.timeStamp = System.currentTimeMillis() - timeDiff;

        if (cellInfo instanceof CellInfoGsm) {
            CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
            CellIdentityGsm id = cellInfoGsm.getCellIdentity();
            // Channel number and BSIC are read only on API 24 (N) and later; below that they keep
            // their earlier values.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cell.setChannelNumber(id.getArfcn());
                cell.setGSMBsic(id.getBsic());
            }
            CellSignalStrengthGsm signalStrength = cellInfoGsm.getCellSignalStrength();
            cell.setLAC(id.getLac());
            cell.setMCC(id.getMcc());
            cell.setMNC(id.getMnc());
            cell.setType("Gsm");
            cell.setCellId(id.getCid());
            // The reported dBm is preferred; when it fails validation the ASU level is converted
            // instead, and asuToDbm is called twice, once to test and once to store.
            if (GsmSignalValidator.validateRssi(signalStrength.getDbm()) != null) {
                cell.putGsmRssi(signalStrength.getDbm());
            } else if (GsmSignalValidator.asuToDbm(signalStrength.getAsuLevel()) != null) {
                cell.putGsmRssi(GsmSignalValidator.asuToDbm(signalStrength.getAsuLevel()));
            }
            // Bit error rate is stored only on API 29 (Q) and later, and timing advance below only
            // on API 26 (O) and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && GsmSignalValidator.validateBitErrorRate(signalStrength.getBitErrorRate()) != null) {
                cell.putGsmBer(signalStrength.getBitErrorRate());
            }
            if (GsmSignalValidator.validateLevel(signalStrength.getLevel()) != null) {
                cell.putGsmLevel(signalStrength.getLevel());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && GsmSignalValidator.validateTimingAdvance(signalStrength.getTimingAdvance()) != null) {
                cell.putGsmTimingAdvance(signalStrength.getTimingAdvance());
            }

        } else if (cellInfo instanceof CellInfoLte) {
            CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
            CellIdentityLte id = cellInfoLte.getCellIdentity();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cell.setChannelNumber(id.getEarfcn());
            }
            CellSignalStrengthLte signal = cellInfoLte.getCellSignalStrength();
            // LTE stores TAC, while GSM, WCDMA and TD-SCDMA store LAC, so the other field keeps
            // whatever value it had.
            cell.setTAC(id.getTac());
            cell.setMCC(id.getMcc());
            cell.setMNC(id.getMnc());
            cell.setType("Lte");
            // getCi gives the full LTE cell identity, from which lteENBId and lteSectorId are
            // computed in getJsonObject.
            cell.setCellId(id.getCi());
            cell.setLTEPci(id.getPci());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                cell.bands = id.getBands();
            }
            // The else branch runs both when the API level is below 26 and when RSRP fails
            // validation, so older devices always fall back to the ASU conversion.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && LteSignalValidator.validateRsrp(signal.getRsrp()) != null) {
                cell.putLteRsrp(signal.getRsrp());
            } else if (LteSignalValidator.asuToRsrp(signal.getAsuLevel()) != null) {
                cell.putLteRsrp(LteSignalValidator.asuToRsrp(signal.getAsuLevel()));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && LteSignalValidator.validateRsrq(signal.getRsrq()) != null) {
                cell.putLteRsrq(signal.getRsrq());
            }
            // RSSNR is divided by ten with integer division before it is validated and stored, so
            // a reported 135 is kept as 13 and -15 as -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && LteSignalValidator.validateRssnr(signal.getRssnr() / 10) != null) {
                cell.putLteRssnr(signal.getRssnr() / 10);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && LteSignalValidator.validateCqi(signal.getCqi()) != null) {
                cell.putLteCqi(signal.getCqi());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && LteSignalValidator.validateRssi(signal.getRssi()) != null) {
                cell.putLteRssi(signal.getRssi());
            }
            // Level and timing advance are read with no version guard.
            if (LteSignalValidator.validateLevel(signal.getLevel()) != null) {
                cell.putLteLevel(signal.getLevel());
            }
            if (LteSignalValidator.validateTimingAdvance(signal.getTimingAdvance()) != null) {
                cell.putLteTimingAdvance(signal.getTimingAdvance());
            }

        } else if (cellInfo instanceof CellInfoWcdma) {
            CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
            CellIdentityWcdma id = cellInfoWcdma.getCellIdentity();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cell.setChannelNumber(id.getUarfcn());
            }
            CellSignalStrengthWcdma signalStrength = cellInfoWcdma.getCellSignalStrength();
            cell.setLAC(id.getLac());
            cell.setMCC(id.getMcc());
            cell.setMNC(id.getMnc());
            cell.setType("Wcdma");
            cell.setCellId(id.getCid());
            cell.setWcdmaPsc(id.getPsc());
            // WCDMA stores the generic dBm as its RSCP sample and falls back to an ASU conversion.
            if (WcdmaSignalValidator.validateRscp(signalStrength.getDbm()) != null) {
                cell.putWcdmaRscp(signalStrength.getDbm());
            } else if (WcdmaSignalValidator.asuToRscp(signalStrength.getAsuLevel()) != null) {
                cell.putWcdmaRscp(WcdmaSignalValidator.asuToRscp(signalStrength.getAsuLevel()));
            }
        } else if (cellInfo instanceof CellInfoCdma) {
            CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;
            CellIdentityCdma id = cellInfoCdma.getCellIdentity();
            cell.setType("Cdma");
            CellSignalStrengthCdma signalStrength = cellInfoCdma.getCellSignalStrength();
            // For CDMA the base station id serves as cellId; no channel number is set, so the
            // channel keeps its earlier value.
            cell.setCellId(id.getBasestationId());
            cell.setCdmaNetworkId(id.getNetworkId());
            cell.setCdmaSystemId(id.getSystemId());


            // The first of CDMA dBm, EV-DO dBm and the generic dBm that passes validation is
            // stored, so each call adds at most one dBm sample; Ec/Io likewise tries the CDMA
            // value first, then the EV-DO value.
            if (CdmaSignalValidator.validateDbm(signalStrength.getCdmaDbm()) != null) {
                cell.putCdmaDbm(signalStrength.getCdmaDbm());
            } else if (CdmaSignalValidator.validateDbm(signalStrength.getEvdoDbm()) != null) {
                cell.putCdmaDbm(signalStrength.getEvdoDbm());
            } else if (CdmaSignalValidator.validateDbm(signalStrength.getDbm()) != null) {
                cell.putCdmaDbm(signalStrength.getDbm());
            }

            if (CdmaSignalValidator.validateEcio(signalStrength.getCdmaEcio()) != null) {
                cell.putCdmaEcio(signalStrength.getCdmaEcio());
            } else if (CdmaSignalValidator.validateEcio(signalStrength.getEvdoEcio()) != null) {
                cell.putCdmaEcio(signalStrength.getEvdoEcio());
            }
            if (CdmaSignalValidator.validateEvdoSnr(signalStrength.getEvdoSnr()) != null) {
                cell.putEvdoSnr(signalStrength.getEvdoSnr());
            }
            if (CdmaSignalValidator.validateLevel(signalStrength.getLevel()) != null) {
                cell.putCdmaLevel(signalStrength.getLevel());
            }
        } else {
            // The NR and TD-SCDMA classes exist only from API 29, so both branches test the
            // version before the instanceof check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {
                CellInfoNr cellInfoNr = (CellInfoNr) cellInfo;
                CellIdentity id = cellInfoNr.getCellIdentity();
                // CellInfoNr's getCellIdentity is declared as the general CellIdentity, so this
                // check guards the casts; when it fails, nothing but the timestamp is set for the
                // cell, not even the type.
                if (id instanceof CellIdentityNr) {
                    cell.setChannelNumber(((CellIdentityNr) id).getNrarfcn());
                    cell.setTAC(((CellIdentityNr) id).getTac());
                    cell.setMCCStr(((CellIdentityNr) id).getMccString());
                    cell.setMNCStr(((CellIdentityNr) id).getMncString());
                    cell.setType("Nr");

                    CellSignalStrengthNr signalStrength = (CellSignalStrengthNr) cellInfoNr.getCellSignalStrength();
                    // Mapping UNAVAILABLE_LONG to UNAVAILABLE lets the long cellId be compared
                    // with the int sentinel, as getServingCellInfo and getJsonObject do.
                    cell.setCellId(((CellIdentityNr) id).getNci() != CellInfo.UNAVAILABLE_LONG ? ((CellIdentityNr) id).getNci() : UNAVAILABLE);
                    cell.setNrPci(((CellIdentityNr) id).getPci());

                    if (NrSignalValidator.validateSsSinr(signalStrength.getSsSinr()) != null) {
                        cell.putNrSsSinr(signalStrength.getSsSinr());
                    }
                    if (NrSignalValidator.validateSsRsrq(signalStrength.getSsRsrq()) != null) {
                        cell.putNrSsRsrq(signalStrength.getSsRsrq());
                    }
                    // When SS-RSRP fails validation the generic dBm is used instead; CSI-RSRP
                    // below has no fallback, though both go through the same RSRP validator.
                    if (NrSignalValidator.validateRsrp(signalStrength.getSsRsrp()) != null) {
                        cell.putNrSsRsrp(signalStrength.getSsRsrp());
                    } else if (NrSignalValidator.validateRsrp(signalStrength.getDbm()) != null) {
                        cell.putNrSsRsrp(signalStrength.getDbm());
                    }
                    if (NrSignalValidator.validateCsiSinr(signalStrength.getCsiSinr()) != null) {
                        cell.putNrCsiSinr(signalStrength.getCsiSinr());
                    }
                    if (NrSignalValidator.validateCsiRsrq(signalStrength.getCsiRsrq()) != null) {
                        cell.putNrCsiRsrq(signalStrength.getCsiRsrq());
                    }
                    if (NrSignalValidator.validateRsrp(signalStrength.getCsiRsrp()) != null) {
                        cell.putNrCsiRsrp(signalStrength.getCsiRsrp());
                    }
                    if (NrSignalValidator.validateLevel(signalStrength.getLevel()) != null) {
                        cell.putNrLevel(signalStrength.getLevel());
                    }

                }

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoTdscdma) {

                CellInfoTdscdma cellInfoTdscdma = (CellInfoTdscdma) cellInfo;
                CellIdentityTdscdma id = cellInfoTdscdma.getCellIdentity();
                // TD-SCDMA fills the string MCC and MNC, not the int ones, and stores RSCP in
                // tdscdmaRsrp, falling back to the generic dBm.
                cell.setChannelNumber(id.getUarfcn());
                cell.setLAC(id.getLac());
                cell.setMCCStr(id.getMccString());
                cell.setMNCStr(id.getMncString());
                cell.setType("Tdscdma");
                CellSignalStrengthTdscdma signalStrength = cellInfoTdscdma.getCellSignalStrength();
                cell.setCellId(id.getCid());
                cell.setTdscdmaCpid(id.getCpid());
                if (TdscdmaSignalValidator.validateRscp(signalStrength.getRscp()) != null) {
                    cell.putTdscdmaRsrp(signalStrength.getRscp());
                } else if (TdscdmaSignalValidator.validateRscp(signalStrength.getDbm()) != null) {
                    cell.putTdscdmaRsrp(signalStrength.getDbm());
                }
                if (TdscdmaSignalValidator.validateLevel(signalStrength.getLevel()) != null) {
                    cell.putTdscdmaLevel(signalStrength.getLevel());
                }
            }
        }
    }

    /**
     * Returns the device's cell list and tries to keep it recent. If getAllCellInfo throws, the
     * list stays null, and below API 29 that first result is returned as it is. From API 29 the
     * cached list is returned when its first entry is under 3000 ms old. Otherwise an update is
     * requested and the calling thread polls for the callback every 5 ms for up to 500 ms. It
     * returns the updated list if that arrived, or the cached one, which may be null or empty.
     */
    public static List<CellInfo> getCellListSupportBGAndroid10(final Context context, TelephonyManager telephonyManager) {
        // One-element arrays give the anonymous callback something it can write to, since captured
        // locals must be effectively final; the callback and the polling loop below share the flag
        // and the list.
        final boolean[] isRequestUpdateCalled = {false};
        final List[] cellInfos = {null};
        try {
            cellInfos[0] = telephonyManager.getAllCellInfo();
        } catch (Exception e) {
            //ignore
        }
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return cellInfos[0];
            }
            if (cellInfos[0] != null && cellInfos[0].size() >= 1) {
                // if the first value was created less than 3 seconds ago just return it,
                // otherwise request an update and wait for the result
                long timeDiff;
                // From API 30 on the entry carries a millisecond timestamp since boot that is
                // compared with elapsedRealtime. Before that, the nanosecond boot-relative
                // timestamp is compared with elapsedRealtimeNanos.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    timeDiff = SystemClock.elapsedRealtime() - ((CellInfo) cellInfos[0].get(0)).getTimestampMillis();
                } else {
                    timeDiff = TimeUnit.MILLISECONDS.convert(SystemClock.elapsedRealtimeNanos()
                            - ((CellInfo) cellInfos[0].get(0)).getTimeStamp(), TimeUnit.NANOSECONDS);
                }
                // Example: an elapsedRealtime of 100,000 ms and an entry stamp of 98,500 ms give
                // 1500, which is under the limit, so the cached list is returned with no request.
                if (timeDiff < 3000) {
                    return cellInfos[0];
                }
            }
            // The callback is posted to the main thread's executor. When this method itself runs
            // on the main thread, the callback cannot run until the method returns, so the loop
            // below waits the full 500 ms and returns the cached list.
            telephonyManager.requestCellInfoUpdate(context.getMainExecutor(), new TelephonyManager.CellInfoCallback() {
                @Override
                public void onCellInfo(List<CellInfo> updatedCellInfos) {
                    // Copying the delivered list keeps the result separate from the instance
                    // handed to the callback.
                    cellInfos[0] = new ArrayList<>(updatedCellInfos);
                    isRequestUpdateCalled[0] = true;
                }
            });
        } catch (Exception e) {
            // Any failure while checking the age or requesting the update returns what
            // getAllCellInfo gave, which may be null.
            return cellInfos[0];
        }
        // The 500 ms limit bounds how long the caller blocks; a callback that arrives later still
        // replaces cellInfos[0], but the method has already returned by then.
        long end = System.currentTimeMillis() + 500;
        try {
            // The wait ends at whichever comes first, the callback flag or the deadline; an
            // interrupt during sleep also ends it.
            while (System.currentTimeMillis() < end && !isRequestUpdateCalled[0]) {
                Thread.sleep(5);
            }
        } catch (Exception e) {
            //ignore
        }
        return cellInfos[0];
    }

    /**
     * Builds a record with every identity field set to a fixed value, type Lte, and the two
     * samples 2 and 3 in every list. Fields are assigned directly after the no-argument
     * constructor, so nothing is derived from cellId here. getJsonObject later overwrites lteENBId
     * and lteSectorId with values computed from cellId 111, because type is Lte.
     */
    public static PCellInfo getDummyObject() {
        PCellInfo dummy = new PCellInfo();
        dummy.vis = 2;
        dummy.connected = 2;
        dummy.cellId = 111;
        dummy.channelNumber = 222;
        dummy.type = "Lte";
        dummy.MCC = 12;
        dummy.MNC = 12;
        dummy.LAC = 12;
        dummy.primaryServingConn = 22;
        dummy.secondaryServingConn = 22;
        dummy.TAC = 22;
        dummy.MCCStr = "11";
        dummy.MNCStr = "22";
        dummy.NrPci = 123;
        dummy.wcdmaRnc = 12;
        dummy.wcdmaCellId = 12;
        dummy.lteENBId = 12;
        dummy.lteSectorId = 12;
        dummy.nrENBId = 12;
        dummy.nrCellId = 12;
        dummy.GSMBsic = 12;
        dummy.LTEPci = 12;
        dummy.CdmaNetworkId = 12;
        dummy.CdmaSystemId = 12;
        dummy.WcdmaPsc = 12;
        dummy.TdscdmaCpid = 12;
        dummy.gsmRssi.add(2);
        dummy.gsmRssi.add(3);
        dummy.tdscdmaRsrp.add(2);
        dummy.tdscdmaRsrp.add(3);
        dummy.tdscdmaLevel.add(2);
        dummy.tdscdmaLevel.add(3);
        dummy.gsmBer.add(2);
        dummy.gsmBer.add(3);
        dummy.gsmLevel.add(2);
        dummy.gsmLevel.add(3);
        dummy.gsmTimingAdvance.add(2);
        dummy.gsmTimingAdvance.add(3);
        dummy.cdmaDbm.add(2);
        dummy.cdmaDbm.add(3);
        dummy.cdmaEcio.add(2);
        dummy.cdmaEcio.add(3);
        dummy.evdoSnr.add(2);
        dummy.evdoSnr.add(3);
        dummy.cdmaLevel.add(2);
        dummy.cdmaLevel.add(3);
        dummy.lteRsrp.add(2);
        dummy.lteRsrp.add(3);
        dummy.lteRsrq.add(2);
        dummy.lteRsrq.add(3);
        dummy.lteRssnr.add(2);
        dummy.lteRssnr.add(3);
        dummy.lteCqi.add(2);
        dummy.lteCqi.add(3);
        dummy.lteRssi.add(2);
        dummy.lteRssi.add(3);
        dummy.lteLevel.add(2);
        dummy.lteLevel.add(3);
        dummy.lteTimingAdvance.add(2);
        dummy.lteTimingAdvance.add(3);
        dummy.wcdmaRscp.add(2);
        dummy.wcdmaRscp.add(3);
        dummy.nrSsRsrq.add(2);
        dummy.nrSsRsrq.add(3);
        dummy.nrCsiSinr.add(2);
        dummy.nrCsiSinr.add(3);
        dummy.nrCsiRsrq.add(2);
        dummy.nrCsiRsrq.add(3);
        dummy.nrLevel.add(2);
        dummy.nrLevel.add(3);
        dummy.nrCsiRsrp.add(2);
        dummy.nrCsiRsrp.add(3);
        dummy.nrSsRsrp.add(2);
        dummy.nrSsRsrp.add(3);
        dummy.nrSsSinr.add(2);
        dummy.nrSsSinr.add(3);
        return dummy;
    }

    /**
     * Returns one new record for each unregistered CellInfo, in list order. A null or empty input
     * gives null rather than an empty list, and an empty list means every entry was registered. On
     * an exception the error goes to EDebug.l and the records built so far are returned.
     */
    public static List<PCellInfo> getNeighborCellInfoList(List<CellInfo> list) {
        List<PCellInfo> neighborCells = new ArrayList<PCellInfo>();

        try {
            if (list == null) {
                return null;
            }

            // Copying first means the loop walks a snapshot of the caller's list.
            List<CellInfo> cellInfoList = new ArrayList<>(list);

            if (cellInfoList.isEmpty()) {
                return null;
            }

            for (CellInfo cellInfo : cellInfoList) {
                if (!cellInfo.isRegistered()) {
                    // Each neighbor gets a fresh record, so samples never mix between cells.
                    PCellInfo newCell = new PCellInfo(PCellInfo.UNAVAILABLE, null, PCellInfo.UNAVAILABLE);
                    fillPCellInfo(cellInfo, newCell);
                    neighborCells.add(newCell);
                }
            }

        } catch (Exception e) {
            EDebug.l(e);
        }

        return neighborCells;
    }

    /**
     * Fills a single record from the first registered CellInfo in the list and ignores any later
     * registered entries. It returns null for a null or empty list, on any exception, and when the
     * record still has both channel number and cell id UNAVAILABLE.
     */
    public static PCellInfo getServingCellInfo(List<CellInfo> list) {
        PCellInfo cell = new PCellInfo();

        try {
            if (list == null) {
                return null;
            }

            List<CellInfo> cellInfoList = new ArrayList<>(list);

            if (cellInfoList.isEmpty()) {
                return null;
            }

            for (CellInfo cellInfo : cellInfoList) {
                if (cellInfo.isRegistered()) {
                    fillPCellInfo(cellInfo, cell);
                    break;
                }
            }

            // This also covers a list with no registered entry, since fillPCellInfo never ran
            // then; a registered CDMA cell with an unknown base station id is dropped too, because
            // CDMA never sets a channel number.
            if (cell.getChannelNumber() == UNAVAILABLE && cell.getCellId() == UNAVAILABLE) {
                return null;
            }

        } catch (Exception e) {
            EDebug.l(e);
            cell = null;
        }

        return cell;
    }

    /**
     * Latest CDMA dBm sample, the last element of its list, or null when none was stored; every
     * other single-value sample getter works the same way on its own list.
     */
    public Integer getCdmaDbm() {
        return cdmaDbm != null && !cdmaDbm.isEmpty() ? cdmaDbm.get(cdmaDbm.size() - 1) : null;
    }

    /**
     * Returns the field itself, not a copy, so changes a caller makes alter this record and what
     * getJsonObject writes; the other list getters behave the same.
     */
    public List<Integer> getCdmaDbmList() {
        return cdmaDbm;
    }

    public Integer getCdmaEcio() {
        return cdmaEcio != null && !cdmaEcio.isEmpty() ? cdmaEcio.get(cdmaEcio.size() - 1) : null;
    }

    public List<Integer> getCdmaEcioList() {
        return cdmaEcio;
    }

    public Integer getCdmaLevel() {
        return cdmaLevel != null && !cdmaLevel.isEmpty() ? cdmaLevel.get(cdmaLevel.size() - 1) : null;
    }

    public List<Integer> getCdmaLevelList() {
        return cdmaLevel;
    }

    /**
     * Holds UNAVAILABLE, widened to long, while the cell id is unknown.
     */
    public long getCellId() {
        return cellId;
    }

    /**
     * UNAVAILABLE for CDMA and wherever the API level kept the channel from being read;
     * getServingCellInfo tests it together with cellId to decide whether a serving cell was found.
     */
    public int getChannelNumber() {
        return channelNumber;
    }

    public int getConnected() {
        return connected;
    }

    public Integer getEvdoSnr() {
        return evdoSnr != null && !evdoSnr.isEmpty() ? evdoSnr.get(evdoSnr.size() - 1) : null;
    }

    public List<Integer> getEvdoSnrList() {
        return evdoSnr;
    }

    public Integer getGsmBer() {
        return gsmBer != null && !gsmBer.isEmpty() ? gsmBer.get(gsmBer.size() - 1) : null;
    }

    public List<Integer> getGsmBerList() {
        return gsmBer;
    }

    public Integer getGsmLevel() {
        return gsmLevel != null && !gsmLevel.isEmpty() ? gsmLevel.get(gsmLevel.size() - 1) : null;
    }

    public List<Integer> getGsmLevelList() {
        return gsmLevel;
    }

    public Integer getGsmRssi() {
        return gsmRssi != null && !gsmRssi.isEmpty() ? gsmRssi.get(gsmRssi.size() - 1) : null;
    }

    public List<Integer> getGsmRssiList() {
        return gsmRssi;
    }

    public Integer getGsmTimingAdvance() {
        return gsmTimingAdvance != null && !gsmTimingAdvance.isEmpty() ? gsmTimingAdvance.get(gsmTimingAdvance.size() - 1) : null;
    }

    public List<Integer> getGsmTimingAdvanceList() {
        return gsmTimingAdvance;
    }

    /*
     * Key identifying a cell
     * */
    public String getHash() {
        // Joins cellId, channel number, type and the TD-SCDMA, NR, GSM, LTE and WCDMA physical ids
        // with dashes, then hashes the string with NetworkUtils.hash. Unset ids print as
        // 2147483647 and a null type as null, so two records match only when all eight parts
        // match; samples and counters play no part. Locale.US keeps the digits ASCII under any
        // device locale.
        return NetworkUtils.hash(String.format(Locale.US, "%d-%d-%s-%d-%d-%d-%d-%d", cellId, channelNumber, type, TdscdmaCpid, NrPci, GSMBsic, LTEPci, WcdmaPsc));
    }

    /**
     * Full form: vis is included and each sample list is written as a histogram.
     */
    public JSONObject getJsonObject() {
        return getJsonObject(false);
    }

    /**
     * Repeats the constructor's derivation because fillPCellInfo sets type and cellId after
     * construction, so records built with a null type only get their sub-identities here; the call
     * therefore changes the record.
     */
    public JSONObject getJsonObject(boolean compressed) {
        if (type != null && type.contains("Wcdma") && cellId != UNAVAILABLE) {
            this.wcdmaRnc = NetworkUtils.getWcdmaRnc(cellId);
            this.wcdmaCellId = NetworkUtils.getWcdmaCellId(cellId);
        } else if (type != null && type.contains("Lte") && cellId != UNAVAILABLE) {
            this.lteENBId = NetworkUtils.getLteEnbId(cellId);
            this.lteSectorId = NetworkUtils.getLteSectorId(cellId);
        } else if (type != null && type.contains("Nr") && cellId != UNAVAILABLE) {
            this.nrENBId = NetworkUtils.getNrEnbId(cellId);
            this.nrCellId = NetworkUtils.getNrCellId(cellId);
        }

        JSONObject returnObject = new JSONObject();

        // Each local shadows the field of the same name and holds that field's histogram as JSON;
        // the this-prefixed form below still refers to the raw list.
        JSONObject gsmRssi = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.gsmRssi));
        JSONObject nrSsRsrp = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.nrSsRsrp));
        JSONObject nrCsiRsrp = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.nrCsiRsrp));
        JSONObject tdscdmaRsrp = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.tdscdmaRsrp));
        JSONObject tdscdmaLevel = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.tdscdmaLevel));
        JSONObject gsmBer = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.gsmBer));
        JSONObject gsmLevel = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.gsmLevel));
        JSONObject gsmTimingAdvance = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.gsmTimingAdvance));
        JSONObject cdmaDbm = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.cdmaDbm));
        JSONObject cdmaEcio = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.cdmaEcio));
        JSONObject evdoSnr = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.evdoSnr));
        JSONObject cdmaLevel = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.cdmaLevel));
        JSONObject lteRsrp = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.lteRsrp));
        JSONObject lteRsrq = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.lteRsrq));
        JSONObject lteRssnr = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.lteRssnr));
        JSONObject lteCqi = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.lteCqi));
        JSONObject lteRssi = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.lteRssi));
        JSONObject lteLevel = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.lteLevel));
        JSONObject lteTimingAdvance = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.lteTimingAdvance));
        JSONObject wcdmaRscp = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.wcdmaRscp));
        JSONObject nrSsSinr = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.nrSsSinr));
        JSONObject nrSsRsrq = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.nrSsRsrq));
        JSONObject nrCsiSinr = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.nrCsiSinr));
        JSONObject nrCsiRsrq = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.nrCsiRsrq));
        JSONObject nrLevel = NetworkUtils.sparseArrayToJson(convertListToSparseIntArray(this.nrLevel));

        try {
            // cellId is left out when it is unknown or equal to -1.
            if (cellId != UNAVAILABLE && cellId != -1) {
                returnObject.put("cellId", cellId);
            }
            // The full form writes vis even when it is zero, and the compressed form never writes
            // it; connected and the two serving counters below are written only when nonzero, in
            // both forms.
            if (!compressed) {
                returnObject.put("vis", vis);
            }
            returnObject.put("type", type);
            if (wcdmaCellId != UNAVAILABLE) {
                returnObject.put("WcdmaCellId", wcdmaCellId);
            }
            if (wcdmaRnc != UNAVAILABLE) {
                returnObject.put("WcdmaRnc", wcdmaRnc);
            }
            if (lteSectorId != UNAVAILABLE) {
                returnObject.put("LteSectorId", lteSectorId);
            }
            if (lteENBId != UNAVAILABLE) {
                returnObject.put("LteENBId", lteENBId);
            }
            if (nrENBId != UNAVAILABLE) {
                returnObject.put("NrENBId", nrENBId);
            }
            if (nrCellId != UNAVAILABLE) {
                returnObject.put("NrCellId", nrCellId);
            }
            if (connected != 0) {
                returnObject.put("connected", connected);
            }
            if (GSMBsic != UNAVAILABLE) {
                returnObject.put("GsmBsic", GSMBsic);
            }
            if (LTEPci != UNAVAILABLE) {
                returnObject.put("LtePci", LTEPci);
            }
            if (CdmaNetworkId != UNAVAILABLE) {
                returnObject.put("CdmaNetworkId", CdmaNetworkId);
            }
            if (CdmaSystemId != UNAVAILABLE) {
                returnObject.put("CdmaSystemId", CdmaSystemId);
            }
            if (WcdmaPsc != UNAVAILABLE) {
                returnObject.put("WcdmaPsc", WcdmaPsc);
            }
            if (TdscdmaCpid != UNAVAILABLE) {
                returnObject.put("TdscdmaCpid", TdscdmaCpid);
            }
            if (channelNumber != UNAVAILABLE) {
                returnObject.put("chNum", channelNumber);
            }
            if (MCC != UNAVAILABLE) {
                returnObject.put("MCC", MCC);
            }
            if (MNC != UNAVAILABLE) {
                returnObject.put("MNC", MNC);
            }
            if (LAC != UNAVAILABLE) {
                returnObject.put("LAC", LAC);
            }
            if (TAC != UNAVAILABLE) {
                returnObject.put("TAC", TAC);
            }
            if (MCCStr != null) {
                returnObject.put("MCCStr", MCCStr);
            }
            if (MNCStr != null) {
                returnObject.put("MNCStr", MNCStr);
            }
            if (NrPci != UNAVAILABLE) {
                returnObject.put("NrPci", NrPci);
            }
            if (primaryServingConn != 0) {
                returnObject.put("primaryServingConn", primaryServingConn);
            }
            if (secondaryServingConn != 0) {
                returnObject.put("secondaryServingConn", secondaryServingConn);
            }
            // A list is written only when its histogram JSON has entries. The compressed form
            // replaces the histogram with the newest raw sample, so [-90, -85, -90] becomes -90
            // when compressed, and otherwise the histogram of -90 twice and -85 once. The same
            // pattern repeats for every sample list below.
            if (gsmRssi.length() > 0) {
                if (compressed) {
                    returnObject.put("GsmRssi", this.gsmRssi.get(this.gsmRssi.size() - 1));
                } else {
                    returnObject.put("GsmRssi", gsmRssi);
                }
            }
            if (tdscdmaRsrp.length() > 0) {
                if (compressed) {
                    returnObject.put("TdscdmaRsrp", this.tdscdmaRsrp.get(this.tdscdmaRsrp.size() - 1));
                } else {
                    returnObject.put("TdscdmaRsrp", tdscdmaRsrp);
                }
            }
            if (tdscdmaLevel.length() > 0) {
                if (compressed) {
                    returnObject.put("TdscdmaLevel", this.tdscdmaLevel.get(this.tdscdmaLevel.size() - 1));
                } else {
                    returnObject.put("TdscdmaLevel", tdscdmaLevel);
                }
            }
            if (gsmBer.length() > 0) {
                if (compressed) {
                    returnObject.put("GsmBer", this.gsmBer.get(this.gsmBer.size() - 1));
                } else {
                    returnObject.put("GsmBer", gsmBer);
                }
            }
            if (gsmLevel.length() > 0) {
                if (compressed) {
                    returnObject.put("GsmLevel", this.gsmLevel.get(this.gsmLevel.size() - 1));
                } else {
                    returnObject.put("GsmLevel", gsmLevel);
                }
            }
            if (gsmTimingAdvance.length() > 0) {
                if (compressed) {
                    returnObject.put("GsmTimingAdvance", this.gsmTimingAdvance.get(this.gsmTimingAdvance.size() - 1));
                } else {
                    returnObject.put("GsmTimingAdvance", gsmTimingAdvance);
                }
            }
            if (cdmaDbm.length() > 0) {
                if (compressed) {
                    returnObject.put("CdmaDbm", this.cdmaDbm.get(this.cdmaDbm.size() - 1));
                } else {
                    returnObject.put("CdmaDbm", cdmaDbm);
                }
            }
            if (cdmaEcio.length() > 0) {
                if (compressed) {
                    returnObject.put("CdmaEcio", this.cdmaEcio.get(this.cdmaEcio.size() - 1));
                } else {
                    returnObject.put("CdmaEcio", cdmaEcio);
                }
            }
            if (evdoSnr.length() > 0) {
                if (compressed) {
                    returnObject.put("EvdoSnr", this.evdoSnr.get(this.evdoSnr.size() - 1));
                } else {
                    returnObject.put("EvdoSnr", evdoSnr);
                }
            }
            if (cdmaLevel.length() > 0) {
                if (compressed) {
                    returnObject.put("CdmaLevel", this.cdmaLevel.get(this.cdmaLevel.size() - 1));
                } else {
                    returnObject.put("CdmaLevel", cdmaLevel);
                }
            }
            if (lteRsrp.length() > 0) {
                if (compressed) {
                    returnObject.put("LteRsrp", this.lteRsrp.get(this.lteRsrp.size() - 1));
                } else {
                    returnObject.put("LteRsrp", lteRsrp);
                }
            }
            if (lteRsrq.length() > 0) {
                if (compressed) {
                    returnObject.put("LteRsrq", this.lteRsrq.get(this.lteRsrq.size() - 1));
                } else {
                    returnObject.put("LteRsrq", lteRsrq);
                }
            }
            if (lteRssnr.length() > 0) {
                if (compressed) {
                    returnObject.put("LteRssnr", this.lteRssnr.get(this.lteRssnr.size() - 1));
                } else {
                    returnObject.put("LteRssnr", lteRssnr);
                }
            }
            if (lteCqi.length() > 0) {
                if (compressed) {
                    returnObject.put("LteCqi", this.lteCqi.get(this.lteCqi.size() - 1));
                } else {
                    returnObject.put("LteCqi", lteCqi);
                }
            }
            if (lteRssi.length() > 0) {
                if (compressed) {
                    returnObject.put("LteRssi", this.lteRssi.get(this.lteRssi.size() - 1));
                } else {
                    returnObject.put("LteRssi", lteRssi);
                }
            }
            if (lteLevel.length() > 0) {
                if (compressed) {
                    returnObject.put("LteLevel", this.lteLevel.get(this.lteLevel.size() - 1));
                } else {
                    returnObject.put("LteLevel", lteLevel);
                }
            }
            if (lteTimingAdvance.length() > 0) {
                if (compressed) {
                    returnObject.put("LteTimingAdvance", this.lteTimingAdvance.get(this.lteTimingAdvance.size() - 1));
                } else {
                    returnObject.put("LteTimingAdvance", lteTimingAdvance);
                }
            }
            if (wcdmaRscp.length() > 0) {
                if (compressed) {
                    returnObject.put("WcdmaRscp", this.wcdmaRscp.get(this.wcdmaRscp.size() - 1));
                } else {
                    returnObject.put("WcdmaRscp", wcdmaRscp);
                }
            }
            if (nrSsSinr.length() > 0) {
                if (compressed) {
                    returnObject.put("NrSsSinr", this.nrSsSinr.get(this.nrSsSinr.size() - 1));
                } else {
                    returnObject.put("NrSsSinr", nrSsSinr);
                }
            }
            if (nrSsRsrq.length() > 0) {
                if (compressed) {
                    returnObject.put("NrSsRsrq", this.nrSsRsrq.get(this.nrSsRsrq.size() - 1));
                } else {
                    returnObject.put("NrSsRsrq", nrSsRsrq);
                }
            }
            if (nrCsiSinr.length() > 0) {
                if (compressed) {
                    returnObject.put("NrCsiSinr", this.nrCsiSinr.get(this.nrCsiSinr.size() - 1));
                } else {
                    returnObject.put("NrCsiSinr", nrCsiSinr);
                }
            }
            if (nrCsiRsrq.length() > 0) {
                if (compressed) {
                    returnObject.put("NrCsiRsrq", this.nrCsiRsrq.get(this.nrCsiRsrq.size() - 1));
                } else {
                    returnObject.put("NrCsiRsrq", nrCsiRsrq);
                }
            }
            if (nrLevel.length() > 0) {
                if (compressed) {
                    returnObject.put("NrLevel", this.nrLevel.get(this.nrLevel.size() - 1));
                } else {
                    returnObject.put("NrLevel", nrLevel);
                }
            }
            if (nrCsiRsrp.length() > 0) {
                if (compressed) {
                    returnObject.put("NrCsiRsrp", this.nrCsiRsrp.get(this.nrCsiRsrp.size() - 1));
                } else {
                    returnObject.put("NrCsiRsrp", nrCsiRsrp);
                }
            }
            if (nrSsRsrp.length() > 0) {
                if (compressed) {
                    returnObject.put("NrSsRsrp", this.nrSsRsrp.get(this.nrSsRsrp.size() - 1));
                } else {
                    returnObject.put("NrSsRsrp", nrSsRsrp);
                }
            }
        } catch (Exception e) {
            // Any JSON error goes to EDebug.l, and the fields added before it are still returned.
            EDebug.l(e);
        }

        return returnObject;
    }

    public int getLAC() {
        return LAC;
    }

    public Integer getLteCqi() {
        return lteCqi != null && !lteCqi.isEmpty() ? lteCqi.get(lteCqi.size() - 1) : null;
    }

    public List<Integer> getLteCqiList() {
        return lteCqi;
    }

    public Integer getLteLevel() {
        return lteLevel != null && !lteLevel.isEmpty() ? lteLevel.get(lteLevel.size() - 1) : null;
    }

    public List<Integer> getLteLevelList() {
        return lteLevel;
    }

    public Integer getLteRsrp() {
        return lteRsrp != null && !lteRsrp.isEmpty() ? lteRsrp.get(lteRsrp.size() - 1) : null;
    }

    public List<Integer> getLteRsrpList() {
        return lteRsrp;
    }

    public Integer getLteRsrq() {
        return lteRsrq != null && !lteRsrq.isEmpty() ? lteRsrq.get(lteRsrq.size() - 1) : null;
    }

    public List<Integer> getLteRsrqList() {
        return lteRsrq;
    }

    public Integer getLteRssi() {
        return lteRssi != null && !lteRssi.isEmpty() ? lteRssi.get(lteRssi.size() - 1) : null;
    }

    public List<Integer> getLteRssiList() {
        return lteRssi;
    }

    public Integer getLteRssnr() {
        return lteRssnr != null && !lteRssnr.isEmpty() ? lteRssnr.get(lteRssnr.size() - 1) : null;
    }

    public List<Integer> getLteRssnrList() {
        return lteRssnr;
    }

    public Integer getLteTimingAdvance() {
        return lteTimingAdvance != null && !lteTimingAdvance.isEmpty() ? lteTimingAdvance.get(lteTimingAdvance.size() - 1) : null;
    }

    public List<Integer> getLteTimingAdvanceList() {
        return lteTimingAdvance;
    }

    /**
     * Int country code, set only for GSM, LTE and WCDMA; UNAVAILABLE for the other types.
     */
    public int getMCC() {
        return MCC;
    }

    public String getMCCStr() {
        return MCCStr;
    }

    public int getMNC() {
        return MNC;
    }

    public String getMNCStr() {
        return MNCStr;
    }

    public Integer getNrCsiRsrp() {
        return nrCsiRsrp != null && !nrCsiRsrp.isEmpty() ? nrCsiRsrp.get(nrCsiRsrp.size() - 1) : null;
    }

    public List<Integer> getNrCsiRsrpList() {
        return nrCsiRsrp;
    }

    public Integer getNrCsiRsrq() {
        return nrCsiRsrq != null && !nrCsiRsrq.isEmpty() ? nrCsiRsrq.get(nrCsiRsrq.size() - 1) : null;
    }

    public List<Integer> getNrCsiRsrqList() {
        return nrCsiRsrq;
    }

    public Integer getNrCsiSinr() {
        return nrCsiSinr != null && !nrCsiSinr.isEmpty() ? nrCsiSinr.get(nrCsiSinr.size() - 1) : null;
    }

    public List<Integer> getNrCsiSinrList() {
        return nrCsiSinr;
    }

    public Integer getNrLevel() {
        return nrLevel != null && !nrLevel.isEmpty() ? nrLevel.get(nrLevel.size() - 1) : null;
    }

    public List<Integer> getNrLevelList() {
        return nrLevel;
    }

    public Integer getNrSsRsrp() {
        return nrSsRsrp != null && !nrSsRsrp.isEmpty() ? nrSsRsrp.get(nrSsRsrp.size() - 1) : null;
    }

    public List<Integer> getNrSsRsrpList() {
        return nrSsRsrp;
    }

    public Integer getNrSsRsrq() {
        return nrSsRsrq != null && !nrSsRsrq.isEmpty() ? nrSsRsrq.get(nrSsRsrq.size() - 1) : null;
    }

    public List<Integer> getNrSsRsrqList() {
        return nrSsRsrq;
    }

    public Integer getNrSsSinr() {
        return nrSsSinr != null && !nrSsSinr.isEmpty() ? nrSsSinr.get(nrSsSinr.size() - 1) : null;
    }

    public List<Integer> getNrSsSinrList() {
        return nrSsSinr;
    }

    /**
     * Returns the LTE PCI when set, otherwise the NR PCI, which is itself UNAVAILABLE when neither
     * was set; the GSM, WCDMA and TD-SCDMA physical ids are never returned here.
     */
    public Integer getPCI() {
        if (LTEPci != UNAVAILABLE) {
            return LTEPci;
        } else {
            return NrPci;
        }
    }

    /**
     * TAC is set for LTE and NR, while LAC is set for GSM, WCDMA and TD-SCDMA.
     */
    public int getTAC() {
        return TAC;
    }

    public Integer getTdscdmaLevel() {
        return tdscdmaLevel != null && !tdscdmaLevel.isEmpty() ? tdscdmaLevel.get(tdscdmaLevel.size() - 1) : null;
    }

    public List<Integer> getTdscdmaLevelList() {
        return tdscdmaLevel;
    }

    public Integer getTdscdmaRsrp() {
        return tdscdmaRsrp != null && !tdscdmaRsrp.isEmpty() ? tdscdmaRsrp.get(tdscdmaRsrp.size() - 1) : null;
    }

    public List<Integer> getTdscdmaRsrpList() {
        return tdscdmaRsrp;
    }

    public String getType() {
        return type;
    }

    public Integer getWcdmaRscp() {
        return wcdmaRscp != null && !wcdmaRscp.isEmpty() ? wcdmaRscp.get(wcdmaRscp.size() - 1) : null;
    }

    public List<Integer> getWcdmaRscpList() {
        return wcdmaRscp;
    }

    /**
     * Apart from these increment methods, only copy and getDummyObject change the counters, by
     * direct assignment.
     */
    public void incrementConnected() {
        this.connected += 1;
    }

    public void incrementPrimaryServingConn() {
        this.primaryServingConn += 1;
    }

    public void incrementSecondaryServingConn() {
        this.secondaryServingConn += 1;
    }

    public void incrementVis() {
        this.vis += 1;
    }

    /**
     * Two records count as equal when their getHash strings match, so cells with the same identity
     * but different samples or counters compare equal.
     */
    public boolean isEqual(PCellInfo other) {
        return this.getHash().contentEquals(other.getHash());
    }

    /**
     * A known cellId always makes the record valid. Without one, GSM is valid with a BSIC or
     * either CDMA id, WCDMA with a PSC, TD-SCDMA with a CPID and LTE with a PCI, while NR and CDMA
     * records are never valid. Example: type Lte, cellId UNAVAILABLE and LTEPci 12 return true.
     */
    public boolean isValid() {
        if (this.cellId != UNAVAILABLE) return true;
        if (this.type.contentEquals("Gsm") && (this.GSMBsic != UNAVAILABLE || this.CdmaNetworkId != UNAVAILABLE || this.CdmaSystemId != UNAVAILABLE))
            return true;
        if (this.type.contentEquals("Wcdma") && this.WcdmaPsc != UNAVAILABLE) return true;
        if (this.type.contentEquals("Tdscdma") && this.TdscdmaCpid != UNAVAILABLE) return true;
        return this.type.contentEquals("Lte") && this.LTEPci != UNAVAILABLE;
    }

    /**
     * Values are appended with no validation, so only fillPCellInfo's checks keep out-of-range
     * readings out of the lists.
     */
    public void putCdmaDbm(int value) {
        this.cdmaDbm.add(value);
    }

    public void putCdmaEcio(int value) {
        this.cdmaEcio.add(value);
    }

    public void putCdmaLevel(int value) {
        this.cdmaLevel.add(value);
    }

    public void putEvdoSnr(int value) {
        this.evdoSnr.add(value);
    }

    public void putGsmBer(int value) {
        this.gsmBer.add(value);
    }

    public void putGsmLevel(int value) {
        this.gsmLevel.add(value);
    }

    public void putGsmRssi(int value) {
        this.gsmRssi.add(value);
    }

    public void putGsmTimingAdvance(int value) {
        this.gsmTimingAdvance.add(value);
    }

    public void putLteCqi(int value) {
        this.lteCqi.add(value);
    }

    public void putLteLevel(int value) {
        this.lteLevel.add(value);
    }

    public void putLteRsrp(int value) {
        this.lteRsrp.add(value);
    }

    public void putLteRsrq(int value) {
        this.lteRsrq.add(value);
    }

    public void putLteRssi(int value) {
        this.lteRssi.add(value);
    }

    public void putLteRssnr(int value) {
        this.lteRssnr.add(value);
    }

    public void putLteTimingAdvance(int value) {
        this.lteTimingAdvance.add(value);
    }

    public void putNrCsiRsrp(int value) {
        this.nrCsiRsrp.add(value);
    }

    public void putNrCsiRsrq(int value) {
        this.nrCsiRsrq.add(value);
    }

    public void putNrCsiSinr(int value) {
        this.nrCsiSinr.add(value);
    }

    public void putNrLevel(int value) {
        this.nrLevel.add(value);
    }

    public void putNrSsRsrp(int value) {
        this.nrSsRsrp.add(value);
    }

    public void putNrSsRsrq(int value) {
        this.nrSsRsrq.add(value);
    }

    public void putNrSsSinr(int value) {
        this.nrSsSinr.add(value);
    }

    public void putTdscdmaLevel(int value) {
        this.tdscdmaLevel.add(value);
    }

    public void putTdscdmaRsrp(int value) {
        this.tdscdmaRsrp.add(value);
    }

    public void putWcdmaRscp(int value) {
        this.wcdmaRscp.add(value);
    }

    public void setCdmaNetworkId(int value) {
        this.CdmaNetworkId = value;
    }

    public void setCdmaSystemId(int value) {
        this.CdmaSystemId = value;
    }

    /**
     * Setting cellId does not update the derived sub-identities; getJsonObject derives them again
     * when it runs.
     */
    public void setCellId(long value) {
        this.cellId = value;
    }

    public void setChannelNumber(int channelNumber) {
        this.channelNumber = channelNumber;
    }

    public void setGSMBsic(int GSMBsic) {
        this.GSMBsic = GSMBsic;
    }

    public void setLAC(int LAC) {
        this.LAC = LAC;
    }

    public void setLTEPci(int LTEPci) {
        this.LTEPci = LTEPci;
    }

    public void setMCC(int MCC) {
        this.MCC = MCC;
    }

    public void setMCCStr(String MCCStr) {
        this.MCCStr = MCCStr;
    }

    public void setMNC(int MNC) {
        this.MNC = MNC;
    }

    public void setMNCStr(String MNCStr) {
        this.MNCStr = MNCStr;
    }

    public void setNrPci(int value) {
        this.NrPci = value;
    }

    public void setTAC(int TAC) {
        this.TAC = TAC;
    }

    public void setTdscdmaCpid(int value) {
        this.TdscdmaCpid = value;
    }

    /**
     * Changing the type also changes which sub-identities getJsonObject derives and which branch
     * isValid takes.
     */
    public void setType(String type) {
        this.type = type;
    }

    public void setWcdmaPsc(int value) {
        this.WcdmaPsc = value;
    }

    @Override
    public String toString() {
        // Prints only some of the fields; the GSM RSSI list appears in its List.toString form.
        return "PCellInfo{" +
                "vis=" + vis +
                ", cellId=" + cellId +
                ", channelNumber=" + channelNumber +
                ", type='" + type + '\'' +
                ", GsmRssi=" + gsmRssi +
                ", MCC=" + MCC +
                ", MNC=" + MNC +
                ", LAC=" + LAC +
                ", TAC=" + TAC +
                '}';
    }

    /**
     * Receives a list of raw CellInfo readings through onCellListUpdate.
     */
    public interface ICellListCallback {
        void onCellListUpdate(List<CellInfo> list);
    }
}
