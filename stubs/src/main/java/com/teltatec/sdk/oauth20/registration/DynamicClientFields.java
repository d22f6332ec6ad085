/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package com.teltatec.sdk.oauth20.registration;

public enum DynamicClientFields {
    SOFTWARE_STATEMENT("software_statement");

    private final String name;

    DynamicClientFields(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
