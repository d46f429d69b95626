package online.peldeza.bridge;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;

/**
 * Peldeza chat bridge &mdash; mod entry point.
 *
 * <h3>Direction A: Peldeza stream chat &rarr; in-game Minecraft chat</h3>
 * Peldeza pushes chat events to our embedded {@link WebhookServer}.
 * Each chat message is relayed to every connected player via
 * {@code PlayerList.broadcastSystemMessage(Component, false)} &mdash; {@code false}
 * = normal chat (not the overlay/actionbar area).
 *
 * <h3>Direction B: in-game Minecraft chat &rarr; Peldeza stream chat</h3>
 * We listen on NeoForge's {@link ServerChatEvent} on the game bus and relay the raw
 * message text with Peldeza's {@code POST /api/integrations/chat/send} endpoint via
 * {@link PeldezaClient}.
 */
@Mod(PeldezaBridge.MODID)
public final class PeldezaBridge {

    public static final String MODID = "owncastbridge";

    public static final Logger LOG = LogUtils.getLogger();

    private WebhookServer webhook;

    public PeldezaBridge(ModContainer container) {
        // Register our config spec (Peldeza URL, access token, etc.).
        container.registerConfig(ModConfig.Type.COMMON, Config.SPEC);

        // Subscribe to the NeoForge game bus; ServerChatEvent and the server
        // lifecycle events are fired there.
        NeoForge.EVENT_BUS.register(this);
    }

    // --- Lifecycle -------------------------------------------------------------------

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        if (!Config.STREAM_TO_GAME.get()) {
            LOG.info("relay.streamToGame is disabled; not starting the webhook listener.");
            return;
        }
        try {
            webhook = new WebhookServer(event.getServer());
            webhook.start();
        } catch (Exception e) {
            LOG.error("Could not start the Peldeza webhook listener: {}", e.toString());
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        if (webhook != null) {
            webhook.stop();
            webhook = null;
        }
    }

    // --- Direction B: in-game chat -> Peldeza ----------------------------------------

    @SubscribeEvent
    public void onServerChat(ServerChatEvent event) {
        if (!Config.GAME_TO_STREAM.get()) return;

        // getUsername() is the player's name; getRawText() is the message body without
        // the "<Name>" prefix. PeldezaClient.sendChat hands the HTTP call off to a
        // background thread and returns immediately, so the server thread is not blocked.
        PeldezaClient.sendChat(event.getUsername(), event.getRawText());
    }
}
