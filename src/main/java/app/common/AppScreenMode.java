package app.common;

/**
 * Which screen state the app is in.
 */
public enum AppScreenMode {
    LoginScreen,
    FullApp,
    NotifyingInFullApp,
}
