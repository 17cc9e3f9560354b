/*
 * Wraps a JSON object holding a status code, a location and raw response data. parse reads it, and
 * toString writes the same three keys back as JSON.
 */
package com.linkedin.platform.response;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
  private static final String TAG = ApiResponse.class.getSimpleName();

  /**
   * Returns null and logs when responseData is missing, since getString throws; a missing status
   * code or location falls back to optInt and optString defaults.
   */
  public static synchronized ApiResponse parse(JSONObject jsonData) {
    ApiResponse response = null;
    try {
      int statusCode = jsonData.optInt("StatusCode");
      String location = jsonData.optString("Location");
      String rawData = jsonData.getString("responseData");

      response = new ApiResponse(statusCode, rawData, location);
    } catch (JSONException e) {
      Log.d(TAG, e.getMessage());
    }
    return response;
  }

  private final int statusCode;
  private final String responseData;
  private final String location;

  private  ApiResponse(int statusCode, String responseData, String location) {
    this.statusCode = statusCode;
    this.responseData = responseData;
    this.location = location;
  }

  /**
   * Uses the keys parse reads, so parse applied to this output gives back the same three values.
   */
  @Override
  public String toString() {

    JSONObject jsonData = new JSONObject();
    try {
      jsonData.put("StatusCode", statusCode);
      jsonData.put("responseData", responseData);
      jsonData.put("Location", location);
    } catch (JSONException e) {
      Log.d(TAG, e.getMessage());
    }

    return jsonData.toString();
  }
}
