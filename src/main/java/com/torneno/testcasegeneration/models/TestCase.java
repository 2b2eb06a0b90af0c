package com.torneno.testcasegeneration.models;

import com.torneno.core.expr.portable.Value;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.Map;

/**
 * One test case of an expression rule: an existing test written into the prompt, or a generated
 * one that Gson fills from the model's reply by field name.
 */
public class TestCase {
    /**
     * Writes expressions as they are (no escaping of ' or =) and a Value as its text: Gson can't
     * walk a Value, whose type and list type point at each other.
     */
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .registerTypeHierarchyAdapter(Value.class,
                    (JsonSerializer<Value>) (value, type, context) -> new JsonPrimitive(value.toString()))
            .create();

    private int testId;
    private String testCaseName;
    // Rule input name to its expression (a Value for an existing test).
    private Map<String, Object> testInputs;
    private String assertion;
    private String assertionExpression;
    private String type;
    private boolean isArray;
    private transient Value assertionExpressionValue;

    public void setTestId(int testId) {
        this.testId = testId;
    }

    public String getTestCaseName() {
        return testCaseName;
    }

    public void setTestCaseName(String testCaseName) {
        this.testCaseName = testCaseName;
    }

    public Map<String, Object> getTestInputs() {
        return testInputs;
    }

    public void setTestInputs(Map<String, Object> testInputs) {
        this.testInputs = testInputs;
    }

    public String getAssertion() {
        return assertion;
    }

    public void setAssertion(String assertion) {
        this.assertion = assertion;
    }

    public String getAssertionExpression() {
        return assertionExpression;
    }

    public void setAssertionExpression(String assertionExpression) {
        this.assertionExpression = assertionExpression;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isArray() {
        return isArray;
    }

    public Value getAssertionExpressionValue() {
        return assertionExpressionValue;
    }

    public void setAssertionExpressionValue(Value assertionExpressionValue) {
        this.assertionExpressionValue = assertionExpressionValue;
    }

    /** This test case as one JSON object, as the prompt shows existing tests. */
    public String toJsonString() {
        return GSON.toJson(this);
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
