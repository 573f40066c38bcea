package com.mellabex.library;

import static org.junit.Assert.assertNotNull;

import com.mellabex.library.customer.StartupRegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void launchReachesTheFirstScreen() {
        Host host = new Host();
        host.launch(SplashScreenActivity.class, null);
        StartupRegisterActivity first = host.waitFor(StartupRegisterActivity.class, 60000);
        assertNotNull(first);
    }
}
