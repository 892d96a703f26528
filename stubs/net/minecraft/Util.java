// Stand-in for Minecraft's Util: the platform that opens links; the stand-in game has no browser, so
// it prints the link it would open.
package net.minecraft;

public final class Util {
    private Util() {}

    /**
     * Always LINUX here, whatever the host runs.
     */
    public static OS getPlatform() { return OS.LINUX; }

    /** Stand-in for the operating system the game runs on. */
    public enum OS {
        LINUX;

        public void openUri(String uri) { System.out.println("[open] " + uri); }
    }
}
