/*
 * Checks PollBook: compose trims and validates a question and newline-separated options, returning
 * a JSON body or null when refused, and refuses a player a second poll within COOLDOWN of the time
 * passed in. The static helpers read the option count and multi flag back from a body, and toggle
 * flips option bits in a vote mask.
 */
package com.evletor.ingamemessenger.core.server;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PollBookTest {
    private static final UUID A = new UUID(0, 1), B = new UUID(0, 2);

    @Test
    void composeBuildsTheBodyTheClientReads() {
        // Options as Hub passes them: one a line, with a trailing newline.
        String body = new PollBook().compose(A, " what next? ", " farm\ntower\ntree\n", true, 1000);
        JsonObject b = JsonParser.parseString(body).getAsJsonObject();
        // The question is trimmed of surrounding spaces; the options become a JSON array in their
        // given order.
        assertEquals("what next?", b.get("q").getAsString());
        assertEquals("[\"farm\",\"tower\",\"tree\"]", b.get("o").toString());
        assertEquals(3, PollBook.options(body));
        assertTrue(PollBook.multi(body));
        assertFalse(PollBook.multi(new PollBook().compose(A, "q", "a\nb\n", false, 0)));
    }

    @Test
    void composeRefusesABadPoll() {
        PollBook book = new PollBook();
        // Refused in turn: one option, nine options, a blank question, a 201-character question,
        // an 81-character option, a blank option row, and a § formatting code.
        String[][] bad = {{"q", "one\n"}, {"q", "1\n2\n3\n4\n5\n6\n7\n8\n9\n"}, {" ", "a\nb\n"},
            {"q".repeat(201), "a\nb\n"}, {"q", "a\n" + "b".repeat(81) + "\n"}, {"q", "a\n \nb\n"}, {"q", "a\n§cb\n"}};
        for (String[] p : bad) assertNull(book.compose(A, p[0], p[1], false, 0), p[0] + "|" + p[1]);
        // The accepted edges: a 200-character question, an 80-character option and eight options
        // in all.
        assertNotNull(book.compose(A, "q".repeat(200), "a\n" + "b".repeat(80) + "\n3\n4\n5\n6\n7\n8\n", false, 0));
    }

    @Test
    void composeKeepsAPlayersPollsApart() {
        PollBook book = new PollBook();
        assertNotNull(book.compose(A, "q", "a\nb\n", false, 10_000));
        // One millisecond short of COOLDOWN is refused; B's poll a moment later is not affected,
        // and A may post again exactly COOLDOWN after the first.
        assertNull(book.compose(A, "q", "a\nb\n", false, 10_000 + PollBook.COOLDOWN - 1));
        assertNotNull(book.compose(B, "q", "a\nb\n", false, 10_001));
        assertNotNull(book.compose(A, "q", "a\nb\n", false, 10_000 + PollBook.COOLDOWN));
    }

    @Test
    void toggle() {
        // Single choice keeps one bit; the same option again withdraws the vote.
        assertEquals(0b100, PollBook.toggle(0, 2, false));
        // Bit i stands for option i; in single choice a new option replaces the old bit, e.g.
        // 0b100 becomes 0b010.
        assertEquals(0b010, PollBook.toggle(0b100, 1, false));
        assertEquals(0, PollBook.toggle(0b010, 1, false));
        // Multiple choice adds and withdraws one option at a time.
        assertEquals(0b110, PollBook.toggle(0b100, 1, true));
        assertEquals(0b010, PollBook.toggle(0b110, 2, true));
    }
}
