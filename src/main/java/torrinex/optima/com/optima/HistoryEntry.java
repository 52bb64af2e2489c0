package torrinex.optima.com.optima;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One line of the account's history: which barrier, the state it reached and when.
 */
public class HistoryEntry {

    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("state")
    private String state;
    @Expose
    @SerializedName("date")
    private String date;

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public String getDate() {
        return date;
    }
}
