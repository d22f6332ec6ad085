/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package org.sourceid.saml20.adapter.gui;

public class TextFieldDescriptor extends FieldDescriptor {
    public TextFieldDescriptor(String name, String description) {
        super(name, description);
    }
}
