/*
 * Checks Config: typed values, a Rectangle among them, written to a file and read back, and the
 * fallbacks when a file is not a config or a value is missing or of another type.
 */
package com.jalrelin.util;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class ConfigTest {

    @Test
    public void typedValuesSurviveAWriteAndARead() throws Exception {
        File file = File.createTempFile("config", ".cfg");
        Config config = new Config();
        config.set("port", 6667);
        config.set("ratio", 1.5);
        config.set("on", true);
        config.set("nickname", "AXuser");
        config.set("frameBounds", new Rectangle(1, 2, 3, 4));
        // write reports success as a boolean; a path it cannot write gives false, as the second
        // test shows.
        assertTrue(config.write(file.getPath()));

        Config read = Config.read(file.getPath());
        assertEquals(6667, read.getInt("port"));
        assertEquals(1.5, read.getDouble("ratio"), 0);
        assertTrue(read.getBoolean("on"));
        assertEquals("AXuser", read.getString("nickname"));
        assertEquals(new Rectangle(1, 2, 3, 4), read.get("frameBounds"));
    }

    @Test
    public void missingOrUnreadableValuesFallBack() throws Exception {
        File file = File.createTempFile("broken", ".cfg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a config".getBytes());
        }
        // A file that is not a config still yields an empty Config: a missing key gives null from
        // get and the text "null" from getString.
        Config config = Config.read(file.getPath());
        assertNull(config.get("port"));
        assertEquals("null", config.getString("server"));

        config.set("port", "66x");
        config.set("limit", 5L);
        // getInt gives 0 for text that is not a number and for a missing key, and accepts a Long;
        // getBoolean gives false for a value that is not a boolean.
        assertEquals(0, config.getInt("port"));
        assertEquals(0, config.getInt("absent"));
        assertEquals(5, config.getInt("limit"));
        assertFalse(config.getBoolean("port"));
        assertFalse(config.write(new File(file, "sub.cfg").getPath()));
    }
}
