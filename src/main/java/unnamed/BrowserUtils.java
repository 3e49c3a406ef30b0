/*
 * Starts a WebDriver for an entry's browser name and adds it to a per-thread list, so that
 * cleanUp, called on the same thread, quits exactly the drivers that thread opened. openDriver
 * logs and returns null when a driver cannot start, so callers must check for null. prepareSheet
 * sets the driver's implicit wait, which then applies to every later element lookup on that
 * driver.
 */
package unnamed;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;

public class BrowserUtils {
    /**
     * The drivers opened by each thread, so that cleanUp quits only the calling thread's own.
     */
    private static final ThreadLocal<List<WebDriver>> openDrivers = ThreadLocal.withInitial(ArrayList::new);

    //  Opens the entry's browser, or gives null when it cannot start
    public static WebDriver openDriver(TestEntry entry, TestLogger reporter) {
        String browser = entry.getSettings().getBrowser();

        try {
            // Names are matched exactly, so any other name, such as "safari", gets ChromeDriver,
            // and a null name throws inside the try and is logged like a failed start.
            // HtmlUnitDriver(true) turns on JavaScript.
            WebDriver driver = switch (browser) {
                case "firefox" -> new FirefoxDriver();
                case "edge" -> new EdgeDriver();
                case "htmlunit" -> new HtmlUnitDriver(true);
                default -> new ChromeDriver();
            };
            openDrivers.get().add(driver);
            return driver;
        } catch (Exception e) {
            reporter.logError("ERROR: Could not start browser " + browser + ": " + e.getMessage());
            return null;
        }
    }

    //  Quits every driver this thread opened
    public static void cleanUp() {
        for (WebDriver driver : openDrivers.get()) {
            // Each quit has its own try, so one failing driver does not stop the rest from being
            // quit; clearing afterwards keeps a second call from quitting them again.
            try {
                driver.quit();
            } catch (Exception ignored) {
            }
        }
        openDrivers.get().clear();
    }

    //  Waits up to 5 seconds for each element the sheet's steps look up
    public static void prepareSheet(WebDriver driver, XSSFSheet sheet, TestSession session, RunSettings settings, String testName) {
        driver.manage().timeouts().implicitlyWait(Duration.ofSeconds(5));
    }
}
