package internal.net.sf.tinyjee.util;

/**
 * Argument checks that throw IllegalArgumentException naming the argument.
 */
public final class Assert {

    private Assert() {
    }

    public static void assertNotNull(String name, Object value) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }
}
