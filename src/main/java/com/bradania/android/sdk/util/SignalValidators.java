package com.bradania.android.sdk.util;

/**
 * Range checks for radio readings, after the ranges the Android CellSignalStrength classes document.
 * Each check returns the value when it is in range and null otherwise (UNAVAILABLE included); the
 * asuTo* methods turn an ASU level into dBm, null for an unknown level.
 */
public class SignalValidators {

    /**
     * Both bounds are inclusive. An out-of-range value comes back as null rather than as a
     * sentinel number, so callers can test for null.
     */
    static Integer range(int value, int min, int max) {
        return value >= min && value <= max ? value : null;
    }

    static Integer level(int level) {
        // Signal levels are the buckets 0 to 4. Any other value, including an unavailable marker,
        // gives null.
        return range(level, 0, 4);
    }

    public static class GsmSignalValidator {
        public static Integer validateRssi(int dbm) { return range(dbm, -113, -51); }
        /**
         * dBm = -113 + 2 × ASU, so ASU 0 gives -113, ASU 20 gives -73 and ASU 31 gives -51. That
         * is exactly the span validateRssi accepts. ASU 99 and every other value outside 0..31
         * give null.
         */
        public static Integer asuToDbm(int asu) { return asu >= 0 && asu <= 31 ? -113 + 2 * asu : null; }
        public static Integer validateBitErrorRate(int ber) { return range(ber, 0, 7); }
        public static Integer validateLevel(int value) { return level(value); }
        public static Integer validateTimingAdvance(int ta) { return range(ta, 0, 219); }
    }

    public static class LteSignalValidator {
        public static Integer validateRsrp(int rsrp) { return range(rsrp, -140, -43); }
        /**
         * RSRP = ASU - 140, so ASU 0..97 maps to -140..-43, the span validateRsrp accepts. For
         * example, ASU 50 gives -90.
         */
        public static Integer asuToRsrp(int asu) { return asu >= 0 && asu <= 97 ? asu - 140 : null; }
        public static Integer validateRsrq(int rsrq) { return range(rsrq, -34, 3); }
        public static Integer validateRssnr(int rssnr) { return range(rssnr, -20, 30); }
        public static Integer validateCqi(int cqi) { return range(cqi, 0, 15); }
        public static Integer validateRssi(int rssi) { return range(rssi, -113, -51); }
        public static Integer validateLevel(int value) { return level(value); }
        public static Integer validateTimingAdvance(int ta) { return range(ta, 0, 1282); }
    }

    public static class WcdmaSignalValidator {
        public static Integer validateRscp(int rscp) { return range(rscp, -120, -24); }
        /**
         * RSCP = ASU - 120, so ASU 0..96 maps to -120..-24, matching validateRscp. For example,
         * ASU 30 gives -90.
         */
        public static Integer asuToRscp(int asu) { return asu >= 0 && asu <= 96 ? asu - 120 : null; }
    }

    public static class CdmaSignalValidator {
        public static Integer validateDbm(int dbm) { return range(dbm, -120, 0); }
        public static Integer validateEcio(int ecio) { return range(ecio, -160, 0); }
        public static Integer validateEvdoSnr(int snr) { return range(snr, 0, 8); }
        public static Integer validateLevel(int value) { return level(value); }
    }

    public static class NrSignalValidator {
        public static Integer validateSsSinr(int sinr) { return range(sinr, -23, 40); }
        public static Integer validateSsRsrq(int rsrq) { return range(rsrq, -43, 20); }
        public static Integer validateRsrp(int rsrp) { return range(rsrp, -156, -31); }
        public static Integer validateCsiSinr(int sinr) { return range(sinr, -23, 23); }
        public static Integer validateCsiRsrq(int rsrq) { return range(rsrq, -20, -3); }
        public static Integer validateLevel(int value) { return level(value); }
    }

    public static class TdscdmaSignalValidator {
        public static Integer validateRscp(int rscp) { return range(rscp, -120, -24); }
        public static Integer validateLevel(int value) { return level(value); }
    }
}
