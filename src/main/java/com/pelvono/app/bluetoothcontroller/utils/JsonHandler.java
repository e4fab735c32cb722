/*
 * Serializes a JoystickControls snapshot into a one-line JSON text in one of four layouts. Two use
 * type "CONTROLS" with separate drive and steer values, and two use type "CTRL" with a single
 * combined direction; each pair has a variant with and without the two actuator values. Each
 * builder works on its own and holds no state, and every result ends with a newline.
 */
package com.pelvono.app.bluetoothcontroller.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.pelvono.app.bluetoothcontroller.model.JoystickControls;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHandler {
    private Gson gson;
    public static final String TAG = "JsonHandler";

    public JsonHandler(){
        gson = new Gson();
    }

    /**
     * Produces {"type":"CONTROLS","drive":…,"steer":…,"a1":…,"a2":…} followed by "\n", with a1 and
     * a2 taken from the two actuator getters.
     */
    public String createJoystickControlsJson(JoystickControls joystickControls){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "CONTROLS");
            jsonObject.put("drive", joystickControls.getDriveValue());
            jsonObject.put("steer", joystickControls.getSteerValue());
            jsonObject.put("a1", joystickControls.getActuator1());
            jsonObject.put("a2", joystickControls.getActuator2());
        } catch (JSONException e) {
            // A failing put is only logged, so the caller still gets the object holding the keys
            // put before the failure and never sees an exception.
            Log.e(TAG, e.getMessage());
        }

        return jsonObject.toString() + "\n";
    }

    /**
     * Same "CONTROLS" layout as createJoystickControlsJson but without a1 and a2.
     */
    public String createJoystickControlsDirectionOnlyJson(JoystickControls joystickControls){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "CONTROLS");
            jsonObject.put("drive", joystickControls.getDriveValue());
            jsonObject.put("steer", joystickControls.getSteerValue());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        return jsonObject.toString() + "\n";
    }

    /**
     * Older layout: type "CTRL", one "dir" value in place of drive and steer, and the actuators
     * under s1 and s2 rather than a1 and a2.
     */
    public String createOldJoystickControlsJson(JoystickControls joystickControls){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "CTRL");
            jsonObject.put("dir", joystickControls.getDirection());
            jsonObject.put("s1", joystickControls.getActuator1());
            jsonObject.put("s2", joystickControls.getActuator2());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        return jsonObject.toString() + "\n";
    }

    /**
     * Older "CTRL" layout carrying only the direction.
     */
    public String createOldJoystickControlsDirectionOnlyJson(JoystickControls joystickControls){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "CTRL");
            jsonObject.put("dir", joystickControls.getDirection());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        return jsonObject.toString() + "\n";
    }
}
