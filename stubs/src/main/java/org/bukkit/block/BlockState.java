// Stand-in for Paper's org.bukkit.block.BlockState: the state of a block kept in an item's meta.
package org.bukkit.block;

public abstract class BlockState implements Cloneable {
    @Override
    public BlockState clone() {
        try {
            return (BlockState) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
