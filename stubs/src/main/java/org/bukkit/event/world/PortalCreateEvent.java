// Stand-in for the Paper API: a portal is about to be created from the listed blocks.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.World;
import org.bukkit.block.BlockState;

public class PortalCreateEvent extends WorldEvent {

    private final List<BlockState> blocks;

    public PortalCreateEvent(World world, List<BlockState> blocks) {
        super(world);
        this.blocks = blocks;
    }

    public List<BlockState> getBlocks() {
        return blocks;
    }
}
