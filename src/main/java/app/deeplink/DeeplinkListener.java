package app.deeplink;

/**
 * Retrieve the result of the process deeplink
 * request.
 */
public interface DeeplinkListener {
    /**
     * The jobs call this on the primary thread through the task manager.
     */
    void onResult(Deeplink deeplink);
}
