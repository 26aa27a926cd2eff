package com.beltavio.android;

import static org.junit.Assert.assertEquals;

import com.beltavio.android.backend.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resource apk that aapt packs is the one Robolectric loads, with R's numbers. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {

    @Test
    public void appNameResolvesThroughGeneratedR() {
        assertEquals("BELTAVIO", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
