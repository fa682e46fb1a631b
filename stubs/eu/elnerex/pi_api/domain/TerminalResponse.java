/*
 * Stand-in replacement of the outside REST client eu.elnerex.pi_api, written from its callers.
 */
package eu.elnerex.pi_api.domain;

import com.google.gson.JsonObject;

import lombok.ToString;

/** Answer of a terminal action; data holds what that action reports. */
@ToString
public class TerminalResponse {

    private String requestType;
    private String result;
    private String errorText;
    private JsonObject data;
}
