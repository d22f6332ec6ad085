/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package org.sourceid.saml20.adapter.conf;

import java.util.HashMap;
import java.util.Map;

/** A plug-in instance's saved field values. */
public class Configuration {
    private final String id;
    private final Map<String, Field> fields = new HashMap<>();

    public Configuration(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void addField(Field field) {
        fields.put(field.getName(), field);
    }

    public Field getField(String name) {
        return fields.get(name);
    }

    public String getFieldValue(String name) {
        Field field = fields.get(name);
        return field == null ? null : field.getValue();
    }

    public boolean getBooleanFieldValue(String name) {
        return Boolean.parseBoolean(getFieldValue(name));
    }
}
