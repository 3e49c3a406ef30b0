/*
 * Step results; fail() can turn any failure into ABORT or STOP.
 */
package unnamed;

public enum Outcome {
    PASS, UNDETERMINED, ERROR, STANDARD_FAIL, STOP, ABORT
}
