/*
 * Lets a bound client resolve location settings the service cannot satisfy on its own.
 */
package sr.pago.sdk;

import com.google.android.gms.common.api.ResolvableApiException;

public interface LocationServiceCallbacks {
    void requestSettings(ResolvableApiException apiException);
}
