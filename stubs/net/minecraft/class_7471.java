// Stand-in for Minecraft's SignedMessage (class_7471): the chat text only.
package net.minecraft;

public record class_7471(String method_44862) {
}
