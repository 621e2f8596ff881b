package jp.galvevex.ar;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.galvevex.ar.activity.SplashActivity;
import jp.galvevex.ar.common.GalveVexApplication;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void boots() {
        GalveVexApplication app = (GalveVexApplication) RuntimeEnvironment.getApplication();
        assertEquals("127.0.0.1:18443", app.getDomain());
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(a);
    }
}
