package app.common;

/**
 * Where a login comes from, or None.
 */
public enum ExternalLoginType {
    ThirdParty,
    WebClient,
    None
}
