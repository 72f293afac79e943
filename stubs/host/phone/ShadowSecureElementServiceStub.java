/*
 * Ignores the binder and builds a new service on every call, unlike AIDL's asInterface.
 */
package phone;

import android.os.IBinder;
import android.se.omapi.ISecureElementService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in binding for the phone's secure element service: Robolectric's own shadow of
 * ISecureElementService.Stub answers a mock, so this one, named in robolectric.properties, hands
 * the platform SEService the stand-in service instead.
 */
@Implements(value = ISecureElementService.Stub.class, isInAndroidSdk = false)
public class ShadowSecureElementServiceStub {
    @Implementation
    protected static ISecureElementService asInterface(IBinder binder) {
        return new SecureElementService();
    }
}
