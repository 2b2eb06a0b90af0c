// Stand-in for the platform: the language-model beans.
package com.torneno.calllanguagemodel;

import com.torneno.calllanguagemodel.functions.LmAsyncResponseCache;
import com.torneno.calllanguagemodel.functions.QueryLmAsync;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CallLanguageModelSpringConfig {
    @Bean
    LmAsyncResponseCache lmAsyncResponseCache() {
        return new LmAsyncResponseCache();
    }

    @Bean
    QueryLmAsync queryLmAsync(LmAsyncResponseCache lmAsyncResponseCache) {
        return new QueryLmAsync(lmAsyncResponseCache);
    }
}
