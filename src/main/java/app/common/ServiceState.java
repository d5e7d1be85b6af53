/*
 * Enumerates service lifecycle states, each with a fixed integer from 0 to 4 that getValue
 * returns.
 */
package app.common;

public enum ServiceState {
    Unstarted(0),
    Starting(1),
    Started(2),
    Stopping(3),
    Stopped(4);

    private final int value;

    ServiceState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
