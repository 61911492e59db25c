// Stand-in for Minecraft's BlockRailBase, for building and running here only: a rail of any shape.
package net.minecraft.block;

public class BlockRailBase extends Block {
}
