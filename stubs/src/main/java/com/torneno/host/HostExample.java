// Stand-in for the platform that loads this module, doing the host's part and no more: it loads
// TestCaseGenerationSpringConfig with the beans the host supplies, registers the rule file's types,
// runs generateTestCases, polls retrieveTestCases, and activates the save-metrics reaction.
// Arguments: <rule.json> <reply file> [number saved, default all].
package com.torneno.host;

import com.appian.aiservices.audit.AiAuditor;
import com.appian.copilot.consumer.bridge.CopilotRequestBridge;
import com.appian.copilot.providers.CopilotIdPicker;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.fromjson.json.FromJson19r3Function;
import com.torneno.record.domain.RecordTypeDefinition;
import com.torneno.record.service.RecordTypeDefinitionService;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContextFactory;
import com.torneno.testcasegeneration.TestCaseGenerationSpringConfig;
import com.torneno.testcasegeneration.fn.GenerateTestCasesFunction;
import com.torneno.testcasegeneration.fn.RetrieveTestCasesFunction;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.StreamSupport;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class HostExample {
    private static final FromJson19r3Function FROM_JSON = new FromJson19r3Function();

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);
        JsonObject rule = JsonParser.parseString(Files.readString(Path.of(args[0]))).getAsJsonObject();
        try (AnnotationConfigApplicationContext spring = start(rule, Path.of(args[1]))) {
            run(spring, rule, args.length > 2 ? Integer.valueOf(args[2]) : null);
        }
    }

    /**
     * Registers the rule file's types, gives each rule input the typeId of its type (a list type
     * when multiple), and loads the module with the host's beans.
     */
    public static AnnotationConfigApplicationContext start(JsonObject rule, Path replyFile) {
        for (JsonElement cdt : rule.getAsJsonArray("customDataTypes")) {
            Map<String, JsonElement> fields = cdt.getAsJsonObject().getAsJsonObject("fields").asMap();
            Type.register(cdt.getAsJsonObject().get("name").getAsString(), cdt.getAsJsonObject().get("namespace").getAsString(),
                    null, fields.keySet().toArray(String[]::new),
                    fields.values().stream().map(type -> Type.getType(type.getAsString())).toArray(Type[]::new));
        }
        List<RecordTypeDefinition> recordTypes = new ArrayList<>();
        for (JsonElement element : rule.getAsJsonArray("recordTypes")) {
            JsonObject recordType = element.getAsJsonObject();
            List<ReadOnlyRecordSourceField> fields = new ArrayList<>();
            for (JsonElement field : recordType.getAsJsonArray("fields")) {
                JsonObject f = field.getAsJsonObject();
                fields.add(new ReadOnlyRecordSourceField(f.get("name").getAsString(), f.get("uuid").getAsString(), f.get("type").getAsString()));
            }
            String uuid = recordType.get("uuid").getAsString();
            String name = recordType.get("name").getAsString();
            Type.register(name, null, uuid, fields.stream().map(ReadOnlyRecordSourceField::getFieldName).toArray(String[]::new),
                    fields.stream().map(f -> Type.getType(f.getType())).toArray(Type[]::new));
            recordTypes.add(new RecordTypeDefinition(uuid, name, fields));
        }
        for (JsonElement input : rule.getAsJsonArray("ruleInputs")) {
            JsonObject ruleInput = input.getAsJsonObject();
            Type type = Type.getType(ruleInput.get("type").getAsString());
            ruleInput.addProperty("typeId", (ruleInput.get("multiple").getAsBoolean() ? type.listType() : type).getId());
        }
        AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
        spring.registerBean(SecurityContextProvider.class);
        spring.registerBean(RecordTypeDefinitionService.class, () -> new RecordTypeDefinitionService(recordTypes));
        spring.registerBean(CopilotRequestBridge.class, () -> new CopilotRequestBridge(replyFile));
        spring.registerBean(CopilotIdPicker.class, () -> new CopilotIdPicker(Set.of("testCaseGenerationUuidSonnet3")));
        spring.register(TestCaseGenerationSpringConfig.class);
        spring.refresh();
        return spring;
    }

    /** Runs the three jobs as the designer would. */
    private static void run(AnnotationConfigApplicationContext spring, JsonObject rule, Integer saved) throws InterruptedException {
        SpringSecurityContextHelper.setCurrentUsername("designer");
        AppianScriptContext context = AppianScriptContextBuilder.init()
                .bindings(new AppianBindings())
                .serviceContext(ServiceContextFactory.getServiceContext("designer"))
                .buildTop();
        FunctionSupplier functions = spring.getBean(FunctionSupplier.class);
        Value id = generate(functions, rule, context);
        System.out.println("Retrieval id: " + id);
        ImmutableDictionary answer;
        do {
            Thread.sleep(100);
            answer = retrieve(functions, rule, id, context);
        } while (answer.get("success") == Value.TRUE && answer.get("isComplete") == Value.FALSE);
        List<String> audited = AiAuditor.getAudited();
        System.out.println("Audited input: " + audited.get(audited.size() - 1));
        if (answer.get("success") != Value.TRUE) {
            System.out.println("Test case generation failed.");
            return;
        }
        ImmutableDictionary[] testCases = (ImmutableDictionary[]) answer.get("testCases").getValue();
        System.out.println("Generated test cases: " + testCases.length);
        for (ImmutableDictionary testCase : testCases) {
            System.out.println("  " + testCase);
        }

        ReactionFunction reaction = spring.getBeansOfType(ReactionFunction.class).values().stream()
                .filter(r -> r.getKey().equals("generateTestCases_logSaveTestCaseMetricsReaction"))
                .findFirst().orElseThrow();
        reaction.activate(new Value[] {Type.INTEGER.valueOf(saved == null ? testCases.length : saved), Type.INTEGER.valueOf(testCases.length)});
        System.out.println("Metrics recorded: " + ProductMetricsAggregatedDataCollector.getData());
    }

    /** Evaluates generateTestCases on the rule; gives the retrieval id. */
    public static Value generate(FunctionSupplier functions, JsonObject rule, AppianScriptContext context) {
        return functions.get(GenerateTestCasesFunction.FN_ID).eval(new EvalPath(), new Value[] {
                text(rule, "name"), text(rule, "description"), text(rule, "definition"), toValue(rule.get("ruleInputs")),
                text(rule, "returnType"), toValue(rule.get("existingTests"))}, context);
    }

    /** Evaluates retrieveTestCases once, with each rule input wrapped under ruleInput. */
    public static ImmutableDictionary retrieve(FunctionSupplier functions, JsonObject rule, Value id, AppianScriptContext context) {
        Record[] wrapped = Arrays.stream((Record[]) toValue(rule.get("ruleInputs")).getValue())
                .map(ruleInput -> new Record(new String[] {"ruleInput"}, new Value[] {Type.RECORD.valueOf(ruleInput)}))
                .toArray(Record[]::new);
        return (ImmutableDictionary) functions.get(RetrieveTestCasesFunction.FN_ID).eval(new EvalPath(),
                new Value[] {id, Type.RECORD.listType().valueOf(wrapped), text(rule, "definition")}, context).getValue();
    }

    private static Value text(JsonObject rule, String key) {
        return Type.STRING.valueOf(rule.get(key).getAsString());
    }

    /** Every JSON object becomes a Record, every array a list of them; anything else as fromJson reads it. */
    private static Value toValue(JsonElement json) {
        if (json.isJsonObject()) {
            Map<String, JsonElement> fields = json.getAsJsonObject().asMap();
            return Type.RECORD.valueOf(new Record(fields.keySet().toArray(String[]::new),
                    fields.values().stream().map(HostExample::toValue).toArray(Value[]::new)));
        }
        if (json.isJsonArray()) {
            return Type.RECORD.listType().valueOf(StreamSupport.stream(json.getAsJsonArray().spliterator(), false)
                    .map(element -> toValue(element).getValue()).toArray(Record[]::new));
        }
        return FROM_JSON.convertFromJsonToValue(json.toString(), null);
    }
}
