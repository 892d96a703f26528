// Stand-in for Minecraft's Commands: the server's command tree with the few game commands the stand-in
// keeps (stop, me, msg) and then the mods' (CommandRegistrationCallback); runs a typed command line.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands(MinecraftServer server) {
        dispatcher.register(literal("stop").requires(s -> s.hasPermission(4)).executes(c -> {
            c.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
            server.halt(false);
            return 1;
        }));
        dispatcher.register(literal("me").then(argument("action", StringArgumentType.greedyString()).executes(c -> {
            CommandSourceStack s = c.getSource();
            UUID id = s.getPlayer() != null ? s.getPlayer().getUUID() : new UUID(0, 0);
            server.getPlayerList().broadcastChatMessage(PlayerChatMessage.unsigned(id, StringArgumentType.getString(c, "action")),
                    s, ChatType.bind(ChatType.EMOTE_COMMAND, s.getDisplayName()));
            return 1;
        })));
        // The target is the first word of the line, the message the rest.
        dispatcher.register(literal("msg").then(argument("line", StringArgumentType.greedyString()).executes(c -> {
            // Unlike Minecraft's /msg, this splits the target off by hand with no selectors, tells
            // the sender nothing, and does nothing for an unknown name.
            String[] w = StringArgumentType.getString(c, "line").split(" ", 2);
            server.getPlayerList().getPlayers().stream().filter(p -> p.getGameProfile().name().equals(w[0])).forEach(p -> p.sendSystemMessage(
                    Component.literal(c.getSource().getTextName() + " whispers to you: " + (w.length > 1 ? w[1] : ""))));
            return 1;
        })));
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() {}, CommandSelection.INTEGRATED);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a command line, with or without its "/"; a syntax error goes back to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            // Only the exception's message goes back; Minecraft also shows the line up to where
            // parsing stopped.
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public enum CommandSelection { INTEGRATED }
}
