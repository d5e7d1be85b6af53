package base;

/**
 * Common supertype of the callback interfaces; it declares no methods of its own.
 */
public interface Callback {
}
