/*
 * Checks property-file loading against properties/messages.properties: lookup of a single key,
 * grouping by prefix with the prefix stripped, caching of a loaded resource by its name, the raw
 * entry list, and rejection of a missing file or an empty name array.
 */
package com.calmeto.g3.utils.common.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.calmeto.g3.utils.common.CommonUtils;
import com.calmeto.g3.utils.common.exception.YeepayRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Ordered property files, read by key and by prefix.
 */
public class PropertyFileResourceTest {

    @Test
    public void readsTextByKeyAndByPrefixInFileOrder() {
        // The name is a classpath resource path, and the assertSame at the end relies on this
        // first call having stored the loaded resource.
        PropertyFileResource resource = PropertyFileResourceUtils.getPropertyFileResource("properties/messages.properties");
        assertEquals("标题", resource.getText("title"));
        // the last of a repeated key wins
        assertEquals("admin", resource.getText("db.user"));
        // Keys come back with the prefix removed, so db.url is read as url.
        Map<String, String> db = resource.getTextMap("db.");
        // Copying both sides into ArrayList makes the check compare order as well as membership.
        assertEquals(new ArrayList<>(List.of("url", "user")), new ArrayList<>(db.keySet()));
        assertEquals("jdbc:h2:mem:x", db.get("url"));
        // loaded once: a later call with the same name gets the cached resource
        assertSame(resource, PropertyFileResourceUtils.getPropertyFileResource("properties/messages.properties"));
    }

    @Test
    public void loadListKeepsEveryEntryInFileOrder() {
        // Unlike the keyed lookup, the list keeps every line, repeated keys included, which is why
        // five entries are expected.
        List<Map.Entry<String, String>> entries = CommonUtils.loadList("properties/messages.properties");
        assertEquals(5, entries.size());
        assertEquals("db.user", entries.get(4).getKey());
        assertEquals("sa", entries.get(2).getValue());
    }

    @Test
    public void missingFileIsRejected() {
        // A resource that does not exist fails with the project's runtime exception instead of
        // returning a resource.
        try {
            PropertyFileResourceUtils.getPropertyFileResource("properties/absent.properties");
            fail();
        } catch (YeepayRuntimeException expected) {
        }
        try {
            // An empty array of names is refused as an illegal argument.
            PropertyFileResourceUtils.getPropertyFileResource(new String[0]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
