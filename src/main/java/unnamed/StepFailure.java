/*
 * Pairs an outcome, which picks the row's mark, with the logged message.
 */
package unnamed;

public record StepFailure(Outcome outcome, String message) {
}
