/*
 * Holds one flag, fixed at true and not changeable at run time.
 */
package unnamed;

public class TrialLicense {
    /**
     * This build holds no licence, so the trial limits always apply.
     */
    public static final boolean active = true;
}
