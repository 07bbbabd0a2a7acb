// Stand-in for Architectury (dev.architectury.platform): TunnelCommands only checks that this class exists.
package dev.architectury.platform;

public final class Platform {
    private Platform() {
    }
}
