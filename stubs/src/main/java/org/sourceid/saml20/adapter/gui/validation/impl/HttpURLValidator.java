/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package org.sourceid.saml20.adapter.gui.validation.impl;

import java.net.MalformedURLException;
import java.net.URL;

import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

public class HttpURLValidator implements FieldValidator {
    @Override
    public void validate(Field field) throws ValidationException {
        try {
            String protocol = new URL(field.getValue()).getProtocol();
            if (protocol.equals("http") || protocol.equals("https")) {
                return;
            }
        } catch (MalformedURLException e) {
            // reported below
        }
        throw new ValidationException(field.getName() + " must be an http or https URL.");
    }
}
