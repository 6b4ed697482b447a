/*
 * Base for request objects; id carries the request-type string from Identifiers.
 */
package network;

public abstract class FromTo {
   public String id;

}
