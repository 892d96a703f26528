package com.evletor.ingamemessenger.core.server;

import com.evletor.ingamemessenger.core.storage.DatabaseConfig;
import com.evletor.ingamemessenger.core.storage.StorageConfig;

/** The server owner's settings, as the hub reads them. */
public interface ServerSettings {

    DatabaseConfig database();

    StorageConfig storage();

    boolean installHint();

    String serverName();

    String serverIcon();

    boolean typing();

    boolean voiceOn();

    /**
     * Seconds, as the setting's name says.
     */
    int voiceMaxSeconds();

    int voiceKeepDays();

    /**
     * Milliseconds between stickers.
     */
    long stickerCooldownMs();

    boolean plainLines();

    /** The server's own text for a plain-chat line of this kind; "" for the built-in line. */
    String plainText(String kind);

    /** "off", "server", "imgbb" or "catbox". */
    String imageProvider();

    String imgbbKey();

    /**
     * Kilobytes.
     */
    int imageMaxKb();

    /**
     * Days.
     */
    int imageKeepDays();
}
