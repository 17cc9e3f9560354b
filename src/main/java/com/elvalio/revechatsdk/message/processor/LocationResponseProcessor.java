/*
 * Logs receipt of a location reply and hands its details to the shared LocationInfo singleton
 * through setLocation.
 */
package com.elvalio.revechatsdk.message.processor;

import com.elvalio.revechatsdk.location.LocationInfo;
import com.elvalio.revechatsdk.message.LocationDetails;

public enum  LocationResponseProcessor {

    INSTANCE;

    public final void processLocationResponse(LocationDetails msg) {

        System.out.println("received location response");
        LocationInfo.INSTANCE.setLocation(msg);

    }

}
