// Stand-in for the platform: a record type that the host holds, its UUID, name and fields.
package com.torneno.record.domain;

import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class RecordTypeDefinition implements ReadOnlyRecordTypeDefinition {
    private final String uuid;
    private final String name;
    private final ImmutableList<ReadOnlyRecordSourceField> fields;

    public RecordTypeDefinition(String uuid, String name, List<ReadOnlyRecordSourceField> fields) {
        this.uuid = uuid;
        this.name = name;
        this.fields = ImmutableList.copyOf(fields);
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    public ImmutableList<ReadOnlyRecordSourceField> getRecordFields() {
        return fields;
    }

    @Override
    public ImmutableList<ReadOnlyRecordSourceField> getRecordFieldsReadOnly() {
        return fields;
    }
}
