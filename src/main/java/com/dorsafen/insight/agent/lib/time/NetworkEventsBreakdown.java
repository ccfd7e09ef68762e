package com.dorsafen.insight.agent.lib.time;

import com.dorsafen.insight.agent.annotation.ContainsJsonEntities;
import com.dorsafen.insight.agent.api.AbstractJsonEntity;

/**
 * Groups network event details for manifest, licence and segment.
 */
public class NetworkEventsBreakdown extends AbstractJsonEntity {

    @ContainsJsonEntities
    private NetworkEventsBreakdownDetails manifest;

    @ContainsJsonEntities
    private NetworkEventsBreakdownDetails licence;

    @ContainsJsonEntities
    private NetworkEventsBreakdownDetails segment;


    /**
     * Checks if the network events breakdown instance contains collected metrics that are not empty
     *
     * @return True if the network events breakdown instance has no metrics information, false otherwise.
     */
    public boolean isEmpty() {
        // Only the first non-null part is checked, in the order licence, manifest, segment.
        boolean isEmpty = true;

        if (this.licence != null) {
            isEmpty = this.licence.isEmpty();
        } else if (this.manifest != null) {
            isEmpty = this.manifest.isEmpty();
        } else if (this.segment != null) {
            isEmpty = this.segment.isEmpty();
        }

        return isEmpty;
    }

    @SuppressWarnings("unused")
    public void clear() {
        this.manifest = null;
        this.licence = null;
        this.segment = null;
    }

    private class NetworkEventsBreakdownDetails extends AbstractJsonEntity {
        @SuppressWarnings("unused")
        public boolean isEmpty() {
            // Always reports empty.
            return true;
        }
    }
}
