package com.torneno.testcasegeneration.fn;

import com.torneno.calllanguagemodel.functions.LmAsyncResponseCache;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.fromjson.json.FromJson19r3Function;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.service.RecordTypeDefinitionService;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.testcasegeneration.models.TestCase;
import com.torneno.testcasegeneration.util.TestCaseGenerationUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * Sys function polled until an asynchronous language-model request finishes. It returns success
 * false on error and isComplete false while pending. Once the request succeeds it returns
 * isComplete true with only the test cases that passed validation.
 */
public class RetrieveTestCasesFunction extends Function {
    private static final Logger LOG = Logger.getLogger(RetrieveTestCasesFunction.class);
    private static final long serialVersionUID = 1L;
    public static final String FN_NAME = "retrieveTestCases";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private transient SecurityContextProvider securityContextProvider;
    private final transient RecordTypeDefinitionService recordTypeDefinitionService;

    private LmAsyncResponseCache lmAsyncResponseCache;
    private static final String SUCCESS_KEY = "success";
    private static final String IS_COMPLETE_KEY = "isComplete";
    private static final String TEST_CASES_KEY = "testCases";
    public static final String EXPECTED_OUTPUT = "expectedOutput";
    public static final String RESULT_ASSERTIONS = "resultAssertions";
    public static final char JSON_OPEN_BRACKET = '{';
    public static final char JSON_CLOSE_BRACKET = '}';
    private final FromJson19r3Function fromJsonFunction;
    
