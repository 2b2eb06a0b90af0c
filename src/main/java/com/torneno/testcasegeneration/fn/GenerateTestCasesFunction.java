/*
 * Builds a prompt that asks a language model to write test cases for an expression rule, sends it
 * asynchronously, and returns a UUID string as the handle for the pending response. eval reads six
 * arguments: rule name, description, definition, input records, return type, and existing test
 * records. Each rule input is described with its type; for a non-system type, the fields come from
 * the record type definition, or from the custom data type's keys when no record type matches.
 * Existing tests become one JSON line each. Both parts are embedded between XML-like tags in a
 * single user message. getCleanInput serves as the audit input formatter and cuts that message
 * back to the rule block and the tests block.
 */
package com.torneno.testcasegeneration.fn;

import com.appian.aiservices.audit.AiAuditor;
import com.appian.copilot.consumer.bridge.AuditConfig;
import com.appian.copilot.consumer.bridge.CopilotRequestBridge;
import com.appian.copilot.consumer.bridge.CopilotSendRequest;
import com.appian.copilot.consumer.models.ChatMessage;
import com.appian.copilot.consumer.models.ChatParticipant;
import com.appian.copilot.consumer.models.Conversation;
import com.appian.copilot.consumer.models.GenericConversation;
import com.appian.copilot.providers.CopilotIdPicker;
import com.torneno.calllanguagemodel.functions.LmAsyncResponseCache;
import com.torneno.calllanguagemodel.functions.QueryLmAsync;
import com.torneno.core.Data;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.RecordTypeDefinition;
import com.torneno.record.service.RecordTypeDefinitionService;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.testcasegeneration.models.TestCase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class GenerateTestCasesFunction extends Function {

    private static final Logger LOG = Logger.getLogger(GenerateTestCasesFunction.class);
    /**
     * The five %s slots take, in order, name, description, definition, the joined inputs text, and
     * return type. The closing </ReturnType> directly followed by the </text> that eval appends
     * forms EXPRESSION_RULE_END_TAGS.
     */
    private static final String expressionRuleDefinitionTemplate =
            "<ExpressionRuleName> %s </ExpressionRuleName>\n" +
            "<ExpressionRuleDescription> %s </ExpressionRuleDescription>\n\n" +
            "<RuleDefinition>\n[\n%s\n] </RuleDefinition> \n\n" +
            "<RuleInputs>\n[\n%s\n] </RuleInputs> \n\n" +
            "<ReturnType> %s </ReturnType>";

    /**
     * Every slot is filled by %s with the argument's toString text, and the template adds no
     * quoting. The caller must therefore supply text that already reads as a JSON value, as
     * getDescription does for blank descriptions.
     */
    private static final String ruleInputsTemplate =
            "    {\n" +
            "        \"name\": %s,\n" +
            "        \"description\": %s,\n" +
            "        \"type\": %s,\n" +
            "        \"array\": %s,\n" +
            "        \"recordTypeInfo\": %s,\n" +
            "        \"customDataTypeInfo\": %s\n" +
            "    }";

    private static final long serialVersionUID = 1L;
    public static final String FN_NAME = "generateTestCases";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    public static final int REQUEST_TIMEOUT_MINS = 1;
    /**
     * These transient fields are null after Java deserialization, yet eval dereferences
     * recordTypeDefinitionService, handler and copilotIdPicker.
     */
    private transient SecurityContextProvider securityContextProvider;
    private transient CopilotRequestBridge handler;
    private transient RecordTypeDefinitionService recordTypeDefinitionService;
    private RetrieveTestCasesFunction retrieveTestCasesFunction;
    private QueryLmAsync queryLmAsync;
    private final transient CopilotIdPicker copilotIdPicker;
    private LmAsyncResponseCache lmAsyncResponseCache;

    /**
     * These constant keys serve as path segments for Data.select when walking each existing test
     * record.
     */
    private static final Value<String> RULE_TEST_CONFIG = Type.STRING.valueOf("ruleTestConfig");
    private static final Value<String> ASSERTIONS = Type.STRING.valueOf("assertions");
    private static final Value<String> VALUE = Type.STRING.valueOf("value");
    private static final Value<String> TYPE = Type.STRING.valueOf("type");
    private static final Value<String> EXPECTED_OUTPUT = Type.STRING.valueOf("expectedOutput");
    private static final Value<String> RESULT_ASSERTION = Type.STRING.valueOf("resultAssertions");
    private static final Value<String> RULE_INPUT_TEST_CONFIGS = Type.STRING.valueOf("ruleInputTestConfigs");
    /**
     * The candidates are handed in this order to pickSupportedCopilotId, which decides which one
     * the request uses.
     */
    private static final List<String> TEST_CASE_GENERATION_UUIDS = Arrays.asList(
            "testCaseGenerationUuidSonnet35",
            "testCaseGenerationUuidSonnet3"
    );
    /**
     * The prompt first mentions "<text></text>" in prose. Only the real block has <text>
     * immediately followed by <ExpressionRuleName>, so the begin tag matches only that block.
     */
    private final static String EXPRESSION_RULE_BEGIN_TAGS = "<text><ExpressionRuleName>";
    private final static String EXPRESSION_RULE_END_TAGS = "</ReturnType></text>";
    /**
     * The prompt contains this opening tag twice, once in prose and once before the tests, which
     * is why getCleanInput looks for the second occurrence.
     */
    private final static String EXISTING_TEST_OPENING_TAG = "<existingTests>";
    private final static String EXISTING_TEST_CLOSING_TAG = "</existingTests>";

    public GenerateTestCasesFunction(
            SecurityContextProvider securityContextProvider,
            RetrieveTestCasesFunction retrieveTestCasesFunction,
            LmAsyncResponseCache lmAsyncResponseCache,
            RecordTypeDefinitionService recordTypeDefinitionService,
            QueryLmAsync queryLmAsync,
            CopilotRequestBridge handler,
            CopilotIdPicker copilotIdPicker

    ) {
        this.securityContextProvider = securityContextProvider;
        this.retrieveTestCasesFunction = retrieveTestCasesFunction;
        this.queryLmAsync = queryLmAsync;
        this.recordTypeDefinitionService = recordTypeDefinitionService;
        this.lmAsyncResponseCache = lmAsyncResponseCache;
        this.handler = handler;
        this.copilotIdPicker = copilotIdPicker;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        // Arguments are read strictly by index below, with 0 through 5 in the order given in the
        // overview.
        check(value, 6, 6);

        // Inputs
        String expressionRuleName = value[0].toString();
        String expressionRuleDescription = value[1].toString();
        String expressionRuleDefinition = value[2].toString();
        // Argument 3 must hold a Record array, and each record must supply typeId, name and
        // description.
        com.torneno.core.data.Record[] expressionRuleInputsRecord = (com.torneno.core.data.Record[]) value[3].getValue();
        List<ImmutableDictionary> expressionRuleInputs = new ArrayList<>();

        // transform expression rule inputs from record[] to list of dictionary <name, description, type, isArray, recordTypeInfo, customDataTypeInfo>
        for (int i = 0; i < expressionRuleInputsRecord.length; i++) {
            com.torneno.core.data.Record ruleInput = expressionRuleInputsRecord[i];
            Type expressionRuleInputType = Type.getType(ruleInput.getValue("typeId"));
            // System-typed inputs keep these "null" strings, so neither info slot carries a schema
            // for them.
            Value<String> recordTypeInfo = Type.STRING.valueOf("null");
            Value<String> customDataTypeInfo = Type.STRING.valueOf("null");

            // A non-system type is first looked up as a record type by its UUID. If
            // ObjectNotFoundException is thrown, it is described as a custom data type instead.
            if (!expressionRuleInputType.isSystemType()) {
                /*
                    Ideally we only ever pass in a single record/cdt per rule input. If users try to pass in a list of records/cdts though,
                    we will be passing in the record/cdt itself, so that the LLM understands that the list contains records of the following schema
                 */
                Type customType = expressionRuleInputType.isListType() ? expressionRuleInputType.typeOf() : expressionRuleInputType;
                try {
                    RecordTypeDefinition recordTypeDefinition = recordTypeDefinitionService.getByUuid(customType.toString());
                    JsonArray fields = new JsonArray();
                    recordTypeDefinition.getRecordFields().forEach(field -> {
                        JsonObject fieldInfo = new JsonObject();
                        fieldInfo.addProperty("name", field.getFieldName());
                        fieldInfo.addProperty("type", field.getType());
                        fields.add(fieldInfo);
                    });
                    JsonObject recordTypeInfoObject = new JsonObject();
                    recordTypeInfoObject.add("fields", fields);
                    recordTypeInfoObject.addProperty("uuid", customType.toString());
                    // Produces {"fields":[{"name":…,"type":…},…],"uuid":…} with one entry per
                    // record field.
                    recordTypeInfo = Type.STRING.valueOf(recordTypeInfoObject.toString());
                } catch (ObjectNotFoundException e) {
                    // Fields come from the type's keys by index. For example, two keys id and
                    // label give two field objects, followed by the type's namespace.
                    int size = customType.keys().size();
                    JsonArray fields = new JsonArray();
                    for (int j = 0; j < size; j++) {
                        JsonObject fieldInfo = new JsonObject();
                        fieldInfo.addProperty("name", customType.getKey(j));
                        fieldInfo.addProperty("type", customType.getKeyType(j).toString());
                        fields.add(fieldInfo);
                    }
                    JsonObject customDataTypeInfoObject = new JsonObject();
                    customDataTypeInfoObject.add("fields", fields);
                    customDataTypeInfoObject.addProperty("namespace", customType.getDatatype().getNamespace());
                    customDataTypeInfo = Type.STRING.valueOf(customDataTypeInfoObject.toString());
                } catch (InsufficientPrivilegesException e) {
                    // A privilege failure is rethrown unchecked, which ends the whole evaluation
                    // with no request sent.
                    throw new RuntimeException(e);
                }
            }

            // Keys and values are parallel lists whose positions must line up for the dictionary.
            // Both lists are fresh, so the contains checks below find nothing and both info
            // entries are always added.
            List<String> keys = new ArrayList<>();
            List<Value> values = new ArrayList<>();
            keys.add("name");
            values.add(ruleInput.getValue("name"));
            keys.add("description");
            values.add(ruleInput.getValue("description"));
            keys.add("type");
            values.add(Type.TYPE.valueOf(expressionRuleInputType));
            keys.add("isArray");
            // isArray is true exactly when the declared input type is a list type.
            values.add(expressionRuleInputType.isListType() ? Value.TRUE : Value.FALSE);
            if (!keys.contains("recordTypeInfo")) {
                keys.add("recordTypeInfo");
                values.add(recordTypeInfo);
            }
            if (!keys.contains("customDataTypeInfo")) {
                keys.add("customDataTypeInfo");
                values.add(customDataTypeInfo);
            }
            expressionRuleInputs.add(new ImmutableDictionary(keys.toArray(String[]::new), values.toArray(Value[]::new)));
        }

        String expressionReturnType = value[4].toString();
        // format the expression rule inputs
        List<String> ruleInputStringList = expressionRuleInputs.stream()
                .map(ruleInput -> String.format(
                        ruleInputsTemplate,
                        ruleInput.getValue("name"),
                        getDescription(ruleInput),
                        ((Type) ruleInput.getValue("type").getValue()).getTypeName(),
                        ruleInput.getValue("isArray"),
                        ruleInput.getValue("recordTypeInfo"),
                        ruleInput.getValue("customDataTypeInfo")
                ))
                .toList();
        // The ",\n" joins sit inside the template's square brackets. With zero inputs the string
        // is empty, which leaves "[\n\n]".
        String ruleInputsString = String.join(",\n", ruleInputStringList);
        com.torneno.core.data.Record[] ruleTestCases = (com.torneno.core.data.Record[]) value[5].getValue();
       List<TestCase> testCases = new ArrayList<>();
        // Test ids are assigned 1, 2, 3 … in the order the existing test records arrive.
        int testIdCounter = 1;
        for (com.torneno.core.data.Record ruleTestCase : ruleTestCases) {
            TestCase testCase = new TestCase();
            testCase.setTestId(testIdCounter);

            // The record is wrapped as a Value so that Data.select can follow key paths. A missing
            // path yields the supplied null value instead of failing.
            Value ruleTestCaseAsValue = ruleTestCase.getType().valueOf(ruleTestCase);
            Value testName = Data.select(ruleTestCaseAsValue, new Value[] {RULE_TEST_CONFIG, Type.STRING.valueOf("Name")}, Type.NULL.nullValue(),context.getSession());
            testCase.setTestCaseName((String) Type.EXPRESSION.cast(testName, context.getSession()).getValue());
            Value inputs = Data.select(ruleTestCaseAsValue, new Value[] {RULE_TEST_CONFIG, RULE_INPUT_TEST_CONFIGS}, Type.NULL.nullValue(), context.getSession());
            // The value path is probed only to decide whether the inputs have values. When it is
            // null, testInputs is left unset on the test case.
            Value inputValues = Data.select(ruleTestCaseAsValue, new Value[] {RULE_TEST_CONFIG, RULE_INPUT_TEST_CONFIGS, VALUE}, Type.NULL.nullValue(), context.getSession());
            if (!inputValues.isNull()) {
                // Maps each nameRef to its raw value. A repeated nameRef keeps the value of its
                // last entry.
                ImmutableDictionary[] ruleInputTestConfigs = (ImmutableDictionary[]) Type.LIST_OF_MAP.cast(inputs, context.getSession()).getValue();
                Map<String, Object> extractedMap = new HashMap<>();
                for (ImmutableDictionary dict: ruleInputTestConfigs) {
                    String nameRef = dict.get("nameRef").toString();
                    Object ruleInputTestConfigValue = dict.get("value");
                    extractedMap.put(nameRef, ruleInputTestConfigValue);
                }
                testCase.setTestInputs(extractedMap);
            }
            Value<com.torneno.core.data.Record> assertions = Data.select(ruleTestCaseAsValue, new Value[] {RULE_TEST_CONFIG, ASSERTIONS}, Type.NULL.nullValue(), context.getSession());
            // A test with no assertions at all is recorded as NO_ERRORS.
            if (assertions.isNull()) {
                testCase.setAssertion("NO_ERRORS");
            } else {
                // resultAssertions is read straight from the record, and null means it is absent.
                // If both it and the expected value are absent, no assertion kind is set.
                Object resultAssertions = assertions.getValue().get("resultAssertions");
                Value expectedValue = Data.select(assertions, new Value[] {EXPECTED_OUTPUT, VALUE}, Type.NULL.nullValue(), context.getSession()).getRuntimeValue();
                // A result assertion takes precedence over an expected output, and in that case
                // the expected output's type is not recorded.
                if (resultAssertions != null) {
                    testCase.setAssertion("RESULT_ASSERTIONS");
                    Value resultAssertionValue = Data.select(assertions, new Value[] {RESULT_ASSERTION}, Type.NULL.nullValue(), context.getSession()).getRuntimeValue();
                    testCase.setAssertionExpression((String) Type.EXPRESSION.cast(resultAssertionValue, context.getSession()).getValue());
                } else if (!expectedValue.isNull()) {
                    Value expectedType = Data.select(assertions, new Value[] {EXPECTED_OUTPUT, TYPE}, Type.NULL.nullValue(), context.getSession()).getRuntimeValue();
                    testCase.setAssertion("EXPECTED_OUTPUT");
                    testCase.setAssertionExpression((String) Type.EXPRESSION.cast(expectedValue, context.getSession()).getValue());
                    testCase.setType((String) Type.EXPRESSION.cast(expectedType, context.getSession()).getValue());
                }
                // This sets the expected output again only when no result assertion was chosen
                // above, so a result assertion stays the final assertion.
                if (resultAssertions == null && !expectedValue.isNull()) {
                    Value expectedType = Data.select(assertions, new Value[] {EXPECTED_OUTPUT, TYPE}, Type.NULL.nullValue(), context.getSession()).getRuntimeValue();
                    testCase.setAssertion("EXPECTED_OUTPUT");
                    testCase.setAssertionExpression((String) Type.EXPRESSION.cast(expectedValue, context.getSession()).getValue());
                    testCase.setType((String) Type.EXPRESSION.cast(expectedType, context.getSession()).getValue());
                }
            }
            testCases.add(testCase);
            testIdCounter++;
        }

        // Each test becomes one JSON object per line, which matches the JSONL form the prompt asks
        // for in the response.
        StringBuilder allTestCasesJson = new StringBuilder();
        for (TestCase testCase : testCases) {
            allTestCasesJson.append(testCase.toJsonString());
            allTestCasesJson.append("\n");
        }
        String allTestCasesForLLM = " " + allTestCasesJson;

        String expressionRuleInfoInput = String.format(expressionRuleDefinitionTemplate, expressionRuleName, expressionRuleDescription,
                expressionRuleDefinition, ruleInputsString, expressionReturnType);

        Map<String, String> contextmap = new HashMap<>();
        // The tag layout here is what getCleanInput relies on. It needs "<text>" directly before
        // the rule block, "</text>" directly after </ReturnType>, and the existingTests tag
        // appearing first in prose and then as the real opener.
        String text = "Based on the preceding rules from this conversation, generate test cases for the following expression. "
                + " Here is the expression to generate tests for which should be inserted into the <text></text> XML tags: "
                + " <text>" + expressionRuleInfoInput + "</text>. "
                + " Here are the existing tests to be inserted between the <existingTests> XML tags: <existingTests>" + allTestCasesForLLM + "</existingTests>. "
                + " "
                + " Follow all the rules from this conversation."
                + " Remember to pay attention to the requirements defined in the <ResponseFormat> section, particularly that the response should strictly adhere to the JSONL format, consisting only of JSON objects separated by newlines, with no deviations into plain text or other formats.";

        List<ChatMessage> chatMessages = new ArrayList<>();
        // The conversation holds only this one user message, with an empty context map.
        chatMessages.add(new ChatMessage(ChatParticipant.USER, ChatParticipant.LLM, text));
        Conversation conversation = new GenericConversation(chatMessages, contextmap); // payload to be used in the request
        // The audit records the getCleanInput result instead of the full prompt text.
        AuditConfig auditConfig = new AuditConfig(AiAuditor.Feature.TEST_CASE_GENERATION).builder()
                .inputFormatter(this::getCleanInput)
                .build();

        CopilotSendRequest request = new CopilotSendRequest.Builder()
                .conversation(conversation)
                .copilot(copilotIdPicker.pickSupportedCopilotId(TEST_CASE_GENERATION_UUIDS))
                .to(ChatParticipant.USER)
                .audit(auditConfig)
                .build();

        Consumer<Exception> exceptionLogger = e -> LOG.error("Error during TCG Copilot request", e);

        // The request runs asynchronously under the caller's effective username with the one-unit
        // timeout. Errors are only logged by exceptionLogger, and the call returns the UUID for
        // the pending response right away.
        UUID lmResponseRetrievalId = queryLmAsync.queryAsyncCopilotCompletionRequest(context.getEffectiveUsername(), REQUEST_TIMEOUT_MINS, request, handler, exceptionLogger);

        return Type.STRING.valueOf(lmResponseRetrievalId.toString());
    }

    /**
     * A blank or whitespace-only description becomes two quote characters, so the template's
     * description slot reads as an empty JSON string.
     */
    private static String getDescription(ImmutableDictionary expressionRuleInput) {
        String expressionRuleInputDescription = expressionRuleInput.getValue("description").toString();
        if (StringUtils.hasText(expressionRuleInputDescription)) {
            return expressionRuleInputDescription;
        }
        return "\"\"";
    }

    /**
     * Audit formatter that takes the last message's text and keeps only the rule block plus the
     * existing-tests block, concatenated, with each block's tags included.
     */
    private String getCleanInput(Conversation conv) {
        if (conv == null || conv.getMessages() == null || conv.getMessages().isEmpty()) {
            // With nothing to format, the audit input is null.
            return null;
        }

        String output = conv.getMessages().get(conv.getMessages().size() - 1).getText();
        int expRuleBeginIndex = output.indexOf(EXPRESSION_RULE_BEGIN_TAGS);
        int expRuleEndIndex = output.indexOf(EXPRESSION_RULE_END_TAGS);
        // The search restarts just past the first "<existingTests>", which sits in prose, so it
        // finds the real opening tag that precedes the tests.
        int existingTestBeginIndex = output.indexOf(EXISTING_TEST_OPENING_TAG, output.indexOf(EXISTING_TEST_OPENING_TAG) + 1);
        int existingTestRuleEndIndex = output.indexOf(EXISTING_TEST_CLOSING_TAG);
        // If any of the four tags is missing, the whole text is returned untrimmed.
        if (expRuleBeginIndex == -1 || expRuleEndIndex == -1 || existingTestBeginIndex == -1 || existingTestRuleEndIndex == -1) {
            return output;
        }
        // Each end index is extended by its tag's length so that the closing tags stay inside the
        // kept text.
        return output.substring(expRuleBeginIndex, expRuleEndIndex + EXPRESSION_RULE_END_TAGS.length()) +
               output.substring(existingTestBeginIndex, existingTestRuleEndIndex + EXISTING_TEST_CLOSING_TAG.length());
    }
}
