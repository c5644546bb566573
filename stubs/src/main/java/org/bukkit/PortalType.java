// Stand-in for the Paper API: the kind of portal an entity takes.
package org.bukkit;

public enum PortalType {
    NETHER
}
