// Stand-in for Minecraft's Minecraft (the client): the window, font, HUD and screen, the connection
// and the player, a task queue for the client thread, and the tick and frame the stand-in game runs.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.chat.ChatListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final Gui gui;
    public LocalPlayer player;
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final ChatListener chatListener = new ChatListener(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private ClientPacketListener connection;
    private volatile boolean running = true;

    /** Made on the thread that then runs the client. */
    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
        gui = new Gui(this);
    }

    public static Minecraft getInstance() { return instance; }

    public ClientPacketListener getConnection() { return connection; }

    /**
     * Always null in this stub, even while joined; the game gives the joined server's data there
     * (null in single player).
     */
    public ServerData getCurrentServer() { return null; }

    public Window getWindow() { return window; }

    public TextureManager getTextureManager() { return textureManager; }

    public SoundManager getSoundManager() { return soundManager; }

    public LanguageManager getLanguageManager() { return languageManager; }

    public DeltaTracker getDeltaTracker() { return deltaTracker; }

    public ChatListener getChatListener() { return chatListener; }

    /** Runs the task now on the client thread, else queues it for the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    public boolean hasControlDown() { return keyboardHandler.held.contains(224) || keyboardHandler.held.contains(228); }

    public boolean hasShiftDown() { return keyboardHandler.held.contains(225) || keyboardHandler.held.contains(229); }

    public void stop() { running = false; }

    public boolean isRunning() { return running; }

    /** The player joined a server over this connection. */
    public void join(ClientPacketListener connection, LocalPlayer player) {
        this.connection = connection;
        this.player = player;
    }

    /** The connection closed: the disconnect event, then back to no world. */
    public void disconnect() {
        if (connection == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        gui.setScreen(null);
        connection = null;
        player = null;
    }

    /** One client tick: the queued tasks, then the tick events around the HUD's and screen's tick. */
    public void tick() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        gui.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** One frame; the extractor keeps what it drew.*/
    public GuiGraphicsExtractor frame() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        gui.extractRenderState(g, (int) (mouseHandler.xpos() / window.getGuiScale()), (int) (mouseHandler.ypos() / window.getGuiScale()));
        return g;
    }
}
