/*
 * Empty class declaring no fields or methods of its own.
 */
package eu.elnerex.mapi.core.api.request;

public class TokenItem {
}
