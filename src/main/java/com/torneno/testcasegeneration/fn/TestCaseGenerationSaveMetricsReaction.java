package com.torneno.testcasegeneration.fn;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;

import java.util.Objects;

/**
* This is used in the fn:generateTestCases to record metrics about the # of test cases the user decided to save
*/
public class TestCaseGenerationSaveMetricsReaction implements ReactionFunction {
    /**
     * Key under which this reaction is registered and looked up.
     */
    public static final String FN_NAME = "generateTestCases_logSaveTestCaseMetricsReaction";
    private static final String testCaseSaveMetricsPrefix = "expressionRuleDesigner.testCases.generateTestCases.save";

    @Override
    public String getKey() {
        return FN_NAME;
    }

    @Override
    public Value activate(Value[] args) {
        // Check that there are two arguments
        ParameterCountException.check(args, 2, 2);

        // Store # of cases saved and total generated cases
        Integer numCasesSaved = (Integer) args[0].getValue();
        // Both arguments must hold Integer values, otherwise the casts fail.
        Integer numCasesGenerated = (Integer) args[1].getValue();

        // Record which bucket the number of saved test cases falls into: all, 10+, 6-10, 1-5
        if (Objects.equals(numCasesSaved, numCasesGenerated)) {
            ProductMetricsAggregatedDataCollector.recordData(testCaseSaveMetricsPrefix + ".all");
        } else if (numCasesSaved > 10) {
            ProductMetricsAggregatedDataCollector.recordData(testCaseSaveMetricsPrefix + ".10plus");
        } else if (numCasesSaved >= 6) {
            ProductMetricsAggregatedDataCollector.recordData(testCaseSaveMetricsPrefix + ".6to10");
        } else if (numCasesSaved >= 1) {
            ProductMetricsAggregatedDataCollector.recordData(testCaseSaveMetricsPrefix + ".1to5");
        }
        
        return Type.NULL.valueOf(null);
    }
}
