/*
 * Lists connection kinds, each with a fixed integer code from 0 to 7 that getCode returns; the
 * codes follow declaration order.
 */
package app.calllog;

public enum ConnectionType {
    connectionTypeUnknown(0),
    connectionTypeWiFi(1),
    connectionTypeCellular(2),
    connectionTypeNoInternet(3),
    connectionTypeCdma(4),
    connectionTypeEthernet(5),
    connectionTypeBlackBerryBis(6),
    connectionTypeBlackBerryMds(7);

    /**
     * @param code The enumerated constant.
     */
    private ConnectionType(int code) {
        this.code = code;
    }

    /**
     * @return the enumerated constant.
     */
    public int getCode() {
        return code;
    }

    private final int code;

}
