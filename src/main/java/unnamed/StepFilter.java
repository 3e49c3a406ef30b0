/*
 * Checks a step's filter letters against the current browser.
 */
package unnamed;

public class StepFilter {
    private static final String LETTERS = "cxeh";
    private static final String[] BROWSERS = {"chrome", "firefox", "edge", "htmlunit"};

    /**
     * The letters c, x, e and h limit a step to chrome, firefox, edge and htmlunit. A step with
     * none of them runs on every browser.
     */
    public static boolean accepts(StepContext context, String filter) {
        boolean limited = false;

        for (int i = 0; i < BROWSERS.length; i++) {
            // LETTERS and BROWSERS are matched by index, so they must stay in the same order, and
            // letters match case-sensitively. For "sc" on htmlunit, c sets limited and h is
            // absent, so the result is false.
            if (filter.indexOf(LETTERS.charAt(i)) < 0) continue;
            if (BROWSERS[i].equals(context.getSettings().getBrowser())) return true;
            limited = true;
        }

        return !limited;
    }
}