    public RetrieveTestCasesFunction(
        SecurityContextProvider securityContextProvider,
        LmAsyncResponseCache lmAsyncResponseCache,
        RecordTypeDefinitionService recordTypeDefinitionService,
        FromJson19r3Function fromJsonFunction) {
      this.securityContextProvider = securityContextProvider;
      this.lmAsyncResponseCache = lmAsyncResponseCache;
      this.recordTypeDefinitionService = recordTypeDefinitionService;
      this.fromJsonFunction = fromJsonFunction;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    	// The three arguments are the retrieval id as UUID text, the rule input records, and the
    	// rule definition expression. UUID.fromString throws on malformed text.
    	check(value, 3, 3);
        
        // Variables
        UUID lmResponseRetrievalId = UUID.fromString(value[0].toString()); // Claude response retrieval id
        // A status other than ERROR or SUCCESS falls through to the final response with isComplete
        // false, so the caller keeps polling.
        LmAsyncResponseCache.LmAsyncResponse lmAsyncResponse = lmAsyncResponseCache.get(lmResponseRetrievalId);
        String expressionRuleDefinition = value[2].toString();

        // Case 1 - An error occurred while querying the LLM
        if (lmAsyncResponse.getStatus() == LmAsyncResponseCache.LmAsyncResponse.Status.ERROR) {
        	LOG.warn(String.format("The following error occurred while querying the LLM: %s", lmAsyncResponse.getErrorMessage()));
        	ImmutableDictionary errorResponseDict = new ImmutableDictionary(
            	new String[] {SUCCESS_KEY},
            	new Value[] { Value.FALSE });
        	return Type.MAP.valueOf(errorResponseDict);
        }

        // Case 2 - The LLM response has been received
        if (lmAsyncResponse.getStatus() == LmAsyncResponseCache.LmAsyncResponse.Status.SUCCESS) {
	        // Get the LLM output
	        String promptOutput = lmAsyncResponse.getLmOutput();
	
	        // Store the extracted test cases from the Claude prompt output
	        List<TestCase> testCases = new ArrayList<>();

	        // The rule inputs data passed to the function
	        com.torneno.core.data.Record[] ruleInputsData = (com.torneno.core.data.Record[]) value[1].getValue();

	        // Map of rule input name to the rule input's record
	        Map<String, com.torneno.core.data.Record> ruleInputsDataMap = new HashMap<>();
	        
	        // Each record in value[1] wraps the rule input under "ruleInput". The name, id, typeId
	        // and multiple fields are all read from that inner record.
	        List<com.torneno.core.data.Record> ruleInputsList = Arrays.stream(ruleInputsData)
                .map(record -> (com.torneno.core.data.Record) record.getValue("ruleInput").getValue())
                .toList();

	        // Map of rule input name to rule input ID as an integer (used when building the test input dictionaries)
	        Map<String, Integer> ruleInputIdsMap = new HashMap<>();
			for (com.torneno.core.data.Record ruleInput : ruleInputsList) {
				// A duplicate name keeps the last record. A non-numeric id throws
				// NumberFormatException out of eval.
				ruleInputIdsMap.put(ruleInput.getValue("name").toString(), Integer.parseInt(ruleInput.getValue("id").toString()));
				ruleInputsDataMap.put(ruleInput.getValue("name").toString(), ruleInput);
			}
			
			// Extract test cases from the JSON string and insert into the testCases array
	        extractTestCases(context, promptOutput, testCases, ruleInputsDataMap);
	        
	        List<ImmutableDictionary> testCasesDicts = new ArrayList<>();
	        // Each case either becomes one dictionary or is dropped. A case that throws is logged
	        // and skipped, and the others still go through.
	        for (TestCase testCase : testCases) {
	        	boolean testCaseIsValid = true;
	            // New bindings per test case, so one case's rule inputs never take part in another
	            // case's evaluations.
	            AppianBindings bindings = new AppianBindings();
	            try {
	            	// keys and values lists will be used to construct the dictionary for each individual test case
		            List<String> keys = new ArrayList<>();
		            List<Value> values =  new ArrayList<>();
		            List<ImmutableDictionary> ruleInputTestConfigs = new ArrayList<>();
		            
		            // Set name key-value pair
		            keys.add("name");
		            values.add(Type.STRING.valueOf(testCase.getTestCaseName()));
		            
		            // Map loop for test configs
		            for (Map.Entry<String, Object> entry: testCase.getTestInputs().entrySet()) {
		            	// Extract bindings and set string values
	                    String ruleInputName = entry.getKey();
	                    // A null input stays null. isValidExpression reports null as valid with a
	                    // null result, so the input is bound as null.
	                    String entryValueExpression = entry.getValue() == null ? null : entry.getValue().toString();
	                    ruleInputTestConfigs.add(new ImmutableDictionary(new String[] {"id", "nameRef", "value"}, 
	                    							new Value[] {Type.INTEGER.valueOf(ruleInputIdsMap.get(ruleInputName)), 
	                    										Type.STRING.valueOf(ruleInputName), 
	                    										Type.EXPRESSION.valueOf(entryValueExpression)}));
	                    
                        // Check if the expression is valid
                        Pair<Boolean, Value> isValidExpressionResult = isValidExpression(entryValueExpression, bindings);
                        // An invalid input does not stop the loop. The remaining inputs are still
                        // configured and bound, but the whole case is left out at the end.
                        if (isValidExpressionResult.getLeft()) {
                       		// Bind the test inputs as an RI bind
                       		bindings.set(Domain.RI, ruleInputName, isValidExpressionResult.getRight());
                        } else {
                       		testCaseIsValid = false;
                        }
	                }
	                		            	
		            // Set ruleInputTestConfigs list of dictionary
		            keys.add("ruleInputTestConfigs");
		            values.add(Type.LIST_OF_MAP.valueOf(ruleInputTestConfigs.toArray(new ImmutableDictionary[0])));
		            	            
		            // Set assertion criteria key
		            String assertion = convertAssertionCriteria(testCase.getAssertion());
		            keys.add("assertionCriteria");
		            values.add(Type.STRING.valueOf(assertion));
		            
		            // Apply test case config logic if there is assertion criteria and assertion expression
		            if (!Strings.isNullOrEmpty(assertion) && StringUtils.hasText(testCase.getAssertionExpression())) {
		            	// Apply type, schema conversions (RESULT_ASSERTIONS)
		            	if (assertion.equals("RESULT_ASSERTIONS")) {
		                	// Need to add the resultAssertion as a string
	                        keys.add("resultAssertions");
			            	values.add(Type.STRING.valueOf(testCase.getAssertionExpression()));
		                    
			            	// Bind the rule output as a TEST bind. Check if it is valid first
		                    Pair<Boolean, Value> ruleDefResult = isValidExpression(expressionRuleDefinition, bindings);
		                    if (ruleDefResult.getLeft()) {
		                   		// Bind the evaluated rule output
		                    	Pair<Boolean, Value> result = isValidExpression(expressionRuleDefinition, bindings);
		                   		bindings.set(Domain.TEST, "output", result.getRight());
		                    } else {
		                   		bindings.set(Domain.TEST, "output", Value.getNull());
		                    }
		                } else if (assertion.equals("EXPECTED_OUTPUT")) {
		                	// Convert the type from Claude returned type name to the appianTypeName
		                    Type type = convertType(testCase.getType());
		                    
		                    // The expectedOutput value + label are stored in an ImmutableDictionary
		                    ImmutableDictionary expected = new ImmutableDictionary(
		                        new String[] {"type", "runtimeType", "value"},
		                    	new Value[] { Type.TYPE.valueOf(type), Type.TYPE.valueOf(type), Type.EXPRESSION.valueOf(testCase.getAssertionExpression()) });
	
		                    // The type and value appear twice: inside the expectedOutput map and
		                    // again as the top-level keys type, runtimeType and value.
		                    keys.add(EXPECTED_OUTPUT);
		                    values.add(Type.MAP.valueOf(expected));

		                    // Add the type token, runtimeType token, the value of the token
		                    keys.add("type");
		                    values.add(Type.TYPE.valueOf(type));
		                    keys.add("runtimeType");
		                    values.add(Type.TYPE.valueOf(type));
		            		keys.add("value");

		                    // A Boolean expected value is fixed here from the text. Any text other
		                    // than the two matched strings gives FALSE.
		                    if ("Boolean".equals(testCase.getType())) {
		                        values.add(testCase.getAssertionExpression().equals("true") || testCase.getAssertionExpression().equals("Value.TRUE") ? Value.TRUE : Value.FALSE);
		                    } else {
		                        // Non-boolean values use the Value that getTestCase read from the
		                        // same JSON. It stays null when that conversion returned nothing.
		                        values.add(testCase.getAssertionExpressionValue());
		                    }
	
		            		keys.add("isArray");
		            		values.add(testCase.isArray() ? Value.TRUE : Value.FALSE);
		            	}	            	
		            	
		                // Check that the assertion expression is valid, unless the assertion type is boolean
		                if (!(testCase.getType() != null && testCase.getType().equals("Boolean"))) {
		                    if (!isValidExpression(testCase.getAssertionExpression(), bindings).getLeft()) {
		                    	testCaseIsValid = false;
		                    }
		                } 
		            }
		            
		            // keys and values are always appended in pairs, so their indexes line up when
		            // the dictionary is built.
		            if (testCaseIsValid) {
		           		// Only add the test case if it is valid
		           		testCasesDicts.add(new ImmutableDictionary(
	           					keys.toArray(new String[0]), values.toArray(new Value[0])));
		            }
	            } catch (Exception ex) {
	            	LOG.warn(String.format("An error occurred while trying to extract the test case: \"%s\"", testCase.toString()), ex);
	            }
	        }

	        // Recorded once per successful retrieval, even when every test case was dropped.
	        ProductMetricsAggregatedDataCollector.recordData("expressionRuleDesigner.testCases.generateTestCases.success");
	        
	        // Construct the map for response
	        Value testCasesDict = Type.LIST_OF_MAP.valueOf(testCasesDicts.toArray(new ImmutableDictionary[0]));
	        ImmutableDictionary responseDict = new ImmutableDictionary(
	          new String[] {IS_COMPLETE_KEY, TEST_CASES_KEY, SUCCESS_KEY},
	          new Value[] { Value.TRUE, testCasesDict, Value.TRUE });

	        // Return is complete and testCasesDicts dictionary value
	        return Type.MAP.valueOf(responseDict);
        }
        
        // Provides value used for polling until Claude query completes
        ImmutableDictionary responseDict = new ImmutableDictionary(
          new String[] {IS_COMPLETE_KEY, SUCCESS_KEY},
          new Value[] { Value.FALSE, Value.TRUE });
        return Type.MAP.valueOf(responseDict);
    }

    
    /**
     * Collects each balanced {...} block in the free-text output, possibly spanning several lines,
     * and appends one TestCase per block. A block that fails is logged and skipped. A reader
     * failure logs and ends the scan.
     */
    public void extractTestCases(AppianScriptContext context, String promptOutput, List<TestCase> testCases, Map<String, com.torneno.core.data.Record> ruleInputsMap) {
        try (BufferedReader br = new BufferedReader(new StringReader(promptOutput))) {
            StringBuilder jsonBuilder = new StringBuilder();  // Store potential JSON strings
            String line;
            int jsonBracketCounter = 0; // Track JSON presence with bracket count
  
            // Go line by line to extract test cases from the Claude response
            while ((line = br.readLine()) != null) {
                // Remove surrounding whitespace
                String trimmedLine = line.trim();
                // Lines are trimmed and joined without separators. For example, the three lines
                // "{", "  \"a\": 1" and "}" become {"a": 1}.
                StringBuilder lineBuilder = new StringBuilder();

                // Start index to extract the JSON substring
                int startIndex = 0; 
                // Find the first open bracket 
                if (jsonBracketCounter == 0) {
                    // Text before the first brace is skipped only when no block is open. Inside an
                    // open block the whole line is kept from index 0. With no block open and no
                    // brace, indexOf gives -1 and the line is ignored.
                    startIndex = trimmedLine.indexOf(JSON_OPEN_BRACKET); 
                }

                // Add character by character 
                if (startIndex != -1) {
                    for (int i = startIndex; i < trimmedLine.length(); i++) {
                        char charAtIndex = trimmedLine.charAt(i);
                        lineBuilder.append(charAtIndex);
                        if (charAtIndex == JSON_OPEN_BRACKET) {
                            // Start of JSON detected, increment bracket count
                            jsonBracketCounter++;
                        } else if (charAtIndex == JSON_CLOSE_BRACKET) {
                            // End of JSON detected, decrement bracket count
                            jsonBracketCounter--;
                            // At the closing brace the scan goes on from the next open brace on
                            // the same line, so a second block there is read too.
                            if (jsonBracketCounter == 0) {
                                // Add the extracted JSON substring and reset builders
                                String completeJson = jsonBuilder.append(lineBuilder).toString();
                                // Both builders are reset so the append after the loop adds
                                // nothing more for this line.
                                jsonBuilder = new StringBuilder();
                                lineBuilder = new StringBuilder();
                                // Handle the complete JSON string
                                try {
                                // Add the test case to testCases
                                testCases.add(getTestCase(formatJsonWithTestInputs(completeJson, ruleInputsMap), context));
                                } catch (Exception e) {
                                	LOG.warn(String.format("An error occurred while trying to process a test case: \"%s\"", completeJson), e);
                                }
                                i = trimmedLine.indexOf(JSON_OPEN_BRACKET, i + 1) - 1;
                                if (i < 0) {
                                	break;
                                }
                            } 
                        }
                    }
                } 
                // Carries the partial text of a block that is still open into the next line.
                jsonBuilder.append(lineBuilder);
            }
        } catch (Exception e) {
            LOG.warn(String.format("An error occurred while trying to extract the response: \"%s\"", promptOutput), e);
        }
    }

