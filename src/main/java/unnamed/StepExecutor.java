/*
 * Runs one sheet step against the browser and returns its Outcome. run() acts on the command in
 * column A, then, for store, check or a step with an expected value, reads the actual value,
 * records it, stores it and compares it. Every failure goes through fail(), which logs and marks
 * the row and lets the step's flags raise it to ABORT or STOP.
 */
package unnamed;

import java.util.Objects;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

public class StepExecutor {
    private final StepContext context;
    private final TestLogger reporter;
    private final ResultRecorder recorder;

    //  Constructor
    private StepExecutor(StepContext context, TestLogger reporter, ResultRecorder recorder) {
        this.context = context;
        this.reporter = reporter;
        this.recorder = recorder;
    }

    public static StepExecutor create(StepContext context, TestLogger reporter) {
        return new StepExecutor(context, reporter, null);
    }

    //  In capture mode every value the step reads goes to the recorder
    public static StepExecutor create(StepContext context, TestLogger reporter, ResultRecorder recorder) {
        return new StepExecutor(context, reporter, recorder);
    }

    //  Runs the step and gives its outcome
    public Outcome run() {
        TestStep step = context.getStep();
        String command = context.getCommand().trim().toLowerCase();

        try {
            switch (command) {
                // An empty value opens the entry's URL from the command line instead.
                case "open" -> context.getDriver().get(step.testValue().isEmpty() ? context.getEntry().getUrl() : step.testValue());
                case "click" -> findElement().click();
                case "type" -> {
                    WebElement element = findElement();
                    // A type of "select" picks the option by its visible text, such as Green; any
                    // other type clears the field first, so the value replaces its text instead of
                    // appending to it.
                    if (step.valueType().trim().equalsIgnoreCase("select")) {
                        new Select(element).selectByVisibleText(step.testValue());
                    } else {
                        element.clear();
                        element.sendKeys(step.testValue());
                    }
                }
                case "store", "check" -> {
                }
                default -> {
                    return fail(new StepFailure(Outcome.ERROR, "Unknown command: " + command));
                }
            }

            // store and check always read the actual value. Other commands read it only to
            // compare it with an expected value.
            if (command.equals("store") || command.equals("check") || !step.expected().isEmpty()) {
                String actual = readActual();
                if (recorder != null) recorder.record(context, actual);
                // Replaces any variable of the same name.
                if (command.equals("store")) context.getSession().getVariables().put(step.object(), new Variable(step.object(), actual));

                // Exact, case-sensitive comparison without trimming: expected "Wrong" against
                // "Hello" fails.
                if (!step.expected().isEmpty() && !step.expected().equals(actual)) {
                    return fail(new StepFailure(Outcome.STANDARD_FAIL, "Expected '" + step.expected() + "' but found '" + actual + "'"));
                }
            }
        } catch (WebDriverException e) {
            // Only WebDriverException is caught, which covers missing elements and bad selectors
            // such as "#[bad"; other exception types leave run() unhandled.
            return fail(new StepFailure(Outcome.ERROR, e.getRawMessage()));
        }

        return Outcome.PASS;
    }

    //  XPath when the locator starts with "/" or "(", else a CSS selector
    private WebElement findElement() {
        String locator = context.getStep().locator();
        // For example, "//button" and "(//p)[1]" are XPath, and "#name" is CSS.
        By by = (locator.startsWith("/") || locator.startsWith("(")) ? By.xpath(locator) : By.cssSelector(locator);
        return context.getDriver().findElement(by);
    }

    /**
     * The element's text, or its value property when the text is empty. Without a locator, the
     * context's variable's value when there is one, else the page title.
     */
    private String readActual() {
        if (context.getStep().locator().isEmpty()) {
            return context.getVariable() != null ? context.getVariable().value() : context.getDriver().getTitle();
        }

        WebElement element = findElement();
        String text = element.getText();
        // An input's typed text is not in getText, so a field holding "Bob" is read through its
        // value property; a null property becomes "".
        return text.isEmpty() ? Objects.toString(element.getDomProperty("value"), "") : text;
    }

    //  A failing step flagged "a" aborts the test, one flagged "t" stops the sheet or data row
    private Outcome fail(StepFailure failure) {
        // The row is logged and marked before the flags are checked, with 3 for ERROR and 2
        // otherwise, so the mark follows the original failure even when the outcome becomes ABORT
        // or STOP.
        reporter.logStepError(context, failure);

        String flags = context.getFlags().toLowerCase();
        // Flags are lowercased first, so "A" counts too; "a" is tested before "t", so flags
        // holding both, such as "at", abort.
        if (flags.contains("a")) return Outcome.ABORT;
        if (flags.contains("t")) return Outcome.STOP;
        return failure.outcome();
    }
}
