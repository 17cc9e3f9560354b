/*
 * Builds a string map of event parameters through chained with calls, in the form
 * notifyDialerEventData accepts.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.bridge;

import java.util.HashMap;

public final class EventParams {
    public static final class Builder {
        public HashMap<String, String> values;

        public Builder() {
            values = new HashMap<>();
        }

        /**
         * A repeated key overwrites the earlier value.
         */
        public final Builder with(String key, String value) {
            values.put(key, value);
            return this;
        }
    }
}