    /* 
     * Formats record type and CDT entries in testInputs as expression strings
     */
    private String formatJsonWithTestInputs(String jsonString, Map<String, com.torneno.core.data.Record> ruleInputsMap) throws Exception {
        // Rewrites each testInputs entry whose rule input type is not a system type into an
        // expression string, and leaves system-type entries as they are. Every key in testInputs
        // is looked up in ruleInputsMap.
        JsonObject testCaseJson = JsonParser.parseString(jsonString).getAsJsonObject();
        JsonObject testInputs = testCaseJson.getAsJsonObject("testInputs");

        for (String testInputName : testInputs.keySet()) {
            com.torneno.core.data.Record ruleInput = ruleInputsMap.get(testInputName);
            boolean isArray = ruleInput.get("multiple").equals(Value.TRUE.getValue());
            String testInputTypeId = ruleInput.getValue("typeId").toString();

            // typeId is read as text and parsed to an integer type id.
            Type inputType = Type.getType(Integer.parseInt(testInputTypeId));
            JsonElement testInput = testInputs.get(testInputName);

            if (!inputType.isSystemType()) {
                if (isArray) {
                    inputType = inputType.typeOf();
                }

                // A primitive is reparsed as JSON text. The literal string "null" is left as is
                // and skipped.
                if (testInput.isJsonPrimitive()) {
                    if (Objects.equals(testInput.getAsString(), "null")) {
                        continue;
                    }
                    testInput = JsonParser.parseString(testInput.getAsString());
                }

                // Check if record type
                try {
                    // ObjectNotFoundException means no record type has this UUID, and the catch
                    // formats the input as a CDT instead.
                    ReadOnlyRecordTypeDefinition recordTypeDefinition = recordTypeDefinitionService.getByUuid_readOnly(inputType.toString());

                    // A JSON null is stored as the expression text "null".
                    if (testInput.isJsonNull()) {
                        testInputs.addProperty(testInputName, "null");
                        continue;
                    }

                    // Handle arrays
                    if (isArray) {
                        if (!testInput.isJsonArray() || testInput.isJsonNull()) {
                            throw new Exception("JSON Array expected for array-type rule input");
                        }
                        List<String> recordTypeExpressionList = new LinkedList<>();
                        JsonArray recordTypeJsonList = testInput.getAsJsonArray();
                        
                        // Format all record types in array
                        for (JsonElement element : recordTypeJsonList) {
                            recordTypeExpressionList.add(TestCaseGenerationUtils.formatRecordType(element.getAsJsonObject(), recordTypeDefinition));
                        }
                        
                        // Create array format
                        String recordTypeListExpression = String.format("{%s}", String.join(", ", recordTypeExpressionList));
                        testInputs.addProperty(testInputName, recordTypeListExpression);
                        continue;
                    }

                    // Single value case
                    String recordTypeExpression = TestCaseGenerationUtils.formatRecordType(testInput.getAsJsonObject(), recordTypeDefinition);
                    testInputs.addProperty(testInputName, recordTypeExpression);
                } catch (ObjectNotFoundException e) {
                    // Handle CDT array case. A JSON null goes on to the single case and gives "null".
                    if (isArray && !testInput.isJsonNull()) {
                        if (!testInput.isJsonArray() || testInput.isJsonNull()) {
                            throw new Exception("JSON Array expected for array-type rule input");
                        }
                        List<String> cdtExpressionList = new LinkedList<>();
                        
                        for (JsonElement element : testInput.getAsJsonArray()) {
                            cdtExpressionList.add(TestCaseGenerationUtils.formatCustomDataType(element.getAsJsonObject(), inputType));
                        }
                        
                        String cdtListExpression = String.format("{%s}", String.join(", ", cdtExpressionList));
                        testInputs.addProperty(testInputName, cdtListExpression);
                        continue;
                    }

                    // Single CDT case
                    String cdtExpression = testInputs.get(testInputName).isJsonNull() ? "null" :
                        TestCaseGenerationUtils.formatCustomDataType(testInput.getAsJsonObject(), inputType);
                    testInputs.addProperty(testInputName, cdtExpression);
                }
            }
        }

        // Serialized back to text for Gson in getTestCase.
        return testCaseJson.toString();
    }

