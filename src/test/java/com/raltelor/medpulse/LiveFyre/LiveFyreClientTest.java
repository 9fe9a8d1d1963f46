/*
 * Checks that LiveFyreClient builds its bootstrap and page URIs from the configured service
 * environment: with "qa01" set, both requests use the same environment-specific bootstrap host. A
 * page URI is that host, a bs3 path, the pathBase parameter and the page index with a .json
 * suffix.
 */
package com.raltelor.medpulse.LiveFyre;

import android.net.Uri;

import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.Enumerations;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LiveFyreClientTest {

    @After
    public void live() {
        // Constants.Config is static, so resetting it after each test keeps "qa01" out of later
        // tests.
        Constants.Config.setmServiceEnvironment("");
    }

    /** Older pages come from the same environment's comments network as the discussion itself. */
    @Test
    public void loadsOlderPagesFromTheEnvironmentsNetwork() {
        Constants.Config.setmServiceEnvironment("qa01");
        HashMap<String, String> params = new HashMap<>();
        params.put("hash", "OTAwMTAx");
        params.put("pathBase", "medpulse.fyre.localhost/303827/OTAwMTAx");
        params.put("pageIndex", "0");
        LiveFyreClient client = new LiveFyreClient();

        String init = client.buildUri(Enumerations.FyreRequestType.bootstrap, params);
        String page = client.buildUri(Enumerations.FyreRequestType.page, params);

        // Only the bootstrap URI's host is compared, which leaves its path free; the page URI is
        // compared in full.
        assertEquals("bootstrap.medpulse-qa01.fyre.localhost", Uri.parse(init).getHost());
        assertEquals("http://bootstrap.medpulse-qa01.fyre.localhost/bs3/medpulse.fyre.localhost/303827/OTAwMTAx/0.json", page);
    }
}
