/*
 * Holds ping statistics where -1 marks a value not yet known: timing figures, packet counts and
 * the per-probe times in array. calcFromArray fills only the timing fields still unset from the
 * samples, append merges another result's samples and counts, and the loss and discard percentages
 * are derived from the counts on demand.
 */
package com.bradania.android.sdk.Public;

import com.bradania.android.sdk.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PingResult {
    /**
     * A null source gives a result with all defaults; the sample list is copied, so later changes
     * to either object do not affect the other.
     */
    public static PingResult copy(PingResult source){
        PingResult target = new PingResult();
        if(source == null){
            return target;
        }
        target.min = source.min;
        target.avg = source.avg;
        target.max = source.max;
        target.mdev = source.mdev;
        target.packetsTransmitted = source.packetsTransmitted;
        target.packetsReceived = source.packetsReceived;
        target.packetsOutOfOrder = source.packetsOutOfOrder;
        target.array = new ArrayList<>(source.array);
        return target;
    }

    public float min = -1;
    public float avg = -1;
    public float max = -1;
    public float mdev = -1;
    public int packetsTransmitted = -1;
    public int packetsReceived = -1;
    public int packetsOutOfOrder = 0;
    /**
     * Entries of -1 mark probes without a time and are skipped by calcFromArray.
     */
    public List<Float> array = new ArrayList<>();

    /**
     * Only fields still at -1 are filled, so values set earlier win; samples 10, -1, 20, 15 give
     * min 10, max 20 and avg 15.0. mdev is never computed here.
     */
    public void calcFromArray() {
        if (array.isEmpty()) return;
        float sum = 0.f;
        float count = 0.f;
        float min = -1.f;
        float max = -1.f;
        for (float item : array) {
            if (item == -1.f) {
                continue;
            }
            if (min == -1.f) {
                min = item;
            }
            if (max == -1.f) {
                max = item;
            }
            if (item > max) {
                max = item;
            }
            if (item < min) {
                min = item;
            }
            count++;
            sum += item;
        }
        if (avg == -1.f && count != 0) {
            avg = NetworkUtils.round(sum / count, 2);
        }
        if (this.min == -1) {
            this.min = min;
        }
        if (this.max == -1) {
            this.max = max;
        }
    }

    public double getPacketDiscard() {
        // Reordered plus missing packets over those transmitted: 10 sent, 8 received and 1 out of
        // order gives 30.0.
        return (packetsOutOfOrder + (packetsTransmitted - packetsReceived)) * 100.0 / packetsTransmitted;
    }

    public int getPacketLoss() {
        if (packetsReceived != -1 && packetsTransmitted != -1 && packetsTransmitted != 0) {
            // Integer division rounds the received share down and so rounds loss up: 4 of 7
            // received gives 400 / 7 = 57, so the loss is 43.
            return 100 - (packetsReceived * 100 / packetsTransmitted);
        }
        return -1;
    }

    /**
     * Unset (-1) counts on either side count as zero when summing; min, avg and max are not
     * recomputed, so calcFromArray must run again to reflect the merged samples.
     */
    public void append(PingResult result) {
        if (result == null) return;
        array.addAll(result.array);
        packetsReceived = packetsReceived == -1 ? 0 : packetsReceived;
        packetsReceived += result.packetsReceived == -1 ? 0 : result.packetsReceived;
        packetsTransmitted = packetsTransmitted == -1 ? 0 : packetsTransmitted;
        packetsTransmitted += result.packetsTransmitted == -1 ? 0 : result.packetsTransmitted;
    }

    @Override
    public String toString() {
        return "PingResult{" +
                "min=" + min +
                ", avg=" + avg +
                ", max=" + max +
                ", mdev=" + mdev +
                ", packetLoss=" + getPacketLoss() + "%" +
                ", packetsTransmitted=" + packetsTransmitted +
                ", packetsReceived=" + packetsReceived +
                ", array=" + Arrays.toString(array.toArray()) +
                '}';
    }
}