    /* 
     * This function takes a json string, and returns the corresponding testCase object
     */
    private TestCase getTestCase(String completeJson, AppianScriptContext context) throws Exception {
        Gson gson = new Gson();
        // Gson fills TestCase fields by matching JSON member names.
        TestCase testCase = gson.fromJson(completeJson, TestCase.class);
        
        // Extract the assertion expression value and include it in the TestCase object
		Value value = fromJsonFunction.convertFromJsonToValue(completeJson, context); 
		if (value != null) {
		    ImmutableDictionary configDictionary = (ImmutableDictionary) Type.MAP.castStorage(value, context);
		    testCase.setAssertionExpressionValue(configDictionary.get("AssertionExpression"));
		}
        return testCase;
    }

     /*
     * Converts the given test case assertion criteria to its criteria name.
     */
    private static String convertAssertionCriteria(String originalAssertionCriteria) {
        // Accepts either the criteria name or its descriptive sentence. Unknown text throws, and a
        // null argument fails in the string switch.
        switch (originalAssertionCriteria) {
            // expectedOutput case
            case "EXPECTED_OUTPUT":
            case "Test output matches the asserted output":
                return "EXPECTED_OUTPUT";
            // resultAssertion case
            case "RESULT_ASSERTIONS":
            case "Test will pass when a user-defined expression evaluates to true":
                return "RESULT_ASSERTIONS";
            case "NO_ERRORS":
            case "Test will pass when the expression evaluates without errors":
                return "NO_ERRORS";
            default:
                throw new RuntimeException("invalid assertion criteria!");
        }
    }

