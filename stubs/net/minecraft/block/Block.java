// Stand-in for Minecraft's Block, for building and running here only: a block is its own block state here.
package net.minecraft.block;

public class Block {

    public Block func_177230_c() {
        return this;
    }
}
