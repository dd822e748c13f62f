/*
 * Declares one callback that delivers an org.json JSONObject to the implementer.
 */
package com.dalmeno.rc1.interfaces;

import org.json.JSONObject;

public interface GetJSONHandling {
    public void getJSONHandling(JSONObject jsonObject);
}
