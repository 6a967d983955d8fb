/*
 * Checks the car app service's host validator in both build kinds, setting or clearing
 * FLAG_DEBUGGABLE on the test application before creating the service. A debuggable app lets an
 * unknown host in; otherwise only allowlisted hosts pass, the Android Auto package among them.
 */
package gr.peldero.tv2.car;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import androidx.car.app.HostInfo;
import androidx.car.app.validation.HostValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Tv2CarAppServiceTest {
    /**
     * A package and uid that no allowlist is expected to hold.
     */
    private static final HostInfo UNKNOWN_HOST = new HostInfo("com.example.unknown.host", 12345);

    @Test
    public void debugBuildLetsAnyHostIn() {
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(Robolectric.setupService(Tv2CarAppService.class).createHostValidator().isValidHost(UNKNOWN_HOST));
    }

    @Test
    public void releaseBuildLetsInOnlyAllowlistedHosts() {
        RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        HostValidator validator = Robolectric.setupService(Tv2CarAppService.class).createHostValidator();
        assertTrue(validator.getAllowedHosts().containsKey("com.google.android.projection.gearhead"));
        assertFalse(validator.isValidHost(UNKNOWN_HOST));
    }
}
