package com.bradania.android.sdk.Public;

/**
 * Codec of the VoIP test's voice packets; the value is its RTP payload type number.
 */
public enum PayloadType {
    /**
     * The RTP payload type field has 7 bits, so a value must stay within 0 to 127.
     */
    G723_2(4);

    private final int value;

    PayloadType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
