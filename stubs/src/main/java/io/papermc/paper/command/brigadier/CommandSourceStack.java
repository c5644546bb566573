// Stand-in for the Paper API: who typed a command, and the player it runs as.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;

public final class CommandSourceStack {

    private final CommandSender sender;
    private final Entity executor;

    public CommandSourceStack(CommandSender sender, Entity executor) {
        this.sender = sender;
        this.executor = executor;
    }

    public CommandSender getSender() {
        return sender;
    }

    public Entity getExecutor() {
        return executor;
    }
}
