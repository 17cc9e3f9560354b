/*
 * Holds one shared LocationDetails through the single enum constant, and setLocation replaces it
 * without any check.
 */
package com.elvalio.revechatsdk.location;

import com.elvalio.revechatsdk.message.LocationDetails;

public enum LocationInfo {
    INSTANCE;

    private LocationDetails location;

    public void setLocation(LocationDetails location) {
        this.location = location;
    }
}
