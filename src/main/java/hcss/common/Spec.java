package hcss.common;

/**
 * Specification of the platform the installer runs on.
 */
public class Spec {

    private static final Spec INSTANCE = new Spec();

    private final Version _version;

    private Spec() {
        _version = Version.parse( System.getProperty( "java.specification.version" ) );
    }

    /**
     * @return the specification of this JVM.
     */
    public static Spec getInstance() {
        return INSTANCE;
    }

    /**
     * @return the version of the running java.
     */
    public Version getVersion() {
        return _version;
    }

    @Override
    public String toString() {
        return "[os=" + System.getProperty( "os.name" ) + ", arch=" + System.getProperty( "os.arch" )
            + ", java=" + _version + "]";
    }
}
