// Stand-in for the platform: the fromJson bean.
package com.torneno.fromjson;

import com.torneno.fromjson.json.FromJson19r3Function;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FromJsonSpringConfig {
    @Bean
    FromJson19r3Function fromJson19r3Function() {
        return new FromJson19r3Function();
    }
}
