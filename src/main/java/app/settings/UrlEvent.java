/*
 * Carries one page URL, which YtRequestFilter posts through EventBus.
 */
package app.settings;

public class UrlEvent {
    public String url;
}
