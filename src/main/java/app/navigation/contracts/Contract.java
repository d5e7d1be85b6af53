package app.navigation.contracts;

/**
 * Common supertype of the navigation contracts; it declares no methods of its own.
 */
public interface Contract {
}
