package unnamed;

/**
 * One step row. The number is the row's 1-based number in its sheet.
 */
public record TestStep(String label, String object, String locator, String testValue, String valueType,
                       String expected, String notes, int number) {
}
