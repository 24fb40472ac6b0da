/*
 * Checks app start-up and the main screen under Robolectric. The running application must be
 * MyApp, and the IM globals must hold the expected version and client type with a database
 * instance present. A freshly set-up MainActivity must point its web view at the bundled launch
 * page, with both plugins registered.
 */
package com.lorvinor.srys.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;



import com.lorvinor.plugin.im.ClientType;
import com.lorvinor.plugin.im.ImBasic;
import com.lorvinor.plugin.im.ImDb;
import com.lorvinor.plugin.im.ImPlugin;
import com.lorvinor.plugin.xnative.XNativePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartReadsEnvAndInitialisesIm() {
        // Robolectric creates the manifest's application before the test body runs, so these
        // checks read state its start-up left behind.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        assertEquals("1.0.0", ImBasic.G_VERSION);
        assertEquals(ClientType.DOCTOR_AND_ASSISTANT_CLIENT, ImBasic.G_CLIENT_TYPE);
        assertNotNull(ImDb.getInstance());
    }

    @Test
    public void mainActivityLoadsLaunchPageAndCreatesBothPlugins() {
        WebLayer web = new WebLayer();
        assertEquals("file:///android_asset/www/index.html", web.webView.getUrl());
        assertTrue(web.webView.getPluginManager().getPlugin("ImPlugin") instanceof ImPlugin);
        assertTrue(web.webView.getPluginManager().getPlugin("XNativePlugin") instanceof XNativePlugin);
    }
}
