package torrinex.optima.com.optima;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The account's barrier list as the login reply carries it and as it is saved under "Info". Each
 * barrier takes two entries: the even one holds its status topic, the odd one its command topic.
 */
public class BarrierList {

    @Expose
    @SerializedName("barriers")
    private List<Barrier> barriers;

    public List<Barrier> getBarriers() {
        return barriers;
    }

    public void setBarriers(List<Barrier> barriers) {
        this.barriers = barriers;
    }
}
