package tw.edu.zalraria.elearning;

/**
 * Wrapper class for the manifest file that includes the C2D_MESSAGE permission constant
 * used by GCM.
 */
public final class Manifest {
    /**
     * Custom permissions declared by the app.
     */
    public static final class permission {

        public static final String C2D_MESSAGE="tw.edu.zalraria.elearning.permission.C2D_MESSAGE";
    }
}