    /*
     * Takes the given test case type, and converts it to the appian type token.
     * Falls back to Variant for missing or unknown types.
     */
    private static Type convertType(String originalType) {
        // A null or empty type gives Variant.
        if (originalType == null || originalType.isEmpty()) {
            return Type.getType("Variant"); 
        }

        try {
            // Matching ignores case, so "TEXT" and "text" both give Text. Unlisted names give
            // Variant.
            switch (originalType.toLowerCase()) {
                case "text":
                    return Type.getType("Text");
                case "date":
                    return Type.getType("Date");
                case "boolean":
                    return Type.getType("Boolean");
                case "integer":
                    return Type.getType("Integer");
                case "decimal":
                    return Type.getType("Decimal");
                default:
                    return Type.getType("Variant");
            }
        } catch (Exception ex) {
            return Type.getType("Variant");
        }
    }

    /*
     * Check if the assertion expression is valid. Want to remove test cases that
     * fail this check.
     */
    public static Pair<Boolean, Value> isValidExpression(String expression, AppianBindings bindings) {
    	// If there is no expression, just say it is valid
    	if (expression == null) {
    		return Pair.of(true, null);
    	}

        try {
            Parse parse = ParseFactory.create(expression);
            ServiceContext currentContext = ServiceContextFactory.getServiceContext(SpringSecurityContextHelper.getCurrentUsername());
            ServiceContextFactory.populateServiceContextI18nSettings(currentContext);

            AppianScriptContext appianScriptContext = AppianScriptContextBuilder.init()
                    .bindings(bindings)
                    .serviceContext(currentContext)
                    .buildTop();
                    
            return Pair.of(true, parse.eval(appianScriptContext));
        } catch (RuntimeException | ScriptException e) {
            LOG.debug("An expression was removed from claude response because its syntax was invalid: Expression was [ " + expression + " ].");
            return Pair.of(false, null);
        }
    }
}
