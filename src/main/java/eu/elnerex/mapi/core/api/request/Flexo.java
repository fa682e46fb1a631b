package eu.elnerex.mapi.core.api.request;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A script that the terminal runs, by service and script name, with its parameters.
 */
@Builder
@Getter
@Accessors(fluent = true)
@ToString
public class Flexo {
    private String serviceName;
    private String scriptName;
    private List<Param> param;
}
