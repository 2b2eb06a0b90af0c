/*
 * Registers the Spring beans for test case generation: a feature toggle, the two expression
 * functions, and a metrics reaction. It also publishes the two functions to the expression engine
 * through one FunctionSupplier. The @Import brings the language-model and JSON-parsing
 * configurations into the same context, so beans they declare can fill the constructor parameters
 * below. Spring builds RetrieveTestCasesFunction before GenerateTestCasesFunction because the
 * latter takes it as a parameter, whatever order the methods appear in.
 */
package com.torneno.testcasegeneration;

import com.appian.copilot.consumer.bridge.CopilotRequestBridge;
import com.appian.copilot.providers.CopilotIdPicker;
import com.torneno.calllanguagemodel.CallLanguageModelSpringConfig;
import com.torneno.calllanguagemodel.functions.LmAsyncResponseCache;
import com.torneno.calllanguagemodel.functions.QueryLmAsync;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.fromjson.FromJsonSpringConfig;
import com.torneno.fromjson.json.FromJson19r3Function;
import com.torneno.record.service.RecordTypeDefinitionService;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.testcasegeneration.fn.GenerateTestCasesFunction;
import com.torneno.testcasegeneration.fn.RetrieveTestCasesFunction;
import com.torneno.testcasegeneration.fn.TestCaseGenerationSaveMetricsReaction;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({CallLanguageModelSpringConfig.class, FromJsonSpringConfig.class})
public class TestCaseGenerationSpringConfig {
    @Bean
    FeatureToggleDefinition testCaseGenerationFeatureToggle() {
        // The toggle is built from the flag key string and the boolean false.
        return new FeatureToggleDefinition("ae.aic-tcg.test-case-generation", false);
    }

    @Bean
    GenerateTestCasesFunction generateTestCasesFunction(
            SecurityContextProvider securityContextProvider,
            RetrieveTestCasesFunction retrieveTestCasesFunction,
            LmAsyncResponseCache lmAsyncResponseCache,
            RecordTypeDefinitionService recordTypeDefinitionService,
            QueryLmAsync queryLlmAsyncForTestCaseGeneration,
            CopilotRequestBridge handler,
            CopilotIdPicker copilotIdPicker
    ) {
        // Spring matches each parameter by type, so the parameter names here do not rename
        // anything. The arguments keep the constructor's order, which differs from the parameter
        // order of this method.
        return new GenerateTestCasesFunction(securityContextProvider, retrieveTestCasesFunction, lmAsyncResponseCache, recordTypeDefinitionService, queryLlmAsyncForTestCaseGeneration, handler, copilotIdPicker);
    }

    @Bean
    TestCaseGenerationSaveMetricsReaction testCaseGenerationSaveMetricsFunction() {
        return new TestCaseGenerationSaveMetricsReaction();
    }

    @Bean
    RetrieveTestCasesFunction retrieveTestCasesFunction(
            SecurityContextProvider securityContextProvider,
            LmAsyncResponseCache lmAsyncResponseCache,
            RecordTypeDefinitionService recordTypeDefinitionService,
            FromJson19r3Function fromJsonFunction
    ) {
        return new RetrieveTestCasesFunction(securityContextProvider, lmAsyncResponseCache, recordTypeDefinitionService, fromJsonFunction);
    }

    // Both functions become callable under their FN_ID keys. Guava's builder throws at build() if
    // the two ids are equal, so the ids must stay distinct.
    @Bean
    FunctionSupplier expressionRuleDesignerFunctions(
            GenerateTestCasesFunction generateTestCasesFunction,
            RetrieveTestCasesFunction retrieveTestCasesFunction
    ) {
        ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
                .put(GenerateTestCasesFunction.FN_ID, generateTestCasesFunction)
                .put(RetrieveTestCasesFunction.FN_ID, retrieveTestCasesFunction)
                .build();
        return new FunctionSupplier(functions);
    }

}
