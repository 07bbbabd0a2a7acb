// Stand-in for the game (Minecraft 1.20.1, intermediary names): a server address.
package net.minecraft;

public final class class_639 {
    final String host;
    final int port;

    private class_639(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** "host" or "host:port"; the port defaults to 25565. */
    public static class_639 method_2950(String address) {
        int colon = address.lastIndexOf(':');
        if (colon < 0) return new class_639(address, 25565);
        // A bad port throws here; the game gives an invalid address.
        return new class_639(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    }
}
