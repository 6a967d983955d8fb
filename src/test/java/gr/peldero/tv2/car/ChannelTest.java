/*
 * Pins how Channel.from reads one catalog entry: which entries it rejects, and how it derives the
 * name, playability and logo address.
 */
package gr.peldero.tv2.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class ChannelTest {
    /**
     * org.json accepts the single-quoted JSON used throughout.
     */
    private static Channel from(String json) throws Exception {
        return Channel.from(new JSONObject(json));
    }

    @Test
    public void fromSkipsEntriesWithoutIdAndFallsBackToIdForName() throws Exception {
        // A missing or empty id gives null; a missing or empty name falls back to the id.
        assertNull(from("{'name': 'A'}"));
        assertNull(from("{'id': '', 'name': 'A'}"));
        assertEquals("a", from("{'id': 'a'}").name);
        assertEquals("a", from("{'id': 'a', 'name': ''}").name);
        assertEquals("A", from("{'id': 'a', 'name': 'A'}").name);
    }

    @Test
    public void fromInfersHlsFromUrlsUnlessKindSaysOtherwise() throws Exception {
        // Without kind, a non-empty urls array makes a channel playable; kind hls is playable with
        // no urls, and kind none wins over urls.
        assertTrue(from("{'id': 'a', 'urls': ['u']}").playable);
        assertFalse(from("{'id': 'a', 'urls': []}").playable);
        assertFalse(from("{'id': 'a'}").playable);
        assertTrue(from("{'id': 'a', 'kind': 'hls'}").playable);
        assertFalse(from("{'id': 'a', 'kind': 'none', 'urls': ['u']}").playable);
    }

    @Test
    public void logoUrlKeepsAbsoluteAndPutsRelativeUnderBase() throws Exception {
        assertEquals("https://cdn.example/a.png", from("{'id': 'a', 'logo': 'https://cdn.example/a.png'}").logoUrl());
        assertEquals("https://tv2.example/tv2/a.png", from("{'id': 'a', 'logo': 'a.png'}").logoUrl());
        assertNull(from("{'id': 'a'}").logoUrl());
    }
}
