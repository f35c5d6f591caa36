/*
 * Logs the app in to the payments API with its consumer key and secret. On success it stores the
 * returned token and its expiry time in preferences, then tells the listener.
 */
package sr.pago.sdk.services;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.interfaces.AuthListener;
import sr.pago.sdk.models.responses.LoginRS;
import sr.pago.sdk.object.Global;

public final class AuthService {

    /**
     * Logs the app in with the credentials given to SrPago.setCredentials and stores the token and its expiry.
     */
    public static void loginApp(final Context context, final AuthListener authListener) {
        Map<String, String> credentials = new HashMap<>();
        credentials.put("key", Definitions.getConsumerKey());
        credentials.put("secret", Definitions.getConsumerSecret());
        // A refused login becomes INVALID_CREDENTIALS, while no-internet, server and timeout
        // failures keep the errors ApiClient assigns them.
        ApiClient.call(ApiClient.services().loginApp(credentials), SrPagoDefinitions.Error.INVALID_CREDENTIALS, new ApiClient.Listener<LoginRS>() {
            @Override
            public void onSuccess(LoginRS login) {
                SimpleDateFormat format = new SimpleDateFormat(Definitions.TIMESTAMP(), Locale.US);
                format.setTimeZone(TimeZone.getTimeZone(Definitions.GMT()));
                // The token goes under the utils Definitions key that ApiClient.authorization
                // reads, which is why the name is qualified beside the imported definitions class.
                Global.setStringKey(context, sr.pago.sdk.utils.Definitions.USER_TOKEN, login.getToken());
                // getExpires is taken as seconds since the epoch, so 90 becomes 90000 ms; the
                // 1000L keeps the product in long. The expiry is stored formatted with the
                // TIMESTAMP pattern in the GMT zone.
                Global.setStringKey(context, Definitions.KEY_EXPIRATION_TOKEN(), format.format(new Date(login.getExpires() * 1000L)));
                authListener.onAuthSuccess();
            }

            @Override
            public void onError(SrPagoDefinitions.Error error, String message) {
                // Only the error reaches AuthListener; the message is dropped.
                authListener.onError(error);
            }
        });
    }
}
