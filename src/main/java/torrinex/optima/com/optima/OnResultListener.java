package torrinex.optima.com.optima;

/**
 * Told which row of the barrier list was pressed.
 */
public interface OnResultListener {
    void onResult(int position);
}
