/*
 * EaaMode settings that OpiRequest copies into POSdata; any null field is left out there.
 */
package eu.elnerex.mapi.core.terminal;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Builder
@Getter
@Accessors(fluent = true)
@ToString
public class EaaMode {
    private String startEaaMode;
    private String audioDevice;
    private Integer audioVolume;
}
