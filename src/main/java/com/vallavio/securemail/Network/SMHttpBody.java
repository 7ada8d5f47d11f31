/*
 * Builds JSON request bodies. generateRequestJSON creates a top object with a fixed "ver" number,
 * an optional "message-type" and a nested "message" object that holds the app version.
 * addDeviceState then writes the device state and app capabilities into that nested object. Both
 * add methods change the object passed in and return that same object.
 */
package com.vallavio.securemail.Network;

import com.vallavio.securemail.Util.CommonUtil;
import com.vallavio.securemail.Util.Root;

import org.json.JSONException;
import org.json.JSONObject;

public class SMHttpBody {
    public static JSONObject generateRequestJSON(String messageType) throws JSONException{
        JSONObject resultObject = new JSONObject();
        resultObject.put("ver", 10500004);
        if (CommonUtil.isNotEmpty(messageType))
            resultObject.put("message-type", messageType);
        JSONObject messageObject = new JSONObject();
        messageObject.put("app-version", "1.5.0.4");
        resultObject.put("message", messageObject);
        return resultObject;
    }

    public static JSONObject addDeviceState(JSONObject requestJson)  throws JSONException{
        // getJSONObject throws JSONException if "message" is absent, so the request must come from
        // generateRequestJSON first.
        JSONObject message = requestJson.getJSONObject("message");
        JSONObject deviceState;

        deviceState = new JSONObject();
        deviceState.put("is-rooted", Root.isDeviceRooted());
        deviceState.put("secure-keystore", true);
        message.put("device-state", deviceState);

        JSONObject secureView = new JSONObject();
        secureView.put("secure-view", true);
        message.put("app-capabilities", secureView);

        return requestJson;
    }

    /**
     * Takes the inner message object, not the whole request, and put replaces any existing
     * "app-capabilities".
     */
    public static JSONObject addAppCapabilities(JSONObject messageJson) throws JSONException{
        JSONObject appCabJson = new JSONObject();
        appCabJson.put("secure-view", true);
        messageJson.put("app-capabilities",appCabJson);
        return messageJson;
    }
}
