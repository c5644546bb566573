// Stand-in for the Paper API: a mob or vehicle taking a portal.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.PortalType;
import org.bukkit.event.Event;

/**
 * Has no entity, unlike Bukkit's event, which names the travelling entity through getEntity.
 */
public class EntityPortalEvent extends Event {

    private final Location from;
    private Location to;
    private int searchRadius;
    private final PortalType portalType;

    public EntityPortalEvent(Location from, Location to, int searchRadius, PortalType portalType) {
        this.from = from;
        this.to = to;
        this.searchRadius = searchRadius;
        this.portalType = portalType;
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

    public int getSearchRadius() {
        return searchRadius;
    }

    public void setSearchRadius(int searchRadius) {
        this.searchRadius = searchRadius;
    }

    public PortalType getPortalType() {
        return portalType;
    }
}
