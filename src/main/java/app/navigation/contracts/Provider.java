package app.navigation.contracts;

/**
 * Common supertype of the getters that provide a value; it declares no methods of its own.
 */
public interface Provider {
}
