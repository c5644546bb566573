// Stand-in for the Paper API: a player who stands somewhere and types commands.
package org.bukkit.entity;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements Entity, CommandSender {

    private final String name;
    private Location location;
    private boolean op;

    public Player(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Chunk getChunk() {
        return getWorld().getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    /** Moves the player and loads the 5 x 5 chunks around, as a server does for a player. */
    public void teleport(Location to) {
        location = to;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                to.getWorld().getChunkAt((to.getBlockX() >> 4) + dx, (to.getBlockZ() >> 4) + dz);
            }
        }
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public void sendRichMessage(String message) {
        System.out.println("[" + name + "] " + message.replaceAll("<[^>]+>", ""));
    }
}
