/*
 * Declares the message packets as records, each with a static PacketType that binds a wire id, a
 * direction, the record class and its read method. A record's write emits its fields in a fixed
 * order through Wire.Out, and its read rebuilds them in the same order from Wire.In. The two must
 * stay in step, because Protocol.decode throws if any bytes are left after reading. ALL gathers
 * every TYPE; Protocol appends it after Packets.ALL and throws IllegalStateException at class load
 * if two types share an id. String limits count chars, and Wire also caps the UTF-8 length at
 * three bytes per char.
 */
package com.evletor.ingamemessenger.core.protocol;

import com.evletor.ingamemessenger.core.protocol.PacketType.Direction;

import java.util.List;
import java.util.UUID;

/**
 * The packets that carry message data.
 */
public final class Proto {
	private Proto() {}

	// ---- limits ----
	private static final int JSON = 1 << 20;
	/**
	 * Char cap for Post and Edited bodies, so the wire allows up to 48,000 UTF-8 bytes. Sixteen
	 * thousand three-byte chars land exactly on that cap.
	 */
	private static final int BODY = 16_000;
	/**
	 * Char cap shared by edit text and by album and link captions. Writer and reader use the same
	 * constant, so both ends apply the same bound.
	 */
	private static final int TEXT = 4_000;
	/**
	 * Bound on the client-chosen nonce in Post, VoiceUp, AlbumUp and LinksUp, and on the copy that
	 * Msg carries back. Sharing one constant keeps a nonce that went out within the limit on its
	 * way back.
	 */
	private static final int NONCE = 32;

	// ----------------------------------------------------------------------
	// client -> server
	// ----------------------------------------------------------------------

	/** Ask for one page of this channel's history. */
	public record History(long channel, long before) implements Packet {
		/**
		 * The id string is the key Protocol.type looks up. It must be unique across Proto.ALL and
		 * Packets.ALL, or Protocol's static initializer throws.
		 */
		public static final PacketType<History> TYPE =
				new PacketType<>("c_history", Direction.TO_SERVER, History.class, History::read);

		/**
		 * Returns the shared constant, so every History instance reports the same type object.
		 */
		public PacketType<History> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			// Both values are written as VarLongs with an unsigned shift. A negative before such
			// as -1 takes ten bytes (nine with the continuation bit, then 0x01), and In.varLong
			// accepts up to ten.
			out.varLong(channel).varLong(before);
		}

