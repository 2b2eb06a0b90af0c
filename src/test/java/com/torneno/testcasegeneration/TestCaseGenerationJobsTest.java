/*
 * Runs the three test-case-generation jobs through the Spring context that HostExample starts on
 * the example rule, with CopilotRequestBridge answering from a reply file that each test rewrites
 * before it calls generate. A generate call returns a request id at once, and the bridge then
 * audits the prompt and reads the file in the background. awaitReply polls LmAsyncResponseCache
 * until that id leaves PENDING, and retrieve then turns the reply into test-case dictionaries. All
 * tests share the static context, the reply path, AiAuditor's list and the metrics counts, so the
 * checks look at the last audited entry or at count differences rather than at totals.
 */
package com.torneno.testcasegeneration;

import com.appian.aiservices.audit.AiAuditor;
import com.torneno.calllanguagemodel.functions.LmAsyncResponseCache;
import com.torneno.calllanguagemodel.functions.LmAsyncResponseCache.LmAsyncResponse.Status;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.host.HostExample;
import com.torneno.record.service.RecordTypeDefinitionService;
import com.torneno.services.ServiceContextFactory;
import com.torneno.testcasegeneration.util.TestCaseGenerationUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The three jobs through TestCaseGenerationSpringConfig as the host loads it, on the example rule. */
class TestCaseGenerationJobsTest {
    /**
     * Must be the uuid of the Customer record type that the host registers, since the formatting
     * test looks it up with getByUuid_readOnly.
     */
    private static final String CUSTOMER_UUID = "6f1c2a9e-3b4d-4e5f-8a7b-0c1d2e3f4a5b";
    /**
     * The quoted type reference that every formatted Address value begins with.
     */
    private static final String ADDRESS = "'type!{urn:com:example:types}Address'";
    private static final String SUCCESS_METRIC = "expressionRuleDesigner.testCases.generateTestCases.success";

    /**
     * Set once in start and shared by every test; reply is the file that CopilotRequestBridge
     * returns as the model's text.
     */
    private static JsonObject rule;
    private static Path reply;
    private static AnnotationConfigApplicationContext spring;
    private static AppianScriptContext context;

    @BeforeAll
    static void start() throws Exception {
        // Read relative to the working directory, so the tests must run from the folder that holds
        // example/.
        rule = JsonParser.parseString(Files.readString(Path.of("example/rule.json"))).getAsJsonObject();
        // A list input, to show the list rules of both functions.
        rule.getAsJsonArray("ruleInputs").add(JsonParser.parseString(
                "{\"id\": 4, \"name\": \"visits\", \"description\": \"\", \"type\": \"Address\", \"multiple\": true}"));
        // A fresh temporary directory each run; the file itself is written by each test before it
        // generates.
        reply = Files.createTempDirectory("tcg").resolve("reply.jsonl");
        spring = HostExample.start(rule, reply);
        // Expressions are evaluated as the "designer" user with empty bindings.
        context = AppianScriptContextBuilder.init().serviceContext(ServiceContextFactory.getServiceContext("designer")).buildTop();
    }

    @AfterAll
    static void stop() {
        spring.close();
    }

