/*
 * Parses the VAST files kept under stubs/vast, one inline ad and one wrapper, and checks what ends
 * up in the AdResponse: media files, tracking events, impression, error and click URLs, duration
 * and the wrapper's next URL.
 */
package pelvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stand-in's VAST files parsed into an AdResponse. */
@RunWith(RobolectricTestRunner.class)
public class VastParserTest {

    private static AdResponse parse(String name) throws Exception {
        String xml = new String(Files.readAllBytes(new File("stubs/vast", name).toPath()), StandardCharsets.UTF_8);
        return new VastParser(xml.replace("${BASE}", "http://ads")).parse(new AdResponse());
    }

    @Test
    public void parsesInlineAd() throws Exception {
        AdResponse response = parse("demo-inline.xml");

        assertEquals(2, response.getMediaFiles().size());
        AdResponse.MediaFile streaming = response.getMediaFiles().get(0);
        assertEquals(Arrays.asList("streaming", "640", "360", "http://ads/media/demo.m3u8"),
                Arrays.asList(streaming.getDelivery(), streaming.getWidth(), streaming.getHeight(), streaming.getUrl()));
        // getMediaFile does not just take the first entry: index 0 is the streaming m3u8, yet the
        // mp4 is the one returned.
        assertEquals("http://ads/media/demo.mp4", response.getMediaFile().getUrl());

        assertEquals(10, response.getTrackings().size());
        AdResponse.Tracking progress = response.getTrackings().get(9);
        assertEquals(Arrays.asList("progress", "00:00:08", "http://ads/track/progress-8s"),
                Arrays.asList(progress.getEvent(), progress.getOffset(), progress.getUrl()));
        // The first tracking carries no offset, and that comes back as null.
        assertNull(response.getTrackings().get(0).getOffset());

        assertEquals(Collections.singletonList("http://ads/track/impression"), response.getImpressions());
        assertEquals(Collections.singletonList("http://ads/track/error"), response.getErrors());
        assertEquals(20000, response.getDuration());
        assertEquals("http://ads/landing", response.getClickThrough());
        assertEquals(Collections.singletonList("http://ads/track/click"), response.getClickTrackings());
        // An inline ad leaves the wrapper URL null; the wrapper test below is the case that sets
        // it.
        assertNull(response.getWrapperUrl());
    }

    @Test
    public void parsesWrapperTagUri() throws Exception {
        AdResponse response = parse("demo-wrapper.xml");

        assertEquals("http://ads/vast/demo-inline", response.getWrapperUrl());
        assertEquals(Collections.singletonList("http://ads/track/wrapper-impression"), response.getImpressions());
        // A wrapper yields its own impressions and the next URL to fetch, but no media file.
        assertNull(response.getMediaFile());
    }
}
