/*
 * The three outcomes of a phone-number check: rejected by the server, accepted, or no reply at
 * all.
 */
package torrinex.optima.com.optima;

public interface CheckPhoneCallback {
    void onPhoneNumberRejected();
    void onPhoneNumberAccepted(boolean isExist);
    void onConnectionFailed();
}
