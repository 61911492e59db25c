// Stand-in for Minecraft's MinecraftServer, for building and running here only: one thread, so a task runs at once.
package net.minecraft.server;

public class MinecraftServer {

    public void func_152344_a(Runnable task) {
        task.run();
    }
}
