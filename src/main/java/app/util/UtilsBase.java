package app.util;

/**
 * Common base of the static helper classes in this package; it declares nothing of its own.
 */
abstract class UtilsBase {
}
