/*
 * Checks that SessionStore gives back a run id stored under a path-like session id, writes exactly
 * one file inside its directory, and turns a corrupt record and an unusable directory into log
 * lines rather than exceptions.
 */
package com.mivelor.acp;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SessionStoreTest {
    @TempDir
    Path dir;

    @Test
    void sessionIdsNeverNameAPathAndFailuresAreLoggedNotThrown() throws Exception {
        List<String> log = new ArrayList<>();
        Path sessions = dir.resolve("sessions");
        SessionStore store = new SessionStore(sessions, new ObjectMapper(), log::add);
        // Used as a path, this id would climb out of the directory, yet only one file appears in
        // sessions because the file is named by the id's SHA-256.
        store.persist("../../escape", "run-9");
        assertEquals("run-9", store.load("../../escape"));
        List<Path> files;
        try (var list = Files.list(sessions)) {
            files = list.toList();
        }
        assertEquals(1, files.size());
        // No file exists for this id, so load returns null without logging.
        assertNull(store.load("unknown"));

        Files.writeString(files.get(0), "{broken");
        assertNull(store.load("../../escape"));
        // The store's directory is now an existing regular file, so creating it fails and persist
        // logs the second entry.
        Files.writeString(dir.resolve("file"), "");
        new SessionStore(dir.resolve("file"), new ObjectMapper(), log::add).persist("s", "run-1");
        assertEquals(2, log.size(), log.toString());
        assertTrue(log.get(1).startsWith("session store: persist s: "), log.get(1));
    }
}
