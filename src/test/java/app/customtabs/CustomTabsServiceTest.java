package app.customtabs;

import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calls reach a browser's custom tabs service under that service's own transaction numbers. */
@RunWith(RobolectricTestRunner.class)
public class CustomTabsServiceTest {

    @Test
    public void updateVisualsReachesTheBrowsersUpdateVisuals() throws Exception {
        // the browser's side: updateVisuals is the fifth call of its interface
        Binder browser = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeNoException();
                reply.writeInt(code == IBinder.FIRST_CALL_TRANSACTION + 5 ? 1 : 0);
                return true;
            }
        };

        assertTrue(CustomTabsService.Stub.asInterface(browser).updateVisuals(null, new Bundle()));
    }
}
