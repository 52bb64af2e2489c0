package torrinex.optima.com.optima;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * The paths start with "/", so Retrofit resolves them from the host root of the base URL. Each
 * call sends its arguments as the named parameters.
 */
public interface MobileDeviceApi {

    @c.b.e
    @c.b.o(a = "/bcs/mobiledevice/get/")
    Call<ResponseBody> getMobileDevice(@c.b.c_2(a = "gsm_number") String gsmNumber, @c.b.c_2(a = "language") String language);

    @c.b.e
    @c.b.o(a = "/bcs/mobiledevice/validate/")
    Call<ResponseBody> validateAuthenticationCode(@c.b.c_2(a = "gsm_number") String phoneNumber, @c.b.c_2(a = "authentication_code") String authenticationCode);

    @c.b.e
    @c.b.o(a = "/bcs/mobiledevice/login/")
    Call<BarrierList> login(@c.b.c_2(a = "gsm_number") String gsmNumber, @c.b.c_2(a = "password") String password, @c.b.c_2(a = "language") String language);

    @c.b.e
    @c.b.o(a = "/bcs/mobiledevice/firebasetoken/")
    Call<ResponseBody> updateFirebaseToken(@c.b.c_2(a = "gsm_number") String gsmNumber, @c.b.c_2(a = "password") String password, @c.b.c_2(a = "fcmtoken") String fcmToken);

    @c.b.e
    @c.b.o(a = "/bcs/mobiledevice/history/")
    Call<List<HistoryEntry>> getHistory(@c.b.c_2(a = "gsm_number") String gsmNumber, @c.b.c_2(a = "password") String password);

}
