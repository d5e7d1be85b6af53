package app.common;

/**
 * Which kind of server banner is shown, or None.
 */
public enum BannerType {
    ThirdParty,
    WebClient,
    None
}
