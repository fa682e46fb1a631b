/*
 * Configuration values as name-to-value strings, with Lombok's fluent setters that return this for
 * chaining.
 */
package eu.elnerex.mapi.core.api.response.result;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(fluent = true, chain = true)
@NoArgsConstructor
@ToString
public class ConfigData {
    private Map<String, String> values;
}
