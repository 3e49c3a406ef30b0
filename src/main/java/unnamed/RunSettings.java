/*
 * Holds the browser name, which Main lowercases and other code compares exactly.
 */
package unnamed;

public class RunSettings {
    private final String browser;

    //  Constructor
    public RunSettings(String browser) {
        this.browser = browser;
    }

    public String getBrowser() {
        return browser;
    }
}
