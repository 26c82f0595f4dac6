/*
 * Runs the whole launch chain through AppLauncher.launch, splash delay included, and checks that
 * it ends on MainActivity with its version line reading Version 1.0.
 */
package com.valratix.voicebox;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.valratix.voicebox.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherReachesMainScreenWithVersion() throws Exception {
        Activity activity = AppLauncher.launch();

        assertEquals(MainActivity.class, activity.getClass());
        TextView version = activity.findViewById(R.id.main_version_tv);
        assertEquals("Version 1.0", version.getText().toString());
    }
}
