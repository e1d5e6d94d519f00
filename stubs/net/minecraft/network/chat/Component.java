// Stand-in for Minecraft's Component, with only the members mcdsp and the stand-in server call.
package net.minecraft.network.chat;

public record Component(String getString) {
    public static Component literal(String text) {
        return new Component(text);
    }
}
