package model;

import org.json.JSONObject;

/**
 * The new device's answer to the token list, one JSON object: "status" 0 when it stored the
 * tokens, 2 when the change request has expired, anything else when it refused them; and
 * "deviceCount", when it tells it, the number of devices that hold the tokens now.
 */
public class DeviceInfo {
    private final int status;
    private final int deviceCount;

    public DeviceInfo(JSONObject json) {
        status = json.optInt("status", -1);
        deviceCount = json.optInt("deviceCount");
    }

    public int getStatus() {
        return status;
    }

    public int getDeviceCount() {
        return deviceCount;
    }
}
