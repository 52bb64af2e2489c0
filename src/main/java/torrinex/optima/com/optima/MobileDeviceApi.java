/*
 * Declares the server's mobile-device endpoints for Retrofit. Each method is a form-encoded POST
 * whose @Field names become the form keys, and each returns a Call that the caller must execute or
 * enqueue. Calls that return ResponseBody leave parsing to the caller. login and getHistory rely
 * on the Retrofit instance's converter to turn the JSON into a BarrierList or a HistoryEntry list.
 */
package torrinex.optima.com.optima;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface MobileDeviceApi {

    /**
     * Each path starts with a slash, so Retrofit resolves it from the host root and drops any path
     * in the base URL.
     */
    @FormUrlEncoded
    @POST("/bcs/mobiledevice/get/")
    Call<ResponseBody> getMobileDevice(@Field("gsm_number") String gsmNumber, @Field("language") String language);

    @FormUrlEncoded
    @POST("/bcs/mobiledevice/validate/")
    Call<ResponseBody> validateAuthenticationCode(@Field("gsm_number") String phoneNumber, @Field("authentication_code") String authenticationCode);

    @FormUrlEncoded
    @POST("/bcs/mobiledevice/login/")
    Call<BarrierList> login(@Field("gsm_number") String gsmNumber, @Field("password") String password, @Field("language") String language);

    @FormUrlEncoded
    @POST("/bcs/mobiledevice/firebasetoken/")
    Call<ResponseBody> updateFirebaseToken(@Field("gsm_number") String gsmNumber, @Field("password") String password, @Field("fcmtoken") String fcmToken);

    @FormUrlEncoded
    @POST("/bcs/mobiledevice/history/")
    Call<List<HistoryEntry>> getHistory(@Field("gsm_number") String gsmNumber, @Field("password") String password);

}
