package com.evletor.ingamemessenger.client;

import com.google.gson.JsonObject;
import com.evletor.ingamemessenger.InGameMessenger;
import com.evletor.ingamemessenger.Net;
import com.evletor.ingamemessenger.core.protocol.Proto;
import com.evletor.ingamemessenger.mixin.ChatScreenAccessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

/**
 * An end-to-end test of the messenger, run from inside the client. Off unless
 * the game is started with {@code -Dingamemessenger.autotest=true}.
 *
 * Once in a world, it waits for {@code ingamemessenger-autotest.json} in the
 * game directory, plays a script one step per tick, writes one JSON line per
 * event to {@code ingamemessenger-autotest.log}, and closes the game when it's
 * done. A second player, driven by the server, answers, reacts, writes
 * privately and mutes.
 *
 * Two scripts:
 *   - the default one goes through every kind of message and the screens
 *     around them and checks what lands in the chat;
 *   - "showcase", for filming: a scripted conversation with other players,
 *     with stickers, a picture, a poll, voice both ways, replies, reactions
 *     and a private chat.
 */
final class AutoTest {
	private AutoTest() {}

	/** Ticks to wait after a screenshot step and after any other step. */
	private static final int SHOT_PAUSE = 40;
	private static final int STEP_PAUSE = 15;

	private static final boolean ENABLED = Boolean.getBoolean("ingamemessenger.autotest");

	/** The name of the second player the server drives for the test. */
	private static String peer = "TestBot";
	private static boolean showcase;

	private static List<Step> steps;
	private static Path log;
	private static int at, ticks, pause, passed, failed;
	private static boolean started, finished;
	private static String token;
	private static long textId, pollId, sentAt;
	private static Messenger.Entry voice;
	private static long dmMsgId, replyId;

	/** One step of the script. A step that doesn't come true inside its timeout is a fail. */
	private record Step(String name, Runnable action, BooleanSupplier done, int timeoutTicks, boolean shot) {
	}

	/** Asks the server to make the test peer do something. */
	private static void peer(String action) {
		Net.toServer(new Proto.TestPeer(action));
	}

	/** The private chat with the peer, if there is one. */
	private static Messenger.Chan dm() {
		for (Messenger.Chan c : Messenger.channels.values())
			if (c.dm() && peer.equals(c.withName)) return c;
		return null;
	}

	/** The peer's newest message in the channel that contains the text. */
	private static Messenger.Entry fromPeer(Messenger.Chan c, String has) {
		if (c == null) return null;
		for (int i = c.list.size() - 1; i >= 0; i--) {
			Messenger.Entry e = c.list.get(i);
			// The check !e.mine() skips our own lines, even when our name is the same as the
			// peer's.
			if (peer.equals(e.name) && !e.mine() && e.text().contains(has)) return e;
		}
		return null;
	}

	private static Messenger.Chan game() {
		return Messenger.channels.get(Messenger.game);
	}

	/** Our own message of this kind that contains the text, if it came through already. */
	private static Messenger.Entry mine(String kind, String has) {
		Messenger.Chan c = game();
		if (c == null) return null;
		for (int i = c.list.size() - 1; i >= 0; i--) {
			Messenger.Entry e = c.list.get(i);
			// Only entries with an id above zero count, so a message still waiting for the server
			// is not taken as sent.
			if (e.mine() && e.id > 0 && kind.equals(e.kind)
					&& (has == null || e.text().contains(has) || e.body.toString().contains(has)))
				return e;
		}
		return null;
	}

	/** Our own newest sent message in the channel that contains the text. */
	private static Messenger.Entry mineIn(Messenger.Chan c, String text) {
		if (c == null) return null;
		for (int i = c.list.size() - 1; i >= 0; i--) {
			Messenger.Entry e = c.list.get(i);
			if (e.mine() && e.id > 0 && e.text().contains(text)) return e;
		}
		return null;
	}

	/**
	 * Where the typed text ends after the next tick: one or two more
	 * characters, or a whole ":pack/id:" emoji code at once.
	 */
	private static int next(String text, int at) {
		if (at < text.length() && text.charAt(at) == ':') {
			int end = text.indexOf(':', at + 1);
			// end > 0 also guards against indexOf returning -1 when no closing ':' follows.
			if (end > 0 && text.substring(at + 1, end).matches("[A-Za-z0-9_\\-]+/[A-Za-z0-9_\\-]+"))
				return end + 1;
		}
		return Math.min(text.length(), at + (showcase ? 1 : 2));
	}

