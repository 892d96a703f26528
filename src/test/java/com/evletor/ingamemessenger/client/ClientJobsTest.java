/*
 * Drives the local player's modded client through its jobs: each test starts a server with Alice
 * joined through ClientHarness and uses GameHarness clients as the other players, Cat joining with
 * the mod and sending raw protocol packets, Bob only connecting. The client runs only while the
 * harness waits, so Messenger and Session state is read directly between ticks. dm opens Alice's
 * direct channel from Cat's side and returns its id for the tests that need one.
 */
package com.evletor.ingamemessenger.client;

import static com.evletor.ingamemessenger.GameHarness.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evletor.ingamemessenger.GameHarness.Client;
import com.evletor.ingamemessenger.InGameMessenger;
import com.evletor.ingamemessenger.core.protocol.Proto;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/** One test per client job (JOBS.md C1, C2, C3, C10, C12), the local player's client joined as the start joins it. */
class ClientJobsTest {

    /** Cat (a client with the mod) opens a direct chat with Alice; its id. */
    static long dm(ClientHarness h, Client cat) {
        // Cat asks for a direct chat with Alice's UUID; the first ChannelUp Cat receives is taken
        // as that channel, and its JSON "id" is returned.
        cat.send(new Proto.OpenDm(h.me.player.getUUID()));
        return json(cat.await(Proto.ChannelUp.class, c -> true).json()).get("id").getAsLong();
    }

    @Test
    void c1JoiningTurnsTheSessionOnAndANewConnectionStartsAfresh() throws Exception {
        // This server's messenger is off: no welcome, so the notice after the wait.
        try (ClientHarness h = ClientHarness.start("[database]\ntype = \"oracle\"\n", "Alice")) {
            // untilShown keeps ticking for up to 15 s until the notice is drawn.
            h.untilShown("doesn't run InGame Messenger");
            assertFalse(Session.on());
        }
        // A fresh server and connection right after: the session must come on again with nothing
        // left over from the first.
        try (ClientHarness h = ClientHarness.start()) {
            assertTrue(InGameMessenger.hasClient(h.me.player));
            assertEquals(h.me.player.getUUID(), Messenger.me);
            h.send("hello");
            // Typing an empty string opens the chat screen so the feed is drawn with the line.
            h.type("").untilShown("hello");
            assertFalse(h.frame().contains("InGame Messenger"), h.frame()); // the last server's chat is gone
        }
    }

    @Test
    void c2GameChatAndMessagesReachTheFeed() throws Exception {
        try (ClientHarness h = ClientHarness.start()) {
            // Bob only connects, unlike Cat who joins with the mod, and his plain chat line must
            // still reach Alice's feed.
            h.game.connect("Bob", false).chat("hi from Bob");
            h.untilShown("hi from Bob");
            Client cat = h.game.join("Cat");
            long dm = dm(h, cat);
            cat.send(new Proto.Post(dm, "n1", "text", "hi Alice", 0));
            // A post in a channel Alice hasn't opened counts as one unread and leaves the channel
            // unloaded until its tab is opened.
            h.until(() -> Messenger.channels.containsKey(dm) && Messenger.channels.get(dm).unread == 1);
            assertFalse(Messenger.channels.get(dm).loaded);
            // Opening Cat's tab makes it the current channel, and its history is asked for only
            // then.
            h.type("").tab("Cat");
            assertEquals(dm, Messenger.current);
            h.untilShown("hi Alice");
            h.until(() -> Messenger.open().loaded); // the history page came
        }
    }

    @Test
    void c3PostReplyEditDeleteAndReact() throws Exception {
        try (ClientHarness h = ClientHarness.start()) {
            Client cat = h.game.join("Cat");
            long dm = dm(h, cat);
            cat.send(new Proto.Post(dm, "n1", "text", "hi Alice", 0));
            h.until(() -> Messenger.channels.containsKey(dm));
            h.type("").tab("Cat");
            h.send("hello Cat");
            JsonObject mine = cat.msg(m -> m.get("b").getAsString().contains("hello Cat"));
            long catsId = cat.msg(m -> m.get("b").getAsString().contains("hi Alice")).get("i").getAsLong();
            h.tick(6); // the server takes a post per 250 ms
            // A right-click (button 1) on the message opens its menu, where Reply is picked.
            h.type("").click("hi Alice", 1);
            h.click("Reply");
            h.send("sure");
            // Cat sees the reply's "r" field holding the id of the message replied to.
            assertEquals(catsId, cat.msg(m -> m.get("b").getAsString().contains("sure")).get("r").getAsLong());
            h.type("").click("hello Cat", 1);
            h.click("Edit");
            // Edit puts the text back in the input, so sending "!" appends to it, giving "hello
            // Cat!".
            h.send("!");
            cat.await(Proto.Edited.class, e -> e.body().contains("hello Cat!"));
            h.type("").click("hello Cat!", 1);
            h.click("Delete");
            // Delete asks for confirmation before the server is told.
            h.click("Really delete?");
            cat.await(Proto.Deleted.class, d -> d.id() == mine.get("i").getAsLong());
            var d = h.find("hi Alice");
            // The react button is recorded only while the bubble is hovered, so the pointer moves
            // over it first.
            h.hover(d.x() + 2, d.y() + 2);
            float[] b = h.reactButton(catsId);
            // The offsets land inside the button, then on the quick row that opens above it.
            h.click(b[0] + 6, b[1] + 6, 0);
            h.click(b[0] + 8, b[1] - 17, 0); // the quick row's first cell: the heart
            cat.await(Proto.Reactions.class, r -> r.id() == catsId && r.data().equals("1:Alice"));
        }
    }

    @Test
    void c10TypingIsSentAndShown() throws Exception {
        try (ClientHarness h = ClientHarness.start()) {
            Client cat = h.game.join("Cat");
            long dm = dm(h, cat);
            h.until(() -> Messenger.channels.containsKey(dm));
            h.type("").tab("Cat");
            // Two ticks after typing give the client time to send its typing notice.
            h.type("hel").tick(2);
            cat.await(Proto.TypingAt.class, t -> t.name().equals("Alice") && t.channel() == dm);
            // Cat's own Typing notice must then show on Alice's side.
            cat.send(new Proto.Typing(dm));
            h.untilShown("Cat is typing");
        }
    }

    @Test
    void c12ThePlusPickerOpensADirectMessage() throws Exception {
        try (ClientHarness h = ClientHarness.start()) {
            // Bob must be online for the picker to list him.
            h.game.connect("Bob", false);
            h.type("").tab("New direct message");
            h.click("Bob");
            // Success is the open channel being Bob's direct chat.
            h.until(() -> Messenger.open() != null && "Bob".equals(Messenger.open().withName));
        }
    }
}