    @Test
    void generateTestCasesDescribesTheRuleAndAuditsOnlyItsBlocks() throws Exception {
        // An empty reply lets the request end quickly; this test checks only the prompt.
        Files.writeString(reply, "");
        Value id = generate();

        // QueryLmAsync stores the id as PENDING before it returns, so the entry is there even
        // though no reply has been read yet.
        assertNotNull(spring.getBean(LmAsyncResponseCache.class).get(UUID.fromString(id.toString())));
        // The audit happens inside the background send, so waiting guarantees that this prompt is
        // the last audited entry.
        awaitReply(id);
        List<String> audited = AiAuditor.getAudited();
        String prompt = audited.get(audited.size() - 1);
        assertTrue(prompt.startsWith("<text><ExpressionRuleName> greetCustomer </ExpressionRuleName>"), prompt);
        assertTrue(prompt.endsWith("\n</existingTests>"), prompt);
        assertTrue(prompt.contains("\"name\": address,\n        \"description\": \"\",\n        \"type\": Address,\n"
                + "        \"array\": false,\n        \"recordTypeInfo\": null,\n        \"customDataTypeInfo\": {\"fields\":["
                + "{\"name\":\"street\",\"type\":\"Text\"},{\"name\":\"city\",\"type\":\"Text\"},{\"name\":\"zip\",\"type\":\"Integer\"}],"
                + "\"namespace\":\"urn:com:example:types\"}"), prompt);
        assertTrue(prompt.contains("\"type\": Customer,\n        \"array\": false,\n        \"recordTypeInfo\": {\"fields\":["
                + "{\"name\":\"id\",\"type\":\"Integer\"},{\"name\":\"name\",\"type\":\"Text\"}],\"uuid\":\"" + CUSTOMER_UUID + "\"},\n"
                + "        \"customDataTypeInfo\": null"), prompt);
        // The visits input added in start, marked as a list.
        assertTrue(prompt.contains("\"array\": true,\n        \"recordTypeInfo\": null,\n        \"customDataTypeInfo\": {\"fields\""), prompt);
        // Existing tests come right after the return type, each written as TestCase JSON, starting
        // with testId 1.
        assertTrue(prompt.contains("</ReturnType></text><existingTests> {\"testId\":1,\"testCaseName\":\"Hello to Ann in Oslo\""), prompt);
        // The address expression is a JSON string, so its inner quotes appear escaped.
        assertTrue(prompt.contains("\"address\":\"" + ADDRESS + "(city: \\\"Oslo\\\")\""), prompt);
        assertTrue(prompt.contains("\"assertion\":\"EXPECTED_OUTPUT\",\"assertionExpression\":\"\\\"Hello, Ann of Oslo\\\"\",\"type\":\"Text\""), prompt);
        assertTrue(prompt.contains("{\"testId\":2,\"testCaseName\":\"Greeting comes first\",\"testInputs\":{\"greeting\":\"\\\"Hi\\\"\"},"
                + "\"assertion\":\"RESULT_ASSERTIONS\",\"assertionExpression\":\"test!output <> \\\"\\\"\""), prompt);
    }

    @Test
    void retrieveTestCasesKeepsTheCasesThatEvaluate() throws Exception {
        Files.copy(Path.of("example/reply.jsonl"), reply, StandardCopyOption.REPLACE_EXISTING);
        // The count is shared by all tests, so the check compares against this baseline plus one
        // rather than against a fixed total.
        int successes = ProductMetricsAggregatedDataCollector.getData().getOrDefault(SUCCESS_METRIC, 0);

        ImmutableDictionary[] testCases = testCases(generate());

        assertEquals(2, testCases.length);
        ImmutableDictionary expected = testCases[0];
        assertEquals("Hi to Bo in Rome", expected.get("name").toString());
        // Inputs come in rule-input order; record fields are keyed by their field references and
        // joined with ", ", while custom data type fields are joined with ",".
        assertEquals(List.of("greeting=\"Hi\"", "address=" + ADDRESS + "(street: \"Via Roma 1\",city: \"Rome\",zip: 100)",
                "customer='recordType!{" + CUSTOMER_UUID + "}Customer'("
                        + "'recordType!{" + CUSTOMER_UUID + "}Customer.fields.{a1b2c3d4-0001-4000-8000-000000000001}id': 2, "
                        + "'recordType!{" + CUSTOMER_UUID + "}Customer.fields.{a1b2c3d4-0002-4000-8000-000000000002}name': \"Bo\")"),
                inputs(expected));
        assertEquals("EXPECTED_OUTPUT", expected.get("assertionCriteria").toString());
        assertEquals("\"Hi, Bo of Rome\"", expected.get("value").toString());
        // The reply's "Text" type resolves to Type.STRING.
        assertSame(Type.STRING, expected.get("type").getValue());
        ImmutableDictionary asserted = testCases[1];
        assertEquals("Output names the customer", asserted.get("name").toString());
        assertEquals("RESULT_ASSERTIONS", asserted.get("assertionCriteria").toString());
        assertEquals("test!output = \"Welcome, Cy of Lima\"", asserted.get("resultAssertions").toString());
        assertEquals(successes + 1, ProductMetricsAggregatedDataCollector.getData().get(SUCCESS_METRIC));
    }

