package com.brivevio.tvlink.connection.protocol;

import com.brivevio.tvlink.base.ExtendedApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *    Builds JSON control commands and hands them to the application.
 *
 */
public class ControlSender {

    /**
     * Every command is handed to this application as a JSON string.
     */
    private final ExtendedApp app;
    private final String controlId;

    /**
     * Default constructor for fresh instances
     *
     * @param id - the instance id of this controller.  Commands will be relayed using this identifier
     * @param instanceApp - the application the commands are handed to
     */
    public ControlSender(final String id, final ExtendedApp instanceApp) {

        // assign values
        this.app = instanceApp;
        // Used as the "control" value whenever no other target is given.
        this.controlId = id;
    }

    /**
     * Sends a command without parameters.
     *
     * @param action - the command
     */
    public void sendCommand(final String action) {

        // nullcheck
        if (action == null) return;

        // attempt to create the object here
        final JSONObject obj = new JSONObject();
        // JSONObject.put throws only for a null key or a non-finite number, which these string
        // values cannot produce.
        try {

            // append values
            obj.put("control", this.controlId);
            // With org.json a null value removes the key, so a null action is rejected above. A
            // null controlId simply leaves "control" out, e.g. {"command":"play"}.
            obj.put("command", action);
        } catch (JSONException jex) {
            ;
        }

        // hand the message to the application
        app.sendCommand(obj.toString());
    }

    /**
     * Send command with a given parameter.
     *
     * @param action - the main command
     * @param param - the param for our message
     */
    public void sendCommandWithParam(final String action, final String param) {

        // send
        sendCommandTo(action, param, "");
    }

    // an empty target falls back to this controller's id
    private void sendCommandTo(final String action, final String param, final String target) {

        // configure the message identifier
        String refId = (target.equals("")) ? this.controlId : target;

        // attempt to create the object here
        final JSONObject obj = new JSONObject();
        try {

            // append values
            obj.put("control", refId);
            obj.put("command", action);
            // A null param leaves the "param" key out instead of sending a null.
            obj.put("param", param);
        } catch (JSONException jex) {
            ;
        }

        // hand the message to the application
        app.sendCommand(obj.toString());
    }

    // basic json handler, a null or empty target falls back to this controller's id
    private void sendJson(final String action, final JSONObject jsonObject, final String target) {

        // configure the message identifier
        String refId = (target == null) ? this.controlId : ((target.equals("")) ? this.controlId : target);

        // attempt to create the object here
        final JSONObject obj = new JSONObject();
        try {

            // append values
            obj.put("control", refId);
            obj.put("command", action);
            // Sent under "params" as a nested object, unlike the string "param" of sendCommandTo.
            obj.put("params", jsonObject);
        } catch (JSONException jex) {
            ;
        }

        // hand the message to the application
        app.sendCommand(obj.toString());
    }

    /**
     * Send command with a json parameter object.
     *
     * @param action - the main command
     * @param jsonObject - the value to relay
     */
    public void sendCommandWithParams(final String action, final JSONObject jsonObject) {

        // send
        sendJson(action, jsonObject, "");
    }

    /**
     * Send command with a json parameter object to a given control.
     *
     * @param action - the main command
     * @param jsonObject - the value to relay
     * @param target - the reference target to use versus the local identifier
     */
    public void sendCommandWithParams(final String action, final JSONObject jsonObject, final String target) {

        // send
        sendJson(action, jsonObject, target);
    }

}
