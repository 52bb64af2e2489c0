package torrinex.optima.com.optima;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Barrier {

    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("gsm_number")
    private String gsmNumber;
    @Expose
    @SerializedName("site")
    private String site;
    @Expose
    @SerializedName("topic")
    private String topic;
    @Expose
    @SerializedName("state")
    private String state;
    @Expose
    @SerializedName("deviceid")
    private String deviceId;
    @Expose
    @SerializedName("bluetooth_address")
    private String bluetoothAddress;

    public String getName() {
        return name;
    }

    /**
     * state is the only field with a setter, so the app can change it locally without a new server
     * reply.
     */
    public void setState(String state) {
        this.state = state;
    }

    public String getGsmNumber() {
        return gsmNumber;
    }

    public String getSite() {
        return site;
    }

    public String getTopic() {return topic;}

    /**
     * BarrierAdapter maps known values such as "open" and "closing" to images. Any other value
     * shows as disconnected, and a barrier whose reply carried no state is disconnected.
     */
    public String getState() {
        return state == null ? "disconnected" : state;
    }

    public String getDeviceId() {
        return deviceId;
    }
    
    public String getBluetoothAddress() {
        return bluetoothAddress;
    }
}
