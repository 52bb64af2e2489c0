package torrinex.optima.com.optima;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A status message from the broker, such as {"deviceid": "gate1", "state": "open"}.
 */
public class DeviceState {

    @Expose
    @SerializedName("deviceid")
    private String deviceId;
    @Expose
    @SerializedName("state")
    private String state;

    public String getDeviceId() {
        return deviceId;
    }

    public String getState() {
        return state;
    }
}
