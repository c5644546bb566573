// Stand-in for the Paper API: a player about to move from one place to another.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Extends Event, not PlayerMoveEvent as in Bukkit.
 */
public class PlayerTeleportEvent extends Event {

    /**
     * Holds two of Bukkit's many causes.
     */
    public enum TeleportCause {
        NETHER_PORTAL, END_PORTAL
    }

    private final Player player;
    private final Location from;
    private Location to;
    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        this.player = player;
        this.from = from;
        this.to = to;
        this.cause = cause;
    }

    public Player getPlayer() {
        return player;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
    }

    public void setTo(Location to) {
        this.to = to;
    }

    public TeleportCause getCause() {
        return cause;
    }
}
