/*
 * Connects the client side of the mod to Fabric. Outgoing packets reach Fabric networking through
 * the shared platform object, and incoming to-client packets go to InGameMessenger.toClient.
 * Ticks, disconnects, a key mapping, and each screen's drawing and input are forwarded to
 * ClientEvents.
 */
package com.evletor.ingamemessenger.fabric;

import com.evletor.ingamemessenger.InGameMessenger;
import com.evletor.ingamemessenger.Net;
import com.evletor.ingamemessenger.client.ClientEvents;
import com.evletor.ingamemessenger.client.Compat;
import com.evletor.ingamemessenger.core.protocol.PacketType;
import com.evletor.ingamemessenger.core.protocol.Protocol;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;

public final class FabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        FabricMod.PLATFORM.toServer = p -> {
            // A packet goes out only when the server has registered its channel or
            // Net.serverHasMod reports true; otherwise it is silently dropped.
            if (ClientPlayNetworking.canSend(Net.id(p.type())) || Net.serverHasMod.getAsBoolean()) {
                ClientPlayNetworking.send(new Net.Payload(p));
            }
        };
        // Only to-client packet types get a receiver here; FabricMod registers their payload
        // types.
        for (PacketType<?> t : Protocol.ALL) {
            if (t.direction() == PacketType.Direction.TO_CLIENT) {
                ClientPlayNetworking.registerGlobalReceiver(Net.type(t),
                        (payload, context) -> InGameMessenger.toClient(payload.packet()));
            }
        }
        ClientEvents.init();
        KeyMappingHelper.registerKeyMapping(ClientEvents.OPEN);
        ClientTickEvents.START_CLIENT_TICK.register(mc -> ClientEvents.tickStart());
        ClientTickEvents.END_CLIENT_TICK.register(mc -> ClientEvents.tickEnd());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> ClientEvents.loggedOut());

        //Hook rendering and input into every screen once it has been initialised.
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
            ClientEvents.screenInit(screen);
            ScreenEvents.afterExtract(screen).register((s, g, mx, my, delta) -> ClientEvents.screenRender(s, g, mx, my));
            // Fabric's allow callbacks cancel the screen's own handling when they return false, so
            // negating the result lets a ClientEvents handler that returns true consume the key.
            ScreenKeyboardEvents.allowKeyPress(screen).register((s, e) -> !ClientEvents.keyPressed(s, e.key()));
            ScreenMouseEvents.allowMouseClick(screen).register((s, e) -> !ClientEvents.mouseClicked(s, e.x(), e.y(), Compat.button(e.button())));
            ScreenMouseEvents.allowMouseRelease(screen).register((s, e) -> !ClientEvents.mouseReleased(s, e.x(), e.y(), Compat.button(e.button())));
            // Only the vertical amount dy is forwarded; horizontal scrolling is ignored.
            ScreenMouseEvents.allowMouseScroll(screen).register((s, x, y, dx, dy) -> !ClientEvents.mouseScrolled(s, x, y, dy));
            // screenClosing runs when the screen is removed, pairing with screenInit above.
            ScreenEvents.remove(screen).register(ClientEvents::screenClosing);
        });
    }
}
