/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package com.teltatec.sdk.oauth20.registration;

import com.teltatec.sdk.GuiConfigDescriptor;
import com.teltatec.sdk.PluginDescriptor;

public class DynamicClientRegistrationPluginDescriptor extends PluginDescriptor {
    public DynamicClientRegistrationPluginDescriptor(String type, DynamicClientRegistrationPlugin plugin,
            GuiConfigDescriptor guiConfigDescriptor, String version) {
        super(guiConfigDescriptor);
    }

    public void setSupportsExtendedContract(boolean supportsExtendedContract) {
    }
}
