/*
 * A stored name and value; store keys it by the object column.
 */
package unnamed;

public record Variable(String name, String value) {
}
