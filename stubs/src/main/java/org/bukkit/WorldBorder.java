// Stand-in for the Paper API: a square border centred on 0, 0.
package org.bukkit;

public class WorldBorder {

    private double size = 59_999_968;

    public void setSize(double size) {
        this.size = size;
    }

    public boolean isInside(Location l) {
        return Math.abs(l.getX()) <= size / 2 && Math.abs(l.getZ()) <= size / 2;
    }
}
