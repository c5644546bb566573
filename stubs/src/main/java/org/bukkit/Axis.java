// Stand-in for the Paper API: the horizontal axes a nether portal can lie along.
package org.bukkit;

public enum Axis {
    X, Z
}
