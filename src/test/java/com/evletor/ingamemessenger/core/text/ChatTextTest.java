package com.evletor.ingamemessenger.core.text;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ChatTextTest {

    @Test
    void replyMark() {
        // The mark as ChatInput builds it.
        String t = "↩" + 1234 + " " + "see you there";
        assertEquals(1234, ChatText.replyTarget(t));
        assertEquals("see you there", t.substring(ChatText.replyMarkLength(t)));
        for (String plain : new String[] {"see you", "↩x hi", "hi ↩12 there", ""}) {
            assertTrue(ChatText.replyTarget(plain) < 0, plain);
            assertEquals(0, ChatText.replyMarkLength(plain), plain);
        }
    }

    @Test
    void locationWireTextParsesBack() {
        ChatText.Location l = new ChatText.Location("Steve_2", -12, 64, 30000, "minecraft:the_nether");
        assertEquals(l, ChatText.parseLocation(l.wire()));
        assertEquals(l, ChatText.parseLocation(" " + l.wire() + " "));
        assertNull(ChatText.parseLocation("look " + l.wire()));
        assertNull(ChatText.parseLocation("hello"));
    }

    @Test
    void plainTextAndCaption() {
        assertTrue(ChatText.isPlainText("a".repeat(2000), 2000));
        assertFalse(ChatText.isPlainText("a".repeat(2001), 2000));
        for (String bad : new String[] {"", "red §cthing", "two\nlines", "bell\u0007"})
            assertFalse(ChatText.isPlainText(bad, 100), bad);
        assertEquals("hi", ChatText.caption("  hi ", 256));
        assertEquals("", ChatText.caption("   ", 256));
        assertNull(ChatText.caption("§lbold", 256));
        assertNull(ChatText.caption("a".repeat(257), 256));
    }
}
