/*
 * Makes sure the captures folder exists; an existing one is left as is.
 */
package unnamed;

import java.io.File;

public class Setup {
    //  Creates the folder that capture mode writes to
    public static void init() {
        new File("captures").mkdirs();
    }
}
