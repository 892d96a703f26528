/*
 * Builds the Brigadier tree for /messenger. Its subcommands reload settings and stickers, toggle
 * the typing indicator and voice messages with bounded length and retention, and pass mute
 * commands as text to the hub's moderation. Settings changes are written through
 * Platform.get().settings(), and changed then calls featuresChanged on the hub. Every branch
 * replies through done, which sends the feedback and returns 1 as Brigadier's success count. The
 * clients listing is attached only when the dev system property was set at class load.
 */
package com.evletor.ingamemessenger;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.evletor.ingamemessenger.core.hub.Hub;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * /messenger, open to operators only (as ServerCompat decides).
 */
final class MessengerCommands {

    /** Test-only surface, off by default; set by the ingamemessenger.dev system property. */
    static final boolean DEV = Boolean.getBoolean("ingamemessenger.dev");

    private MessengerCommands() {}

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires check on the root guards every child node, so the subcommands do not repeat
        // it.
        var root = Commands.literal("messenger")
                .requires(ServerCompat::isOperator)
                .then(Commands.literal("reload").executes(ctx -> {
                    // Settings are reloaded before featuresChanged and reloadStickers, so the hub
                    // reads the new values.
                    Platform.get().settings().reload();
                    Hub hub = ServerSide.hub;
                    if (hub != null) {
                        hub.featuresChanged();
                        hub.reloadStickers();
                    }
                    return done(ctx.getSource(), "config and stickers reloaded");
                }))
                .then(Commands.literal("typing")
                        .then(Commands.argument("on", BoolArgumentType.bool()).executes(ctx -> {
                            boolean on = BoolArgumentType.getBool(ctx, "on");
                            Platform.get().settings().setTyping(on);
                            return changed(ctx.getSource(), "typing indicator " + (on ? "on" : "off"));
                        })))
                .then(Commands.literal("voice")
                        .then(Commands.argument("on", BoolArgumentType.bool()).executes(ctx -> {
                            boolean on = BoolArgumentType.getBool(ctx, "on");
                            Platform.get().settings().setVoiceOn(on);
                            return changed(ctx.getSource(), "voice messages " + (on ? "on" : "off"));
                        }))
                        .then(Commands.literal("length")
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(5, 300)).executes(ctx -> {
                                    int s = IntegerArgumentType.getInteger(ctx, "seconds");
                                    Platform.get().settings().setVoiceMaxSeconds(s);
                                    return changed(ctx.getSource(), "voice messages up to " + s + " s");
                                })))
                        .then(Commands.literal("keep")
                                .then(Commands.argument("days", IntegerArgumentType.integer(0, 3650)).executes(ctx -> {
                                    int d = IntegerArgumentType.getInteger(ctx, "days");
                                    Platform.get().settings().setVoiceKeepDays(d);
                                    return changed(ctx.getSource(), d == 0
                                            ? "voice messages kept forever" : "voice messages kept " + d + " days");
                                }))))
                .then(mute("mute"))
                .then(mute("unmute"))
                .then(Commands.literal("mutes")
                        .executes(ctx -> mutes(ctx.getSource(), "mutes", "")));

        // DEV is read once during static initialization, so setting the property after the class
        // loads does not add the node.
        if (DEV) {
            root.then(Commands.literal("clients").executes(ctx -> {
                StringBuilder b = new StringBuilder();
                for (ServerPlayer p : ctx.getSource().getServer().getPlayerList().getPlayers()) {
                    // The separator is added only once something has been written, giving for
                    // example "Alex: messenger, Bob: plain chat".
                    b.append(b.length() > 0 ? ", " : "").append(p.getGameProfile().name())
                            .append(InGameMessenger.hasClient(p) ? ": messenger" : ": plain chat");
                }
                return done(ctx.getSource(), b.length() > 0 ? b.toString() : "nobody on");
            }));
        }
        dispatcher.register(root);
    }

    /**
     * mute and unmute share one shape. The bare form passes empty arguments, and the argument form
     * takes the rest of the line greedily. Online player names are suggested, but any text is
     * accepted.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> mute(String what) {
        return Commands.literal(what)
                .executes(ctx -> mutes(ctx.getSource(), what, ""))
                .then(Commands.argument("args", StringArgumentType.greedyString())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                ctx.getSource().getOnlinePlayerNames(), b))
                        .executes(ctx -> mutes(ctx.getSource(), what, StringArgumentType.getString(ctx, "args"))));
    }

    private static int mutes(CommandSourceStack src, String what, String args) {
        Hub hub = ServerSide.hub;
        // Without a hub the command still answers instead of failing.
        if (hub == null) return done(src, "off (no database)");
        // Blank input becomes an empty list. Otherwise the text is stripped and then split on
        // whitespace runs, so "  Bob 10m " gives [Bob, 10m]; without the strip, leading spaces
        // would produce an empty first word.
        List<String> words = args.isBlank() ? List.of() : List.of(args.strip().split("\\s+"));
        // Moderation receives the sender's text name, the verb and the words, and its returned
        // text is shown as the reply.
        return done(src, hub.moderation().command(src.getTextName(), what, words));
    }

    private static int changed(CommandSourceStack src, String what) {
        Hub hub = ServerSide.hub;
        if (hub != null) hub.featuresChanged();
        return done(src, what);
    }

    private static int done(CommandSourceStack src, String what) {
        // The true flag also broadcasts the feedback to other operators.
        src.sendSuccess(() -> Component.literal("InGame Messenger: " + what), true);
        return 1;
    }
}
