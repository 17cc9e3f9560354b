/*
 * createFeedbackSubmitRequestMessage sends this to the current agent with type 102 and the method
 * and value the caller passes.
 */
package com.elvalio.revechatsdk.message;

import com.google.gson.annotations.SerializedName;

public final class FeedbackMessage extends BaseMessage {

    @SerializedName("method")
    public String method;

    @SerializedName("value")
    public String value;
}
