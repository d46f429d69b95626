// Stand-in for Minecraft's dedicated server and NeoForge's loader (neither is served): no world,
// no network; one server thread, a console whose lines are the players' chat, and one mod.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.players.PlayerList;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public class MinecraftServer {

    private static final String HINT = "Type NAME: text to chat as player NAME, or stop.";

    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Server thread");
        t.setDaemon(true);
        return t;
    });
    private final PlayerList playerList = new PlayerList();

    /** Runs {@code task} on the server thread. */
    public void execute(Runnable task) {
        serverThread.execute(task);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Posts {@code event} on the game bus from the server thread and waits until it is handled. */
    public void post(Event event) {
        CompletableFuture.runAsync(() -> NeoForge.EVENT_BUS.post(event), serverThread).join();
    }

    /**
     * Usage: {@code MinecraftServer <mod class> [game dir]}. Loads the mod as NeoForge would,
     * starts the server, then reads the console: {@code NAME: text} is chat from player NAME,
     * {@code stop} stops the server.
     */
    public static void main(String[] args) throws Exception {
        Class<?> modClass = Class.forName(args[0]);
        ModContainer container = new ModContainer(
                modClass.getAnnotation(Mod.class).value(), Path.of(args.length > 1 ? args[1] : "."));
        modClass.getConstructor(ModContainer.class).newInstance(container);

        MinecraftServer server = new MinecraftServer();
        server.post(new ServerStartingEvent(server));
        System.out.println("Server started. " + HINT);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.strip().equals("stop"); ) {
            int colon = line.indexOf(": ");
            if (colon <= 0) {
                System.out.println(HINT);
                continue;
            }
            String name = line.substring(0, colon);
            String text = line.substring(colon + 2);
            server.execute(() -> {
                System.out.println("<" + name + "> " + text);
                NeoForge.EVENT_BUS.post(new ServerChatEvent(name, text));
            });
        }
        server.post(new ServerStoppingEvent(server));
        System.out.println("Server stopped.");
    }
}
