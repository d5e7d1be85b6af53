package app.common;

/**
 * The application's message texts as AppUserControl.init takes them. The application passes none,
 * and AppUserControl reads nothing from it.
 */
public interface ApplicationMessages {
}
