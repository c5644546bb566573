// Stand-in for the Paper API: a player taking a portal, with the radius searched for one.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerPortalEvent extends PlayerTeleportEvent {

    private int searchRadius;

    public PlayerPortalEvent(Player player, Location from, Location to, TeleportCause cause,
            int searchRadius) {
        super(player, from, to, cause);
        this.searchRadius = searchRadius;
    }

    public int getSearchRadius() {
        return searchRadius;
    }

    public void setSearchRadius(int searchRadius) {
        this.searchRadius = searchRadius;
    }
}