    @Test
    void retrieveTestCasesWritesListsNullsAndBooleans() throws Exception {
        // The reply is two objects joined by "}, {" rather than a JSON array. The address is JSON
        // null and the customer is the text "null", and the second case gives no type.
        Files.writeString(reply, "{\"testCaseName\": \"Nobody\", \"testInputs\": {\"greeting\": \"\\\"Yo\\\"\", \"address\": null, "
                + "\"customer\": \"null\", \"visits\": [{\"city\": \"Bergen\"}, {\"zip\": 20100, \"city\": \"Turku\"}]}, "
                + "\"assertion\": \"EXPECTED_OUTPUT\", \"assertionExpression\": \"true\", \"type\": \"Boolean\"}, {\n"
                + "\"testCaseName\": \"Untyped\", \"testInputs\": {\"greeting\": \"\\\"Yo\\\"\"},\n"
                + "\"assertion\": \"EXPECTED_OUTPUT\", \"assertionExpression\": \"\\\"Yo\\\"\"}\n");

        ImmutableDictionary[] testCases = testCases(generate());

        assertEquals(2, testCases.length);
        assertEquals("Untyped", testCases[1].get("name").toString());
        // A case without a type is typed as VARIANT.
        assertSame(Type.VARIANT, testCases[1].get("type").getValue());
        // Both null forms become null inputs. Each list element keeps the field order of its JSON
        // (zip before city), not the type's order.
        assertEquals(List.of("greeting=\"Yo\"", "address=null", "customer=null",
                "visits={" + ADDRESS + "(city: \"Bergen\"), " + ADDRESS + "(zip: 20100,city: \"Turku\")}"), inputs(testCases[0]));
        // "true" with type Boolean evaluates to the shared Value.TRUE instance.
        assertSame(Value.TRUE, testCases[0].get("value"));
    }

    @Test
    void retrieveTestCasesAnswersPendingThenFailed() throws Exception {
        Files.deleteIfExists(reply);
        // Reading a named pipe blocks until a writer opens and closes it, so the request stays
        // PENDING while retrieve is called.
        new ProcessBuilder("mkfifo", reply.toString()).start().waitFor();
        Value pending = generate();
        ImmutableDictionary answer = retrieve(pending);
        assertSame(Value.FALSE, answer.get("isComplete"));
        assertSame(Value.TRUE, answer.get("success"));
        // Opening the pipe for writing and closing it releases the blocked read with empty text;
        // without it, the background task would wait until the timeout.
        Files.writeString(reply, "");
        awaitReply(pending);

        // With no file, the bridge's read throws, so the request ends as ERROR.
        Files.delete(reply);
        Value failed = generate();
        awaitReply(failed);
        answer = retrieve(failed);
        assertSame(Value.FALSE, answer.get("success"));
        // The failed answer has no isComplete key, so get gives Java null.
        assertNull(answer.get("isComplete"));
    }