		static History read(Wire.In in) {
			// Java evaluates constructor arguments left to right, so the first VarLong read
			// becomes channel, matching the write order.
			return new History(in.varLong(), in.varLong());
		}
	}

	/** Post one message. {@code nonce} comes back on the resulting {@link Msg}. */
	public record Post(long channel, String nonce, String kind, String body, long replyTo)
			implements Packet {
		public static final PacketType<Post> TYPE =
				new PacketType<>("c_post", Direction.TO_SERVER, Post.class, Post::read);

		public PacketType<Post> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			// Field order is channel, nonce, kind (at most 16 chars, 48 bytes), body, replyTo. A
			// string over its limit throws WireException before its bytes are written.
			out.varLong(channel).str(nonce, NONCE).str(kind, 16).str(body, BODY).varLong(replyTo);
		}

		static Post read(Wire.In in) {
			// Reads in exactly the order write used. Swapping two calls would misparse the later
			// fields or leave bytes that decode rejects.
			return new Post(in.varLong(), in.str(NONCE), in.str(16), in.str(BODY), in.varLong());
		}
	}

	/**
	 * Carries a message id and replacement text capped at TEXT chars.
	 */
	public record Edit(long id, String text) implements Packet {
		public static final PacketType<Edit> TYPE =
				new PacketType<>("c_edit", Direction.TO_SERVER, Edit.class, Edit::read);

		public PacketType<Edit> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			out.varLong(id).str(text, TEXT);
		}

		static Edit read(Wire.In in) {
			return new Edit(in.varLong(), in.str(TEXT));
		}
	}

	/**
	 * Only the message id crosses the wire, as one VarLong.
	 */
	public record Delete(long id) implements Packet {
		public static final PacketType<Delete> TYPE =
				new PacketType<>("c_delete", Direction.TO_SERVER, Delete.class, Delete::read);

		public PacketType<Delete> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			out.varLong(id);
		}

		static Delete read(Wire.In in) {
			return new Delete(in.varLong());
		}
	}

	/**
	 * The emoji string is capped at 130 chars, so at most 390 UTF-8 bytes follow its length
	 * prefix.
	 */
	public record React(long id, String emoji) implements Packet {
		public static final PacketType<React> TYPE =
				new PacketType<>("c_react", Direction.TO_SERVER, React.class, React::read);

		public PacketType<React> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			out.varLong(id).str(emoji, 130);
		}

		static React read(Wire.In in) {
			return new React(in.varLong(), in.str(130));
		}
	}

	/**
	 * Channel and the upTo mark, both as VarLongs in that order.
	 */
	public record Read(long channel, long upTo) implements Packet {
		public static final PacketType<Read> TYPE =
				new PacketType<>("c_read", Direction.TO_SERVER, Read.class, Read::read);

		public PacketType<Read> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			out.varLong(channel).varLong(upTo);
		}

		static Read read(Wire.In in) {
			return new Read(in.varLong(), in.varLong());
		}
	}

	/**
	 * Only the channel id is sent.
	 */
	public record Typing(long channel) implements Packet {
		public static final PacketType<Typing> TYPE =
				new PacketType<>("c_typing", Direction.TO_SERVER, Typing.class, Typing::read);

		public PacketType<Typing> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			out.varLong(channel);
		}

		static Typing read(Wire.In in) {
			return new Typing(in.varLong());
		}
	}

	/** Vote for an option of a poll. */
	public record Vote(long id, int option) implements Packet {
		public static final PacketType<Vote> TYPE =
				new PacketType<>("c_vote", Direction.TO_SERVER, Vote.class, Vote::read);

		public PacketType<Vote> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			// A negative option such as -1 writes four 0xff bytes and then 0x0f. In.varInt reads
			// up to five bytes, so it round-trips to -1.
			out.varLong(id).varInt(option);
		}

		static Vote read(Wire.In in) {
			return new Vote(in.varLong(), in.varInt());
		}
	}

	/** Search the message history. */
	public record Find(String query, long channel) implements Packet {
		public static final PacketType<Find> TYPE =
				new PacketType<>("c_find", Direction.TO_SERVER, Find.class, Find::read);

		public PacketType<Find> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			// Unlike most packets, the string comes first and the channel second, and read must
			// follow that order.
			out.str(query, 100).varLong(channel);
		}

		static Find read(Wire.In in) {
			return new Find(in.str(100), in.varLong());
		}
	}

	/** Open a DM with another player. */
	public record OpenDm(UUID player) implements Packet {
		public static final PacketType<OpenDm> TYPE =
				new PacketType<>("c_open_dm", Direction.TO_SERVER, OpenDm.class, OpenDm::read);

		public PacketType<OpenDm> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			// The UUID is written as two big-endian 64-bit halves, most significant first, for a
			// fixed 16 bytes.
			out.uuid(player);
		}

		static OpenDm read(Wire.In in) {
			return new OpenDm(in.uuid());
		}
	}

	/** A test action, sent to the server as text. */
	public record TestPeer(String action) implements Packet {
		public static final PacketType<TestPeer> TYPE =
				new PacketType<>("c_test_peer", Direction.TO_SERVER, TestPeer.class, TestPeer::read);

		public PacketType<TestPeer> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			// The action text is limited to 500 chars, 1,500 UTF-8 bytes.
			out.str(action, 500);
		}

		static TestPeer read(Wire.In in) {
			return new TestPeer(in.str(500));
		}
	}

	/** A voice message whose audio went up separately as {@code upload}. {@code nonce} rides back
	 *  on the resulting {@link Msg}. */
	public record VoiceUp(int upload, long channel, String nonce, int bytes, int durationMs, byte[] wave, long replyTo)
			implements Packet {
		public static final PacketType<VoiceUp> TYPE =
				new PacketType<>("c_voice_up", Direction.TO_SERVER, VoiceUp.class, VoiceUp::read);

		public PacketType<VoiceUp> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			// Upload id, channel, nonce, byte count and duration come first. Then wave is written
			// as a VarInt length (at most 256) followed by the raw bytes, and replyTo goes last.
			out.varInt(upload).varLong(channel).str(nonce, NONCE).varInt(bytes).varInt(durationMs)
					.bytes(wave, 256).varLong(replyTo);
		}

		static VoiceUp read(Wire.In in) {
			// in.bytes returns a fresh copy of its slice, so the record does not share the input
			// buffer.
			return new VoiceUp(in.varInt(), in.varLong(), in.str(NONCE), in.varInt(), in.varInt(), in.bytes(256),
					in.varLong());
		}
	}

	/** An album of {@code total} photos that went up separately under {@code album}. */
	public record AlbumUp(int album, long channel, String nonce, int total, String caption, long replyTo)
			implements Packet {
		public static final PacketType<AlbumUp> TYPE =
				new PacketType<>("c_album_up", Direction.TO_SERVER, AlbumUp.class, AlbumUp::read);

		public PacketType<AlbumUp> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			// Album id and total are VarInts. The caption uses the TEXT cap and sits between total
			// and replyTo.
			out.varInt(album).varLong(channel).str(nonce, NONCE).varInt(total).str(caption, TEXT).varLong(replyTo);
		}

		static AlbumUp read(Wire.In in) {
			return new AlbumUp(in.varInt(), in.varLong(), in.str(NONCE), in.varInt(), in.str(TEXT), in.varLong());
		}
	}

	/** Several links shared in one message. */
	public record LinksUp(long channel, String nonce, String data, String caption, long replyTo) implements Packet {
		public static final PacketType<LinksUp> TYPE =
				new PacketType<>("c_links_up", Direction.TO_SERVER, LinksUp.class, LinksUp::read);

		public PacketType<LinksUp> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			// The data string may hold up to 8,000 chars, twice the caption's TEXT cap.
			out.varLong(channel).str(nonce, NONCE).str(data, 8_000).str(caption, TEXT).varLong(replyTo);
		}

		static LinksUp read(Wire.In in) {
			return new LinksUp(in.varLong(), in.str(NONCE), in.str(8_000), in.str(TEXT), in.varLong());
		}
	}

	// ----------------------------------------------------------------------
	// server -> client
	// ----------------------------------------------------------------------

	public record Snapshot(String json) implements Packet {
		public static final PacketType<Snapshot> TYPE =
				new PacketType<>("c_snapshot", Direction.TO_CLIENT, Snapshot.class, Snapshot::read);

		public PacketType<Snapshot> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			// JSON is 1,048,576 chars, so the byte cap is 3,145,728. That stays well inside int
			// range, so max * 3 in Wire does not overflow.
			out.str(json, JSON);
		}

		static Snapshot read(Wire.In in) {
			return new Snapshot(in.str(JSON));
		}
	}

	/** A message, as JSON. {@code nonce} is the one its sender posted it with. */
	public record Msg(String json, String nonce) implements Packet {
		public static final PacketType<Msg> TYPE =
				new PacketType<>("c_msg", Direction.TO_CLIENT, Msg.class, Msg::read);

		public PacketType<Msg> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			// The JSON is capped at 32,000 chars and is followed by the sender's nonce under the
			// NONCE bound.
			out.str(json, 32_000).str(nonce, NONCE);
		}

		static Msg read(Wire.In in) {
			return new Msg(in.str(32_000), in.str(NONCE));
		}
	}

	/** One page of history, in answer to {@link History}. */
	public record Page(long channel, long before, boolean more, String json) implements Packet {
		public static final PacketType<Page> TYPE =
				new PacketType<>("c_page", Direction.TO_CLIENT, Page.class, Page::read);

		public PacketType<Page> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			// more is one byte, and the reader treats any nonzero byte as true. The JSON goes last
			// under the JSON cap.
			out.varLong(channel).varLong(before).bool(more).str(json, JSON);
		}

		static Page read(Wire.In in) {
			return new Page(in.varLong(), in.varLong(), in.bool(), in.str(JSON));
		}
	}

	public record Edited(long id, long channel, String body, long at) implements Packet {
		public static final PacketType<Edited> TYPE =
				new PacketType<>("c_edited", Direction.TO_CLIENT, Edited.class, Edited::read);

		public PacketType<Edited> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			// The body uses the BODY cap, and the at value is written as a VarLong after it.
			out.varLong(id).varLong(channel).str(body, BODY).varLong(at);
		}

		static Edited read(Wire.In in) {
			return new Edited(in.varLong(), in.varLong(), in.str(BODY), in.varLong());
		}
	}

	public record Deleted(long id, long channel) implements Packet {
		public static final PacketType<Deleted> TYPE =
				new PacketType<>("c_deleted", Direction.TO_CLIENT, Deleted.class, Deleted::read);

		public PacketType<Deleted> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			// Message id first, then its channel.
			out.varLong(id).varLong(channel);
		}

		static Deleted read(Wire.In in) {
			return new Deleted(in.varLong(), in.varLong());
		}
	}

	/** The reactions on one message. */
	public record Reactions(long id, long channel, String data) implements Packet {
		public static final PacketType<Reactions> TYPE =
				new PacketType<>("c_reactions", Direction.TO_CLIENT, Reactions.class, Reactions::read);

		public PacketType<Reactions> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			// The reactions data is capped at 32,000 chars after the id and channel.
			out.varLong(id).varLong(channel).str(data, 32_000);
		}

		static Reactions read(Wire.In in) {
			return new Reactions(in.varLong(), in.varLong(), in.str(32_000));
		}
	}

	/** A player's read mark moved. */
	public record ReadMark(long channel, UUID player, long upTo) implements Packet {
		public static final PacketType<ReadMark> TYPE =
				new PacketType<>("c_read_mark", Direction.TO_CLIENT, ReadMark.class, ReadMark::read);

		public PacketType<ReadMark> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			// Channel, the player's UUID as 16 bytes, then the upTo mark.
			out.varLong(channel).uuid(player).varLong(upTo);
		}

		static ReadMark read(Wire.In in) {
			return new ReadMark(in.varLong(), in.uuid(), in.varLong());
		}
	}

	public record TypingAt(long channel, UUID who, String name) implements Packet {
		public static final PacketType<TypingAt> TYPE =
				new PacketType<>("c_typing_at", Direction.TO_CLIENT, TypingAt.class, TypingAt::read);

		public PacketType<TypingAt> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			// The name is capped at 32 chars, up to 96 bytes.
			out.varLong(channel).uuid(who).str(name, 32);
		}

		static TypingAt read(Wire.In in) {
			return new TypingAt(in.varLong(), in.uuid(), in.str(32));
		}
	}

	/** A poll's tally. */
	public record PollState(long id, long channel, String counts, UUID voter, int bits) implements Packet {
		public static final PacketType<PollState> TYPE =
				new PacketType<>("c_poll", Direction.TO_CLIENT, PollState.class, PollState::read);

		public PacketType<PollState> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			// Counts text is capped at 200 chars, followed by the voter UUID and bits as a VarInt.
			out.varLong(id).varLong(channel).str(counts, 200).uuid(voter).varInt(bits);
		}

		static PollState read(Wire.In in) {
			return new PollState(in.varLong(), in.varLong(), in.str(200), in.uuid(), in.varInt());
		}
	}

	/** What {@link Find} came back with. */
	public record Found(String query, String json) implements Packet {
		public static final PacketType<Found> TYPE =
				new PacketType<>("c_found", Direction.TO_CLIENT, Found.class, Found::read);

		public PacketType<Found> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			// The query is echoed under the same 100-char cap Find uses, then the result JSON.
			out.str(query, 100).str(json, JSON);
		}

		static Found read(Wire.In in) {
			return new Found(in.str(100), in.str(JSON));
		}
	}

	/** A channel appeared, or changed. */
	public record ChannelUp(String json) implements Packet {
		public static final PacketType<ChannelUp> TYPE =
				new PacketType<>("c_channel", Direction.TO_CLIENT, ChannelUp.class, ChannelUp::read);

		public PacketType<ChannelUp> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			// The channel JSON is capped at 8,000 chars.
			out.str(json, 8_000);
		}

		static ChannelUp read(Wire.In in) {
			return new ChannelUp(in.str(8_000));
		}
	}

	public record ChannelGone(long id) implements Packet {
		public static final PacketType<ChannelGone> TYPE =
				new PacketType<>("c_channel_gone", Direction.TO_CLIENT, ChannelGone.class, ChannelGone::read);

		public PacketType<ChannelGone> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			// Only the channel id is sent.
			out.varLong(id);
		}

		static ChannelGone read(Wire.In in) {
			return new ChannelGone(in.varLong());
		}
	}

	/** The player's own list of muted channels. */
	public record Mutes(String json) implements Packet {
		public static final PacketType<Mutes> TYPE =
				new PacketType<>("c_mutes", Direction.TO_CLIENT, Mutes.class, Mutes::read);

		public PacketType<Mutes> type() {
			return TYPE;
		}

		public void write(Wire.Out out) {
			// The mute list JSON shares the 8,000-char cap with ChannelUp.
			out.str(json, 8_000);
		}

		static Mutes read(Wire.In in) {
			return new Mutes(in.str(8_000));
		}
	}

	/**
	 * Immutable list of every TYPE above. Protocol builds its id map from this list, so a record
	 * left out here cannot be found by Protocol.type.
	 */
	public static final List<PacketType<?>> ALL = List.of(History.TYPE, Post.TYPE, Edit.TYPE, Delete.TYPE,
			React.TYPE, Read.TYPE, Typing.TYPE, Vote.TYPE, Find.TYPE, OpenDm.TYPE, TestPeer.TYPE, VoiceUp.TYPE,
			AlbumUp.TYPE, LinksUp.TYPE, Snapshot.TYPE, Msg.TYPE, Page.TYPE, Edited.TYPE, Deleted.TYPE, Reactions.TYPE,
			ReadMark.TYPE, TypingAt.TYPE, PollState.TYPE, Found.TYPE, ChannelUp.TYPE, ChannelGone.TYPE,
			Mutes.TYPE);
}
