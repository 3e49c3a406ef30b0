/*
 * One command-line entry: the URL the open command falls back to, the type text as typed, the
 * browser settings and the restart flag.
 */
package unnamed;

public class TestEntry {
    private final String url;
    private final String type;
    private final RunSettings settings;
    private final boolean restart;

    //  Constructor
    public TestEntry(String url, String type, RunSettings settings, boolean restart) {
        this.url = url;
        this.type = type;
        this.settings = settings;
        this.restart = restart;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public RunSettings getSettings() {
        return settings;
    }

    public boolean isRestart() {
        return restart;
    }
}
