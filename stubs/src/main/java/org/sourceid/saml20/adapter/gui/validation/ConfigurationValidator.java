/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package org.sourceid.saml20.adapter.gui.validation;

import org.sourceid.saml20.adapter.conf.Configuration;

/** Checks a whole configuration on save. */
public interface ConfigurationValidator {
    void validate(Configuration configuration) throws ValidationException;
}
