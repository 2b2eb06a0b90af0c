// Stand-in for the platform: holds the host's record types by UUID.
package com.torneno.record.service;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.domain.RecordTypeDefinition;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RecordTypeDefinitionService {
    private final Map<String, RecordTypeDefinition> byUuid = new HashMap<>();

    public RecordTypeDefinitionService(Collection<RecordTypeDefinition> recordTypes) {
        recordTypes.forEach(recordType -> byUuid.put(recordType.getUuid(), recordType));
    }

    /** Sign-in is not rebuilt, so every user may read every record type. */
    public RecordTypeDefinition getByUuid(String uuid) throws ObjectNotFoundException, InsufficientPrivilegesException {
        return find(uuid);
    }

    public ReadOnlyRecordTypeDefinition getByUuid_readOnly(String uuid) throws ObjectNotFoundException {
        return find(uuid);
    }

    private RecordTypeDefinition find(String uuid) throws ObjectNotFoundException {
        RecordTypeDefinition recordType = byUuid.get(uuid);
        if (recordType == null) {
            throw new ObjectNotFoundException("No record type has the UUID " + uuid);
        }
        return recordType;
    }
}
