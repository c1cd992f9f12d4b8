/*
 * Checks that Utils.buildUrls keeps a URL unchanged, query string included, as the only item of
 * the list. Here the URL is on a .net host and the one host group holds a .com host.
 */
package com.zalrerex.media.player.stats;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void aUrlWhoseHostIsNoDotComIsKeptAsItIs() {
        assertEquals(Arrays.asList("https://cdn.example.net/a/b.png?x=1"),
                Utils.buildUrls("https://cdn.example.net/a/b.png?x=1",
                        Collections.singletonList(Arrays.asList("cdn.example.com")), false));
    }
}
