/*
 * Declares one asynchronous entry point that hands the stored install attribution to a listener.
 */
package sdk.tracker.app.attribution.install;

import sdk.tracker.facade.attribution.AttributionListener;

public interface AttributionProvider {
    /**
     * Calls back once the install attribution is stored, retrieving it first when needed.
     */
    void retrieve(AttributionListener listener);
}
