/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package com.teltatec.sdk;

public class PluginDescriptor {
    private final GuiConfigDescriptor guiConfigDescriptor;

    public PluginDescriptor(GuiConfigDescriptor guiConfigDescriptor) {
        this.guiConfigDescriptor = guiConfigDescriptor;
    }

    public GuiConfigDescriptor getGuiConfigDescriptor() {
        return guiConfigDescriptor;
    }
}