	/** The emoji code of sticker i in the named emoji pack, or in the first non-empty one if that pack isn't there. */
	private static String emo(String pack, int i) {
		for (Library.Pack p : Library.emojiPacks()) {
			if (pack != null && !p.id().equals(pack) || p.stickers().isEmpty()) continue;
			return ChatDecor.emojiCode(p.stickers().get(Math.min(i, p.stickers().size() - 1)));
		}
		return pack == null ? "" : emo(null, i);
	}

	/** An emoji as a reaction: its code without the colons, or "1" if there's none. */
	private static String reaction(String pack, int i) {
		String code = emo(pack, i);
		// This assumes a non-empty code has one colon at each end, as in ":pack/id:", and strips
		// them.
		return code.isEmpty() ? "1" : code.substring(1, code.length() - 1);
	}

	/** Asks the harness, through the log, to run a server command. */
	private static void rcon(String command) {
		write("rcon", true, command);
	}

	/** A timestamped mark in the log for the harness. */
	private static void mark(String what) {
		write("mark", true, what + "@" + System.currentTimeMillis());
	}

	/** A step that only waits for as long as the given number of ticks takes. */
	private static Step wait(String name, int ticks) {
		// The end time lives in a one-element array because the lambdas can't assign to a plain
		// captured local. It is set when the action runs, not when the step is built.
		long[] until = {0};
		return new Step(name, () -> until[0] = System.currentTimeMillis() + ticks * 50L,
				() -> System.currentTimeMillis() >= until[0], ticks + 40, false);
	}

