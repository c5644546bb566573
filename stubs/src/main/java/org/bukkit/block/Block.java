// Stand-in for the Paper API: a block of a world, read when asked.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {

    Material getType();
}
