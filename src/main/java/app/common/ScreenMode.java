/*
 * Enumerates three screen modes as plain constants with no fields or methods.
 */
package app.common;

public enum ScreenMode {
    LoginScreen,
    FullApp,
    NotifyingInFullApp,
}
