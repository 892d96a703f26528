// Stand-in for Minecraft's MinecraftServer: an integrated server on a world folder. Its thread fires the
// lifecycle events, ticks 20 times a second (firing the tick events) and runs the tasks handed to it
// between ticks; the console's lines print to standard output.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer implements Executor {
    private final Path worldDir;
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final CountDownLatch started = new CountDownLatch(1), stopped = new CountDownLatch(1);
    private volatile boolean running = true;
    private volatile Thread thread;
    private Commands commands;
    private volatile int tickCount;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    /** Stand-in: starts the server thread and waits until the server has started. */
    public void start() throws InterruptedException {
        thread = new Thread(this::run, "Server thread");
        thread.start();
        started.await();
    }

    private void run() {
        try {
            commands = new Commands(this);
            ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
            started.countDown();
            for (long next = System.nanoTime(); running; ) {
                tickCount++;
                ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
                ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
                next += 50_000_000L;
                do {
                    Runnable task = tasks.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
                    if (task != null) runTask(task);
                } while (running && System.nanoTime() < next);
            }
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
            playerList.getPlayers().forEach(playerList::remove);
            ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            started.countDown();
            stopped.countDown();
        }
    }

    private static void runTask(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            System.err.println("Error executing task on Server thread: " + e);
            e.printStackTrace();
        }
    }

    /** On the server thread the task runs at once, else it waits for the thread. */
    @Override public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    public void halt(boolean wait) {
        running = false;
        if (wait && Thread.currentThread() != thread) {
            try {
                stopped.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Stand-in: waits until the server has stopped. */
    public void awaitStop() throws InterruptedException { stopped.await(); }

    public int getTickCount() { return tickCount; }

    public PlayerList getPlayerList() { return playerList; }

    public GameProfileCache getProfileCache() { return profileCache; }

    public Commands getCommands() { return commands; }

    /**
     * Always an empty registry set in this stub, where Minecraft gives the server's loaded
     * registries.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public String getMotd() { return "A Minecraft Server"; }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }

    /** The console: operator level 4, answers printed. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, "Server", Component.literal("Server"), 4, this::sendSystemMessage);
    }

    public void sendSystemMessage(Component message) {
        // Printed to standard output here, where Minecraft writes the line to the server log.
        System.out.println(message.getString());
    }
}
