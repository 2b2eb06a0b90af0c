// Stand-in for the platform: what may be read of a record type.
package com.torneno.record.domain;

import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.google.common.collect.ImmutableList;

public interface ReadOnlyRecordTypeDefinition {
    String getUuid();

    String getName();

    ImmutableList<ReadOnlyRecordSourceField> getRecordFieldsReadOnly();
}
