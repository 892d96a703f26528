/*
 * Exercises Store against a fresh in-memory database per test: message pages, edits, deletes and
 * search; reactions, poll votes and read marks; mutes and file records; and LocalBlobStore keeping
 * keys inside its folder. Each test builds its messages through the text helper, whose plain text
 * argument is what search matches.
 */
package com.evletor.ingamemessenger.core.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreTest {
    private static final UUID A = new UUID(0, 1), B = new UUID(0, 2);
    /**
     * Static, since JUnit makes a new instance per test; each test gets its own database name.
     */
    private static int n;
    private Store store;

    @BeforeEach
    void open() throws Exception {
        store = new Store(Database.memory("store" + n++));
        // init runs before any other call on the store.
        store.init();
    }

    @AfterEach
    void close() {
        store.close();
    }

    private Store.Message text(long id, long channel, UUID who, String text) throws Exception {
        // Server lines (null author) get no name; the time is 100 + id, so time order follows id
        // order.
        Store.Message m = new Store.Message(id, channel, who, who == null ? null : "p" + who.getLeastSignificantBits(),
                "text", "{\"t\":\"" + text + "\"}", 0, 100 + id, 0, false);
        store.addMessage(m, text);
        return m;
    }

    private List<Long> ids(List<Store.Message> l) {
        return l.stream().map(Store.Message::id).toList();
    }

    @Test
    void messagesPagesEditDeleteAndSearch() throws Exception {
        for (long id = 1; id <= 60; id++) text(id, 1, A, "line " + id);
        text(61, 2, B, "50%_off today");
        text(62, 2, B, "50xyoff today");
        assertEquals(text(63, 3, null, "server line"), store.message(63));

        // A before-id of 0 asks for the newest page: of 60 messages it holds PAGE in ascending
        // order from 11 to 60, so PAGE is 50, and more says older ones remain.
        Store.Page newest = store.page(1, 0);
        assertTrue(newest.more());
        assertEquals(Store.PAGE, newest.messages().size());
        assertEquals(11, newest.messages().get(0).id());
        assertEquals(60, newest.messages().get(Store.PAGE - 1).id());
        // Asking for messages before id 11 gives the remaining ten with nothing older.
        Store.Page older = store.page(1, 11);
        assertFalse(older.more());
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L), ids(older.messages()));

        store.editMessage(5, "{\"t\":\"changed\"}", "Changed", 999);
        assertEquals("{\"t\":\"changed\"}", store.message(5).body());
        assertEquals(999, store.message(5).edited());
        assertEquals(List.of(5L), ids(store.search(List.of(1L, 2L), "CHANGED", 10)));
        assertTrue(store.search(List.of(1L), "line 5", 10).stream().noneMatch(m -> m.id() == 5));

        // "%" and "_" are matched as themselves; a search keeps to its channels.
        assertEquals(List.of(61L), ids(store.search(List.of(2L), "50%_off", 10)));
        assertEquals(List.of(), store.search(List.of(1L), "today", 10));
        // A one-character query returns nothing here although both lines contain it.
        assertEquals(List.of(), store.search(List.of(2L), "t", 10));
        // With a limit of 2 the newest matches come first.
        assertEquals(List.of(60L, 59L), ids(store.search(List.of(1L), "line", 2)));

        // A reaction is added first to show that deleting clears it.
        store.toggleReaction(7, A, "pA", "1", 1);
        store.deleteMessage(7);
        Store.Message gone = store.message(7);
        assertTrue(gone.deleted());
        // The deleted row stays with the flag set and its body emptied to "{}", but drops out of
        // pages, search and reactions.
        assertEquals("{}", gone.body());
        assertEquals(List.of(7L), store.deletedOf(List.of(6L, 7L, 8L)));
        assertFalse(ids(store.page(1, 11).messages()).contains(7L));
        assertEquals(List.of(), store.search(List.of(1L), "line 7", 10));
        assertEquals(Map.of(), store.reactions(List.of(7L)));
    }

    @Test
    void reactionsVotesAndReadMarks() throws Exception {
        store.toggleReaction(1, A, "Ann", "1", 10);
        store.toggleReaction(1, B, "Bob", "1", 20);
        // toggleReaction returns true when it adds and false when it removes.
        assertTrue(store.toggleReaction(1, A, "Ann", "pack/cat", 30));
        // Format: key then the reacting names, keys split by ";"; message 2 has none and is
        // absent.
        assertEquals("1:Ann,Bob;pack/cat:Ann", store.reactions(List.of(1L, 2L)).get(1L));
        assertFalse(store.toggleReaction(1, A, "Ann", "1", 40));
        assertEquals(Map.of(1L, "1:Bob;pack/cat:Ann"), store.reactions(List.of(1L, 2L)));

        store.setVote(1, A, 0b101);
        store.setVote(1, B, 0b001);
        store.setVote(1, B, 0b010);
        assertEquals(0b010, store.vote(1, B));
        // Counts per option, then voters: A picks options 0 and 2, B's second vote replaces its
        // first with option 1, giving 1,1,1 and 2 voters.
        assertEquals("1,1,1;2", store.pollCounts(1, 3));
        store.setVote(1, A, 0);
        assertEquals(0, store.vote(1, A));
        // A zero mask withdraws A, leaving only B's option 1.
        assertEquals("0,1,0;1", store.pollCounts(1, 3));

        text(1, 1, A, "mine");
        text(2, 1, B, "theirs");
        text(3, 1, null, "server");
        text(4, 2, B, "elsewhere");
        // A's own message is not unread: channel 1 counts B's line and the server line, channel 2
        // one.
        assertEquals(Map.of(1L, 2, 2L, 1), store.unread(A, List.of(1L, 2L)));
        // markRead is true only when the mark moves forward; repeating 2 or going back to 1 gives
        // false.
        assertTrue(store.markRead(A, 1, 2));
        assertFalse(store.markRead(A, 1, 2));
        assertFalse(store.markRead(A, 1, 1));
        assertEquals(Map.of(1L, 1), store.unread(A, List.of(1L)));
        assertTrue(store.markRead(A, 1, 3));
        assertEquals(Map.of(), store.unread(A, List.of(1L)));
        // readMarksOf maps each player to the last id read in the channel.
        assertEquals(Map.of(A, 3L), store.readMarksOf(1));
    }

    @Test
    void mutesAndFiles() throws Exception {
        store.setMute(new Store.Mute(A, "Ann", "space", 1, 500, "spam", "op", 1));
        store.setMute(new Store.Mute(A, "Ann", "space", 1, 900, "again", "op", 2));
        store.setMute(new Store.Mute(A, "Ann", "channel", 4, 0, "", "op", 3));
        // The second space mute replaces the first (toMap refuses a doubled scope).
        assertEquals(Map.of("space", 900L, "channel", 0L),
                store.mutes().stream().collect(Collectors.toMap(Store.Mute::scope, Store.Mute::until)));
        store.unmute(A, "space", 1);
        assertEquals(List.of("channel"), store.mutes().stream().map(Store.Mute::scope).toList());

        store.addFile("v/old", "voice", 100);
        store.addFile("v/new", "voice", 300);
        store.addFile("i/old", "images", 100);
        // Only voice files dated before 200 are listed; the image file of the same age is another
        // kind.
        assertEquals(List.of("v/old"), store.filesBefore("voice", 200));
        store.removeFile("v/old");
        assertEquals(List.of(), store.filesBefore("voice", 200));
    }

    @Test
    void localFilesStayInTheirFolder(@TempDir Path tmp) throws Exception {
        LocalBlobStore files = new LocalBlobStore(tmp.resolve("files"));
        files.put("voice/a", new byte[] {1, 2}, "audio/ogg");
        assertArrayEquals(new byte[] {1, 2}, files.get("voice/a"));
        files.delete("voice/a");
        // A second delete of a missing file must not throw.
        files.delete("voice/a");
        assertNull(files.get("voice/a"));
        // Relative escapes, a sibling folder starting with "files" and an absolute path must all
        // be refused.
        for (String key : new String[] {"../x", "voice/../../x", "../files2/x", tmp.resolve("x").toString()})
            assertThrows(IllegalArgumentException.class, () -> files.put(key, new byte[1], "x"), key);
    }
}
