/*
 * Builds expression-language text from JSON test data, either as a record type constructor call or
 * as a custom data type constructor call. Each matched field is paired with a literal. Both public
 * methods keep only JSON keys that name a known field and hand each value to formatValue for its
 * literal. No state is kept between calls.
 */
package com.torneno.testcasegeneration.util;

import com.torneno.core.expr.portable.Type;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class TestCaseGenerationUtils {
  private static final String RECORD_TYPE_FORMAT_STRING = "'recordType!{%s}%s'";
  private static final String RECORD_FIELD_FORMAT_STRING = "'recordType!{%s}%s.fields.{%s}%s'";
  private static final String CDT_FORMAT_STRING = "'type!{%s}%s'(%s)";
  private static final String CDT_FIELD_FORMAT_STRING = "%s: %s";

  public static String formatRecordType(
      JsonObject recordTypeJson, ReadOnlyRecordTypeDefinition recordTypeDefinition) {
    ImmutableList<ReadOnlyRecordSourceField> recordFields =
        recordTypeDefinition.getRecordFieldsReadOnly();
    String recordTypeString =
        String.format(
            RECORD_TYPE_FORMAT_STRING,
            recordTypeDefinition.getUuid(),
            recordTypeDefinition.getName());
    StringBuilder recordTypeExpression = new StringBuilder();
    recordTypeExpression.append(recordTypeString);
    recordTypeExpression.append("(");
    List<String> recordFieldExpressions = new LinkedList<>();
    // Fields come out in the JSON's key order, not the definition's order. Keys with no matching
    // field are dropped silently, so {"name":"a","x":1} against a type with only "name" yields a
    // single field expression.
    for (String recordFieldName : recordTypeJson.keySet()) {
      Optional<ReadOnlyRecordSourceField> recordFieldOptional =
          recordFields.stream().filter(rf -> rf.getFieldName().equals(recordFieldName)).findFirst();
      if (recordFieldOptional.isPresent()) {
        ReadOnlyRecordSourceField recordField = recordFieldOptional.get();
        String recordFieldString =
            String.format(
                RECORD_FIELD_FORMAT_STRING,
                recordTypeDefinition.getUuid(),
                recordTypeDefinition.getName(),
                recordField.getUuid(),
                recordField.getFieldName());
        recordFieldExpressions.add(
            String.format(
                CDT_FIELD_FORMAT_STRING,
                recordFieldString,
                formatValue(
                    recordTypeJson.get(recordFieldName), Type.getType(recordField.getType()))));
      }
    }
    // If no key matched, the result is the type reference followed by "()".
    recordTypeExpression.append(String.join(", ", recordFieldExpressions));
    recordTypeExpression.append(")");
    return recordTypeExpression.toString();
  }

  /**
   * A JSON null becomes the literal null whatever the declared type.
   */
  private static String formatValue(JsonElement value, Type valueType) {
    if (value.isJsonNull()) {
      return "null";
    }
    if (valueType.equals(Type.STRING)) {
      // double quotes inside a text literal are escaped by doubling them
      return String.format("\"%s\"", value.getAsString().replace("\"", "\"\""));
    }
    // Values that are not text, such as numbers or booleans, are emitted as their raw JSON text,
    // for example 3 or true.
    return value.getAsString();
  }

  public static String formatCustomDataType(JsonObject cdtJson, Type cdt) {
    Map<String, Type> fieldNameToTypeMap = new HashMap<>();
    StringBuilder fieldsSb = new StringBuilder();

    // The lookup map is built from the type's declared keys so JSON entries can be matched by
    // name.
    for (int i = 0; i < cdt.keys().size(); i++) {
      fieldNameToTypeMap.put(cdt.getKey(i), cdt.getKeyType(i));
    }

    // Filtering first keeps the JSON order and drops unknown names, so the index i below counts
    // only fields that will be written. That makes the last-field check correct.
    List<String> cdtFieldNames =
        cdtJson.keySet().stream().filter(fieldNameToTypeMap::containsKey).toList();

    for (int i = 0; i < cdtFieldNames.size(); i++) {
      String fieldName = cdtFieldNames.get(i);
      Type fieldType = fieldNameToTypeMap.get(fieldName);

      if (fieldType != null) {
        String fieldValue = formatValue(cdtJson.get(fieldName), fieldType);
        String fieldRow;
        // last field should not have trailing comma
        if (i == cdtFieldNames.size() - 1) {
          fieldRow = String.format(CDT_FIELD_FORMAT_STRING, fieldName, fieldValue);
        } else {
          fieldRow = String.format(CDT_FIELD_FORMAT_STRING, fieldName, fieldValue) + ",";
        }

        fieldsSb.append(fieldRow);
      }
    }

    // For fields a=1 and b="x" on type Foo, the result is 'type!{ns}Foo'(a: 1,b: "x"). There is no
    // space after the comma, unlike the ", " that separates record fields.
    return String.format(
        CDT_FORMAT_STRING,
        cdt.getDatatype().getNamespace(),
        cdt.getTypeName(),
        fieldsSb);
  }
}
