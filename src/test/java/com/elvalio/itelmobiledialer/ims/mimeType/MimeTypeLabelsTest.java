/*
 * Checks how MimeTypeLabels classifies stored message content: content markers and file extensions
 * give a MimeType, a URL inside plain words gives Link, and stored type names read back, with null
 * or unknown names falling back to Text.
 */
package com.elvalio.itelmobiledialer.ims.mimeType;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MimeTypeLabelsTest {

    @Test
    public void contentMarkersAndFileExtensionsGiveTheStoredType() {
        // The upper-case extension still gives Image, and the caption and remoteCallID parts after
        // the path are expected not to change the type.
        assertEquals(MimeType.Image, MimeTypeLabels.getMimeType("sendFILE:{{{/sdcard/a.JPG:::::caption{{hi}},remoteCallID{{}}}}}"));
        // The sender-side marker is expected to classify by extension like sendFILE.
        assertEquals(MimeType.Video, MimeTypeLabels.getMimeType("senderSendFILESender:{{{/sdcard/v.mp4}}}"));
        assertEquals(MimeType.GIF, MimeTypeLabels.getMimeType("sendFILE:{{{/sdcard/g.gif}}}"));
        assertEquals(MimeType.Document, MimeTypeLabels.getMimeType("sendFILE:{{{/sdcard/report.pdf}}}"));
        assertEquals(MimeType.StaticSticker, MimeTypeLabels.getMimeType("static_sticker:{{b16}}"));
        assertEquals(MimeType.Location, MimeTypeLabels.getMimeType("location:{{23.7,90.4}}"));
        assertEquals(MimeType.LocationRequest, MimeTypeLabels.getMimeType("askLocationAccepted:{{{a||1}}}"));
        assertEquals(MimeType.Link, MimeTypeLabels.getMimeType("see https://example.com/x"));
        assertEquals(MimeType.Text, MimeTypeLabels.getMimeType("hello there"));
    }

    @Test
    public void storedNamesReadBackAndUnknownOnesAreText() {
        assertEquals(MimeType.Deleted, MimeTypeLabels.fromString(MimeType.Deleted.toString()));
        // Null is expected to give Text rather than throw.
        assertEquals(MimeType.Text, MimeTypeLabels.fromString(null));
        assertEquals(MimeType.Text, MimeTypeLabels.fromString("Bogus"));
    }
}
