/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package com.teltatec.sdk;

import java.util.ArrayList;
import java.util.List;

import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.ConfigurationValidator;

public class GuiConfigDescriptor {
    private final List<FieldDescriptor> fields = new ArrayList<>();
    private final List<ConfigurationValidator> validators = new ArrayList<>();

    public GuiConfigDescriptor(String description) {
    }

    public void addField(FieldDescriptor field) {
        fields.add(field);
    }

    public void addAdvancedField(FieldDescriptor field) {
        fields.add(field);
    }

    public void addValidator(ConfigurationValidator validator) {
        validators.add(validator);
    }

    /** Basic and advanced fields, in the order they were added. */
    public List<FieldDescriptor> getFields() {
        return fields;
    }

    public List<ConfigurationValidator> getValidators() {
        return validators;
    }
}
