// The stand-in game's local player with the mods' client side: one client (Minecraft) per JVM, run by the
// thread that first asks for it (step() is one tick and one frame), joined to a server over a stand-in
// connection: what the client sends goes to the player's server connection (the channels the server
// listed), what the server sends is handed to the client thread (payloads on the channels it listens on).
package standin;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class LocalClient implements ClientEnd, ClientPacketListener.Link {
    private static Minecraft mc;
    /** What the last frame drew. */
    public static volatile GuiGraphicsExtractor frame;

    public ClientPacketListener conn;
    public ServerPlayer player;
    private volatile Set<Identifier> serverChannels = Set.of();

    private LocalClient() {}

    /** The client, made on the calling thread the first time: that thread then runs it. */
    public static synchronized Minecraft minecraft() {
        if (mc == null) mc = new Minecraft(FabricLoader.getInstance().getGameDir().toFile());
        return mc;
    }

    /** The player joins the server (as its owner, an operator) and registers the client's channels. */
    public static LocalClient join(MinecraftServer server, String name) {
        LocalClient c = new LocalClient();
        GameProfile profile = new GameProfile(Game.offlineId(name), name);
        c.conn = new ClientPacketListener(minecraft(), c);
        mc.join(c.conn, new LocalPlayer(profile, new Level(Level.OVERWORLD), 0, 64, 0));
        c.player = server.getPlayerList().placeNewPlayer(profile, c);
        c.player.setPermissionLevel(4);
        c.player.connection.handleRegister(List.copyOf(ClientPlayNetworking.getGlobalReceivers()));
        return c;
    }

    /** Leaves the server (on the client thread). */
    public void leave() {
        player.connection.disconnect();
        if (mc.getConnection() == conn) mc.disconnect();
    }

    /** One client tick, then a frame. */
    public static GuiGraphicsExtractor step() {
        minecraft().tick();
        return frame = mc.frame();
    }

    /** Types the text into the chat screen, opened as the T key opens it. */
    public static void type(String text) {
        if (!(minecraft().gui.screen() instanceof ChatScreen)) mc.gui.setScreen(new ChatScreen(""));
        text.codePoints().forEach(cp -> mc.keyboardHandler.charTyped(new CharacterEvent(cp)));
    }

    /** Presses and lets go a key (SDL scancode: Enter 40, Escape 41, Backspace 42). */
    public static void key(int key) {
        minecraft().keyboardHandler.keyPress(new KeyEvent(key, 0, 0));
        mc.keyboardHandler.keyRelease(new KeyEvent(key, 0, 0));
    }

    // What the server sends this client.
    @Override public void channels(Set<Identifier> channels) { serverChannels = channels; }

    @Override public void payload(Identifier channel, byte[] data) {
        if (ClientPlayNetworking.getGlobalReceivers().contains(channel))
            conn.handleCustomPayload(PayloadTypeRegistry.clientboundPlay().decode(channel, data));
    }

    @Override public void system(Component message, boolean overlay) { conn.handleSystemChat(message, overlay); }

    @Override public void chat(PlayerChatMessage message, ChatType.Bound bound) { conn.handlePlayerChat(message, bound); }

    @Override public void playerInfo(ClientboundPlayerInfoUpdatePacket packet) { conn.handlePlayerInfoUpdate(packet); }

    @Override public void playerRemove(List<UUID> ids) { conn.handlePlayerInfoRemove(ids); }

    // What the client sends the server.
    @Override public void chat(String message) { player.connection.handleChat(message); }

    @Override public void command(String command) { player.connection.handleChatCommand(new ServerboundChatCommandPacket(command)); }

    @Override public void payload(CustomPacketPayload payload) {
        player.connection.handleCustomPayload(payload.type().id(), PayloadTypeRegistry.serverboundPlay().encode(payload));
    }

    @Override public boolean canSend(Identifier channel) { return serverChannels.contains(channel); }
}
