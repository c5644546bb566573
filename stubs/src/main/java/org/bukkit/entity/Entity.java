// Stand-in for the Paper API: anything that moves in a world.
package org.bukkit.entity;

public interface Entity {
}