	/** A quiet hi-hat as a cue. */
	private static void cue() {
		net.minecraft.client.Minecraft.getInstance().getSoundManager()
				.play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_HAT.value(), 1.6f, 0.25f));
	}

	/**
	 * A step that closes the chat and the sticker panel and lets the game run
	 * for a while, with a cue shortly before the end.
	 */
	private static Step free(String name, int ticks) {
		long[] until = {0};
		boolean[] warned = {false};
		return new Step(name, () -> {
			net.minecraft.client.Minecraft.getInstance().gui.setScreen(null);
			Panel.open = false;
			until[0] = System.currentTimeMillis() + ticks * 50L;
			// Resetting warned lets the step reuse its cue state if the action runs again.
			warned[0] = false;
		}, () -> {
			// The cue plays 1.2 seconds before the end.
			if (!warned[0] && System.currentTimeMillis() > until[0] - 1200) { warned[0] = true; cue(); }
			return System.currentTimeMillis() >= until[0];
		}, ticks + 40, false);
	}

	/**
	 * The server makes someone say something; done once a line of theirs with
	 * the text shows up in the game chat.
	 */
	private static Step peerSays(String name, String who, String action, String has) {
		// Any line by that name that contains the text counts, including older ones. The text has
		// to be unique within the chat for the check to mean anything.
		return new Step(name, () -> peer("as " + who + " " + action), () -> {
			Messenger.Chan c = game();
			if (c == null) return false;
			for (Messenger.Entry e : c.list)
				if (who.equals(e.name) && e.text().contains(has)) return true;
			return false;
		}, 200, false);
	}

	/** Opens the chat on the game channel. */
	private static Step chatOpen() {
		return new Step("chat open", () -> {
			openChat();
			Messenger.select(Messenger.game);
		}, () -> chat() != null && Messenger.current == Messenger.game, 100, false);
	}

	/** Types the text into the given field, a little every tick. */
	private static EditBox box;
	/**
	 * The field is fetched when the action runs, not when the step is built, because the poll
	 * window doesn't exist until an earlier step opens it.
	 */
	private static Step typeIn(String name, java.util.function.Supplier<EditBox> where, String text) {
		return new Step(name, () -> { box = where.get(); typing = text; typed = 0; },
				() -> typing == null, 400, false);
	}

	private static PollScreen poll() {
		return net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof PollScreen p ? p : null;
	}

	/** The scripted conversation for filming. */
	private static List<Step> showcase() {
		String me = ChatDecor.myName();
		// Length of each clip in ms, read off the WAV files (48 samples a ms).
		short[] mine = Mic.FromFile.wav("ingamemessenger-autotest-voice.wav");
		short[] hers = Mic.FromFile.wav("ingamemessenger-autotest-voice2.wav");
		// A missing clip falls back to 5000 ms. A clip of 240,000 samples gives 5000 ms.
		long mineMs = mine == null ? 5000 : mine.length / 48;
		long hersMs = hers == null ? 5000 : hers.length / 48;

		List<Step> s = new ArrayList<>();
		s.add(new Step("messenger on", () -> {
		}, () -> Session.on() && game() != null && game().loaded, 600, false));
		// The commands from the order's "start" list.
		s.add(new Step("ready", () -> { for (String c : startCommands) rcon(c); }, () -> true, 20, false));
		s.add(wait("settle", 60));
		s.add(new Step("start", () -> mark("start"), () -> true, 20, false));
		// Look around for a while before anything opens.
		s.add(free("look around", 160));
		s.add(new Step("view", () -> {
		}, () -> true, 20, true));
		// A made-up join message.
		s.add(new Step("Kenji joins", () -> rcon("tellraw @a {\"text\":\"Kenji joined the game\",\"color\":\"yellow\"}"),
				() -> true, 20, false));
		s.add(peerSays("Kenji asks", "Kenji", "say anyone got spare iron? " + emo("PepeEmoji", 2), "spare iron"));
		s.add(wait("read it", 30));
		s.add(chatOpen());
		// The peer asks, we answer.
		s.add(peerSays("Mia asks", peer, "say yo who's up for the nether tonight " + emo("PepeEmoji", 0),
				"nether tonight"));
		s.add(new Step("you answer", () -> type("me!! just dont push me into lava again " + emo("SkullEmoji", 0)),
				() -> mineIn(game(), "into lava") != null, 300, false));
		// The peer reacts to our answer and replies to it.
		s.add(new Step("Mia reacts", () -> peer("react " + mineIn(game(), "into lava").id
				+ " " + reaction("PepeEmoji", 1)), () -> !mineIn(game(), "into lava").reactions.isEmpty(), 200, false));
		s.add(new Step("Mia replies", () -> peer("reply " + mineIn(game(), "into lava").id + " no promises lol"),
				() -> fromPeer(game(), "no promises") != null, 200, false));
		s.add(peerSays("Kenji too", "Kenji", "say im in, need blaze rods anyway", "blaze rods"));
		// Another made-up join.
		s.add(new Step("Lucas joins", () -> rcon("tellraw @a {\"text\":\"Lucas joined the game\",\"color\":\"yellow\"}"),
				() -> true, 20, false));
		s.add(peerSays("Lucas", "Lucas", "say wait for meee " + emo("CapybaraEmoji", 0), "wait for me"));
		// The sticker panel, then the first sticker of the first pack.
		s.add(new Step("sticker panel", () -> {
			openChat();
			Panel.openFresh();
		}, () -> Panel.open, 60, false));
		s.add(wait("picking", 30));
		s.add(new Step("sticker", () -> {
			Library.Sticker st = Library.packs().isEmpty() || Library.packs().get(0).stickers().isEmpty()
					? null : Library.packs().get(0).stickers().get(0);
			if (st == null) throw new IllegalStateException("the server has no sticker packs");
			// sentAt is set before sending, so the check only accepts a sticker that arrived after
			// this send and not one from earlier.
			sentAt = System.currentTimeMillis();
			Messenger.sendSticker(st.pack(), st.id(), 0);
			Panel.open = false;
		}, () -> mine("sticker", null) != null && mine("sticker", null).arrived >= sentAt, 200, false));
		// A little play with the chat closed.
		s.add(free("play a bit", 160));
		s.add(chatOpen());
		// A picture from the game folder, with a typed caption.
		s.add(new Step("picture", () -> {
			sentAt = System.currentTimeMillis();
			Images.add(net.minecraft.client.Minecraft.getInstance().gameDirectory.toPath()
					.resolve("ingamemessenger-autotest.png"), false);
			type("sunset from our house rn");
		}, () -> {
			Messenger.Entry e = mine("images", "our house");
			return e != null && e.arrived >= sentAt;
		}, 600, false));
		// A poll, typed into the poll window.
		s.add(new Step("poll window", () -> net.minecraft.client.Minecraft.getInstance().gui.setScreen(
				new PollScreen(chat(), -1)), () -> poll() != null, 60, false));
		s.add(typeIn("poll question", () -> poll().questionBox(), "what do we build next"));
		s.add(typeIn("poll answer 1", () -> poll().optionBoxes().get(0), "a farm"));
		s.add(typeIn("poll answer 2", () -> poll().optionBoxes().get(1), "a big tower"));
		s.add(new Step("poll third row", () -> poll().addRow(), () -> poll() != null
				&& poll().optionBoxes().size() == 3, 40, false));
		s.add(typeIn("poll answer 3", () -> poll().optionBoxes().get(2), "a giant cherry tree"));
		s.add(new Step("poll typed", () -> {
		}, () -> true, 20, true));
		s.add(new Step("poll", () -> poll().createNow(), () -> {
			Messenger.Entry e = mine("poll", "build next");
			// The poll id is kept for the vote and reaction steps that follow. They fail if the
			// poll never showed up.
			if (e != null) pollId = e.id;
			return e != null;
		}, 200, false));
		s.add(chatOpen());
		// We vote, and Kenji reacts to the poll.
		s.add(new Step("vote", () -> Net.toServer(new Proto.Vote(pollId, 2)),
				() -> Messenger.byId(pollId) != null && Messenger.byId(pollId).myVote != 0, 200, false));
		s.add(new Step("Kenji reacts to the poll", () ->
				peer("as Kenji react " + pollId + " " + reaction("CapybaraEmoji", 2)),
				() -> Messenger.byId(pollId) != null && !Messenger.byId(pollId).reactions.isEmpty(), 200, false));
		// Voice messages both ways: the peer's from one file, ours from the other.
		s.add(new Step("Mia sends a voice message", () -> {
			sentAt = System.currentTimeMillis();
			peer("voice");
			VoiceClient.sendPcm(hers);
		}, () -> {
			Messenger.Chan c = game();
			for (Messenger.Entry e : c == null ? List.<Messenger.Entry>of() : c.list)
				if ("voice".equals(e.kind) && peer.equals(e.name) && e.arrived >= sentAt) {
					voice = e;
					return true;
				}
			return false;
		}, 300, false));
		s.add(new Step("you listen", () -> {
			VoiceClient.toggle(voice.body.get("k").getAsString(), voice.name,
					voice.body.has("ms") ? voice.body.get("ms").getAsInt() : 0);
			sentAt = System.currentTimeMillis();
		}, () -> {
			// marked is never reset, so the "mia" mark is written at most once per run.
			if (VoiceClient.playing(voice.body.get("k").getAsString()) && !marked) {
				marked = true;
				mark("mia");
			}
			// Listen for as long as the clip lasts.
			return marked && System.currentTimeMillis() - sentAt > hersMs + 300;
		}, 400, false));
		s.add(new Step("you record", () -> {
			openChat();
			VoiceClient.start();
			mark("me");
		}, () -> {
			// Send once the recording is as long as our clip.
			if (VoiceClient.recording() && VoiceClient.recordingMs() >= mineMs + 150) {
				sentAt = System.currentTimeMillis();
				VoiceClient.stop(true);
				return true;
			}
			return false;
		}, 400, false));
		s.add(new Step("your voice message", () -> {
		}, () -> {
			Messenger.Entry e = mine("voice", null);
			return e != null && e.arrived >= sentAt;
		}, 300, false));
		// The peer mentions us.
		s.add(new Step("Mia mentions you", () -> peer("say @" + me + " hurry upp " + emo("SkullEmoji", 1)),
				() -> fromPeer(game(), "hurry upp") != null, 200, false));
		s.add(new Step("chat", () -> {
		}, () -> true, 20, true));
		// The private chat.
		s.add(free("on the way", 120));
		s.add(new Step("Mia writes privately", () -> peer("dm can i borrow ur diamond pick"),
				() -> fromPeer(dm(), "diamond pick") != null, 200, false));
		s.add(wait("a moment", 20));
		s.add(new Step("private chat", () -> {
			openChat();
			// This throws if there is no private chat yet; the step before waits for the peer's
			// private message so that one exists.
			Messenger.select(dm().id);
		}, () -> Messenger.current == dm().id && dm().loaded, 200, false));
		s.add(new Step("you answer her", () -> type("if u break it ur mining me 3 diamonds"), () -> {
			Messenger.Entry e = mineIn(dm(), "3 diamonds");
			if (e != null) dmMsgId = e.id;
			return e != null;
		}, 300, false));
		s.add(new Step("she reads", () -> peer("read " + dm().id + " " + dmMsgId),
				() -> dm().peerRead >= dmMsgId, 200, false));
		s.add(new Step("she types", () -> peer("typing " + dm().id),
				() -> Messenger.typingHere().contains(peer), 100, false));
		s.add(wait("typing", 40));
		// She agrees, with an emoji.
		s.add(new Step("she agrees", () -> peer("dm deal " + emo("PepeEmoji", 3)),
				() -> fromPeer(dm(), "deal") != null, 200, false));
		s.add(new Step("you again", () -> type("its in the chest by the door"),
				() -> mineIn(dm(), "by the door") != null, 300, false));
		s.add(new Step("she thanks", () -> peer("dm ur the best"),
				() -> fromPeer(dm(), "the best") != null, 200, false));
		s.add(new Step("private", () -> {
		}, () -> true, 20, true));
		s.add(new Step("back to the chat", () -> Messenger.select(Messenger.game),
				() -> Messenger.current == Messenger.game, 60, false));
		// One more look at the chat before the end.
		s.add(wait("last look", 30));
		s.add(new Step("end", () -> {
			net.minecraft.client.Minecraft.getInstance().gui.setScreen(null);
			mark("end");
		}, () -> true, 20, false));
		return s;
	}

	// Server commands the showcase asks for first, from the order's "start" list.
	static List<String> startCommands = List.of();

	/** The chat screen, if that's the one open. */
	private static net.minecraft.client.gui.screens.ChatScreen chat() {
		return net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof net.minecraft.client.gui.screens.ChatScreen c ? c : null;
	}

	/** Opens the chat unless it's open already. */
	private static void openChat() {
		if (chat() == null) net.minecraft.client.Minecraft.getInstance().gui.setScreen(Compat.chatScreen(""));
	}

	/** Open the chat and have the characters actually typed, a few per tick. */
	private static void type(String text) {
		openChat();
		typing = text;
		typed = 0;
	}

	private static String typing;
	private static int typed;

	private static boolean marked;

	private static List<Step> scenario() {
		List<Step> s = new ArrayList<>();
		s.add(new Step("messenger on", () -> {
		}, () -> Session.on() && game() != null && game().loaded, 600, false));
		s.add(new Step("open chat", () -> {
			openChat();
			Messenger.select(Messenger.game);
		}, () -> chat() != null, 100, true));

		// Each kind of message, sent and then looked for in the chat.
		s.add(new Step("text", () -> {
			sentAt = System.currentTimeMillis();
			type("autotest " + token + " https://example.com @everyone");
		}, () -> {
			Messenger.Entry e = mine("text", token);
			if (e != null) textId = e.id;
			return e != null;
		}, 200, true));

		s.add(new Step("sticker", () -> {
			Library.Sticker st = Library.packs().isEmpty() || Library.packs().get(0).stickers().isEmpty()
					? null : Library.packs().get(0).stickers().get(0);
			if (st == null) throw new IllegalStateException("the server has no sticker packs");
			Messenger.sendSticker(st.pack(), st.id(), 0);
		}, () -> mine("sticker", null) != null && mine("sticker", null).arrived >= sentAt, 200, true));

		s.add(new Step("reaction", () -> Messenger.react(textId, "1"),
				() -> Messenger.byId(textId) != null && !Messenger.byId(textId).reactions.isEmpty(), 200, true));

		// Reply and edit are typed into the chat like a user would.
		s.add(new Step("reply", () -> {
			// ChatInput takes an int id, so the long id is narrowed.
			ChatInput.setReply((int) textId);
			type("reply " + token);
		}, () -> {
			Messenger.Entry e = mine("text", "reply " + token);
			return e != null && Messenger.replyOf(e) == textId;
		}, 200, true));

		s.add(new Step("edit", () -> {
			openChat();
			ChatInput.startEdit(chat(), (int) textId);
			type("autotest " + token + " edited");
		}, () -> Messenger.byId(textId) != null && Messenger.byId(textId).edited > 0, 200, true));

		s.add(new Step("poll", () -> Messenger.sendPoll("autotest " + token + "?", List.of("yes", "no"), false, 0),
				() -> {
					Messenger.Entry e = mine("poll", token);
					if (e != null) pollId = e.id;
					return e != null;
				}, 200, false));
		s.add(new Step("vote", () -> Net.toServer(new Proto.Vote(pollId, 0)),
				() -> Messenger.byId(pollId) != null && Messenger.byId(pollId).myVote != 0, 200, true));

		// Search for the token, which the lines above contain.
		s.add(new Step("search", () -> {
			openChat();
			ChatInput.toggleSearch(chat());
			for (char c : token.toCharArray()) ChatInput.searchChar(c);
		}, () -> ChatInput.foundCount() > 0, 200, true));
		s.add(new Step("search closed", () -> {
			if (chat() != null && ChatInput.searching()) ChatInput.stopSearch(chat());
		}, () -> !ChatInput.searching(), 60, false));

		// A command; its output comes back as a "line" entry.
		s.add(new Step("command", () -> {
			sentAt = System.currentTimeMillis();
			type("/help");
		}, () -> {
			Messenger.Chan c = game();
			return c != null && c.list.stream().anyMatch(e -> "line".equals(e.kind) && e.arrived >= sentAt);
		}, 200, true));

		// The attach menu, then a picture from the game folder.
		s.add(new Step("attach menu", () -> {
			openChat();
			ChatInput.attachOpen = true;
		}, () -> ChatInput.attachOpen, 40, true));
		s.add(new Step("picture", () -> {
			ChatInput.attachOpen = false;
			sentAt = System.currentTimeMillis();
			Images.add(net.minecraft.client.Minecraft.getInstance().gameDirectory.toPath()
					.resolve("ingamemessenger-autotest.png"), false);
			type("picture " + token);
		}, () -> {
			Messenger.Entry e = mine("images", token);
			return e != null && e.arrived >= sentAt;
		}, 600, true));

		// Voice: record three seconds, send it, play it back and stop.
		s.add(new Step("voice: recording", () -> {
			openChat();
			VoiceClient.start();
		}, () -> VoiceClient.recording() && VoiceClient.recordingMs() >= 3000, 200, true));
		s.add(new Step("voice: sent", () -> {
			sentAt = System.currentTimeMillis();
			VoiceClient.stop(true);
		}, () -> {
			Messenger.Entry e = mine("voice", null);
			// voice keeps the first match, so later steps use that entry even after more voice
			// messages arrive.
			if (e != null && e.arrived >= sentAt) voice = e;
			return voice != null;
		}, 300, true));
		s.add(new Step("voice: playing", () -> VoiceClient.toggle(voice.body.get("k").getAsString(),
				voice.name, voice.body.has("ms") ? voice.body.get("ms").getAsInt() : 0),
				() -> VoiceClient.playing(voice.body.get("k").getAsString()), 200, true));
		s.add(new Step("voice: stopped", VoiceClient::stopPlaying,
				() -> !VoiceClient.playing(voice.body.get("k").getAsString()), 60, false));

		// The poll window, only opened.
		s.add(new Step("new poll window", () -> net.minecraft.client.Minecraft.getInstance().gui.setScreen(
				new PollScreen(chat(), -1)), () -> net.minecraft.client.Minecraft.getInstance().gui.screen()
				instanceof PollScreen, 60, true));

		// Private chat with the peer.
		s.add(new Step("bot: private message", () -> {
			openChat();
			peer("dm hi " + token);
		}, () -> fromPeer(dm(), token) != null, 200, true));
		s.add(new Step("private chat open", () -> {
			openChat();
			Messenger.select(dm().id);
		}, () -> Messenger.current == dm().id && dm().loaded, 200, true));
		s.add(new Step("private answer", () -> type("hey bot " + token),
				() -> {
					for (Messenger.Entry e : dm().list)
						if (e.mine() && e.id > 0 && e.text().contains("hey bot " + token)) {
							dmMsgId = e.id;
							return true;
						}
					return false;
				}, 200, false));
		s.add(new Step("bot read it", () -> peer("read " + dm().id + " " + dmMsgId),
				() -> dm().peerRead >= dmMsgId, 200, true));
		s.add(new Step("bot is typing", () -> peer("typing " + dm().id),
				() -> Messenger.typingHere().contains(peer), 100, true));
		s.add(new Step("back to the game's chat", () -> Messenger.select(Messenger.game),
				() -> Messenger.current == Messenger.game, 60, false));
		s.add(new Step("bot reacts", () -> {
			Messenger.Entry r = mine("text", "reply " + token);
			// If our reply can't be found, the peer reacts to the original text instead.
			replyId = r == null ? textId : r.id;
			peer("react " + replyId + " 1");
		}, () -> Messenger.byId(replyId) != null
				&& Messenger.byId(replyId).reactions.contains(peer), 200, true));
		s.add(new Step("bot answers you", () -> peer("reply " + replyId + " got it " + token),
				() -> {
					Messenger.Entry e = fromPeer(game(), "got it " + token);
					return e != null && Messenger.replyOf(e) == replyId;
				}, 200, true));

		// The peer mentions us.
		s.add(new Step("bot mentions you", () -> peer("say @" + ChatDecor.myName() + " look " + token),
				() -> fromPeer(game(), "look " + token) != null, 200, true));

		// Muted: nothing we type goes out; then unmuted.
		s.add(new Step("muted", () -> peer("mute"), () -> Muted.here() > 0, 200, true));
		s.add(new Step("muted: nothing goes out", () -> {
			sentAt = System.currentTimeMillis();
			type("blocked " + token);
		}, () -> System.currentTimeMillis() - sentAt > 4000
				&& mine("text", "blocked " + token) == null, 200, true));
		s.add(new Step("unmuted", () -> peer("unmute"), () -> Muted.here() == 0, 200, false));

		// Deleting our text: it's either gone or turned into a "deleted" entry.
		s.add(new Step("delete", () -> {
			openChat();
			ChatReplies.deleteMine(textId);
		}, () -> {
			Messenger.Entry e = Messenger.byId(textId);
			// A deleted message may vanish altogether or stay as an entry of kind "deleted"; both
			// count.
			return e == null || "deleted".equals(e.kind);
		}, 200, true));

		// The sticker panel and every settings tab.
		s.add(new Step("sticker panel", () -> {
			openChat();
			Panel.openFresh();
		}, () -> Panel.open, 60, true));
		for (int t = 0; t < 3; t++) {
			// The loop variable is copied because the lambda needs an effectively final value.
			final int tab = t;
			s.add(new Step("settings, tab " + (t + 1), () -> {
				Panel.open = false;
				openChat();
				SettingsScreen.openOn(tab);
				net.minecraft.client.Minecraft.getInstance().gui.setScreen(new SettingsScreen(chat()));
			}, () -> net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof SettingsScreen, 60, true));
		}
		s.add(new Step("back to the game", () -> net.minecraft.client.Minecraft.getInstance().gui.setScreen(null),
				() -> net.minecraft.client.Minecraft.getInstance().gui.screen() == null, 60, true));
		return s;
	}

	static void tick() {
		if (!ENABLED) return;
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();

		if (!started) {
			Path order = mc.gameDirectory.toPath().resolve("ingamemessenger-autotest.json");
			// Nothing to do until the order file is there and we're in a world.
			if (!Files.isRegularFile(order) || mc.player == null) return;
			try {
				JsonObject o = com.google.gson.JsonParser.parseString(Files.readString(order)).getAsJsonObject();
				showcase = o.has("showcase") && o.get("showcase").getAsBoolean();
				if (o.has("peer")) peer = o.get("peer").getAsString();
				if (o.has("start")) {
					List<String> start = new ArrayList<>();
					o.getAsJsonArray("start").forEach(e -> start.add(e.getAsString()));
					startCommands = start;
				}
				// The order file is deleted after it is read, so a restarted game won't rerun the
				// test unless a new order is written.
				Files.delete(order);
				log = mc.gameDirectory.toPath().resolve("ingamemessenger-autotest.log");
				// This truncates the log from any earlier run; write() only appends.
				Files.writeString(log, "");
			} catch (Exception e) {
				// A bad order is reported once; nothing runs and the file isn't read again.
				InGameMessenger.LOG.warn("autotest: can't start: {}", e.toString());
				started = finished = true;
				return;
			}
			started = true;
			// The token is the current milliseconds modulo 1,000,000 in base 36, with a "t" in
			// front. A clock of ...123456 ms gives "t2n9c". It marks this run's lines so that
			// checks don't match lines from earlier runs in the same chat.
			token = "t" + Long.toString(System.currentTimeMillis() % 1000000, 36);
			steps = showcase ? showcase() : scenario();
			write("start", true, "");
		}
		if (finished || steps == null) return;
		// While a pause runs, nothing else happens: no typing, no step actions, no checks.
		if (pause > 0) {
			pause--;
			return;
		}

		// Text being typed: a little more of it every tick, into the given
		// field or else the chat input.
		if (typing != null) {
			typed = next(typing, typed);
			if (box != null) {
				box.setValue(typing.substring(0, typed));
				if (typed >= typing.length()) {
					typing = null;
					box = null;
				}
				// Text typed into a given field is never sent; only the chat input sends its
				// finished line.
				return;
			}
			net.minecraft.client.gui.screens.ChatScreen screen = chat();
			// With the chat closed, typing waits here without advancing, but typed has already
			// moved on, so the next visible value skips one chunk ahead.
			if (screen == null) return;
			net.minecraft.client.gui.components.EditBox input = ((ChatScreenAccessor) screen).ingamemessenger$input();
			input.setValue(typing.substring(0, typed));
			if (typed >= typing.length()) {
				typing = null;
				// Send the finished line.
				ChatInput.sendLine(screen);
			}
			return;
		}

		// Once every step has had its result, the summary line goes out. It is ok only if no step
		// failed.
		if (at >= steps.size()) {
			finished = true;
			write("done", failed == 0, passed + " passed, " + failed + " failed");
			pause = 0;
			// Close the game a few seconds later.
			new Thread(() -> {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
				mc.execute(mc::stop);
			}, "InGameMessenger autotest").start();
			return;
		}

		Step s = steps.get(at);
		// The action runs only on a step's first tick; later ticks only poll done(). An action
		// that throws fails the step at once, with no wait for the timeout.
		if (ticks == 0) {
			try {
				s.action().run();
			} catch (RuntimeException e) {
				result(s, false, "threw " + e);
				return;
			}
		}
		ticks++;

		// A done() check that throws counts as not done yet, so checks that read a channel or
		// entry that isn't there yet simply keep waiting until the step times out.
		boolean ok;
		try {
			ok = s.done().getAsBoolean();
		} catch (RuntimeException e) {
			ok = false;
		}
		if (ok) result(s, true, "");
		else if (ticks > s.timeoutTicks()) result(s, false, "no result in " + (s.timeoutTicks() / 20) + " s");
	}

	private static void result(Step s, boolean ok, String note) {
		if (ok) passed++;
		else failed++;
		write(s.name(), ok, note);
		// A longer pause in the showcase, and the longest after a screenshot step.
		pause = showcase ? 22 : STEP_PAUSE;
		if (s.shot()) {
			write("shot", true, s.name());
			pause = SHOT_PAUSE;
		}
		// Resetting ticks to 0 is what makes the next step run its action on the next tick that
		// isn't paused.
		at++;
		ticks = 0;
	}

	/** One self-contained JSON line per event: step, ok, note. */
	private static void write(String step, boolean ok, String note) {
		com.google.gson.JsonObject o = new com.google.gson.JsonObject();
		o.addProperty("step", step);
		o.addProperty("ok", ok);
		o.addProperty("note", note);
		try {
			Files.writeString(log, o + "\n", java.nio.charset.StandardCharsets.UTF_8,
					java.nio.file.StandardOpenOption.APPEND);
		} catch (Exception e) {
			InGameMessenger.LOG.warn("autotest: can't write the log: {}", e.toString());
		}
	}
}