    @Test
    void saveMetricsReactionRecordsOneBucket() {
        // The reaction is found by its key among all ReactionFunction beans.
        ReactionFunction reaction = spring.getBeansOfType(ReactionFunction.class).values().stream()
                .filter(r -> r.getKey().equals("generateTestCases_logSaveTestCaseMetricsReaction"))
                .findFirst().orElseThrow();
        String save = "expressionRuleDesigner.testCases.generateTestCases.save";

        // The first argument is the saved count and the second the generated count. 7 of 7 counts
        // as all, 11 of 20 as 10plus, 10 as 6to10, 5 as 1to5, and 0 records nothing.
        assertRecords(reaction, 7, 7, save + ".all");
        assertRecords(reaction, 11, 20, save + ".10plus");
        assertRecords(reaction, 10, 20, save + ".6to10");
        assertRecords(reaction, 5, 20, save + ".1to5");
        assertRecords(reaction, 0, 20, null);
        // A single argument is rejected, since the reaction takes both counts.
        assertThrows(ParameterCountException.class, () -> reaction.activate(new Value[] {Type.INTEGER.valueOf(1)}));
    }

    @Test
    void formattingQuotesTextAndKeepsOnlyKnownFields() throws Exception {
        JsonObject json = JsonParser.parseString("{\"street\": \"a\\\"b\", \"floor\": 3, \"zip\": null}").getAsJsonObject();
        // The inner quote is doubled, floor is dropped because Address has no such field, and a
        // JSON null stays null.
        assertEquals(ADDRESS + "(street: \"a\"\"b\",zip: null)",
                TestCaseGenerationUtils.formatCustomDataType(json, Type.getType("Address")));

        json = JsonParser.parseString("{\"nickname\": \"Al\"}").getAsJsonObject();
        // A record with no known field still gives the type reference with empty parentheses.
        assertEquals("'recordType!{" + CUSTOMER_UUID + "}Customer'()", TestCaseGenerationUtils.formatRecordType(json,
                spring.getBean(RecordTypeDefinitionService.class).getByUuid_readOnly(CUSTOMER_UUID)));
    }

    /**
     * Compares the whole metrics map, so any other key that changes also fails the check; a null
     * bucket means the map must stay as it was.
     */
    private static void assertRecords(ReactionFunction reaction, int saved, int generated, String bucket) {
        Map<String, Integer> expected = new HashMap<>(ProductMetricsAggregatedDataCollector.getData());
        if (bucket != null) {
            expected.merge(bucket, 1, Integer::sum);
        }
        reaction.activate(new Value[] {Type.INTEGER.valueOf(saved), Type.INTEGER.valueOf(generated)});
        assertEquals(expected, ProductMetricsAggregatedDataCollector.getData());
    }

    private static Value generate() {
        return HostExample.generate(spring.getBean(FunctionSupplier.class), rule, context);
    }

    private static ImmutableDictionary retrieve(Value id) {
        return HostExample.retrieve(spring.getBean(FunctionSupplier.class), rule, id, context);
    }

    /**
     * Fails unless the reply has been read and parsed by the time retrieve is called.
     */
    private static ImmutableDictionary[] testCases(Value id) throws InterruptedException {
        awaitReply(id);
        ImmutableDictionary answer = retrieve(id);
        assertSame(Value.TRUE, answer.get("isComplete"));
        return (ImmutableDictionary[]) answer.get("testCases").getValue();
    }

    /**
     * Polls at most 100 times, 50 ms apart (about 5 seconds), and returns quietly if the id is
     * still PENDING, leaving the caller's assertions to fail.
     */
    private static void awaitReply(Value id) throws InterruptedException {
        LmAsyncResponseCache cache = spring.getBean(LmAsyncResponseCache.class);
        for (int i = 0; i < 100 && cache.get(UUID.fromString(id.toString())).getStatus() == Status.PENDING; i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Writes each input config as nameRef=value, in the order retrieve returned them.
     */
    private static List<String> inputs(ImmutableDictionary testCase) {
        return Arrays.stream((ImmutableDictionary[]) testCase.get("ruleInputTestConfigs").getValue())
                .map(input -> input.get("nameRef") + "=" + input.get("value"))
                .toList();
    }
}
