// Stand-in for the platform: a field of a record type, its name, UUID and type name.
package com.torneno.record.sources;

public class ReadOnlyRecordSourceField {
    private final String fieldName;
    private final String uuid;
    private final String type;

    public ReadOnlyRecordSourceField(String fieldName, String uuid, String type) {
        this.fieldName = fieldName;
        this.uuid = uuid;
        this.type = type;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getUuid() {
        return uuid;
    }

    public String getType() {
        return type;
    }
}
