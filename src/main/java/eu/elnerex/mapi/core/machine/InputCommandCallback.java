/*
 * Answers a terminal input command; DeviceDelegate's default answers an empty string.
 */
package eu.elnerex.mapi.core.machine;

public interface InputCommandCallback {
    void input(String input);
}
