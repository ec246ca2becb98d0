package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Tests on an 854x480 landscape device, new for each test and cleared after it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
abstract class OnDevice {
    Device device;

    @Before
    public void setUpDevice() throws Exception {
        this.device = new Device();
    }

    @After
    public void closeDevice() throws Exception {
        this.device.close();
    }
}
