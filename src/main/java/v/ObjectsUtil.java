package v;

import java.util.Arrays;

/** Object helpers. */
public final class ObjectsUtil {
    private ObjectsUtil() {
    }

    /** Hash of the values, as {@link Arrays#hashCode(Object[])} gives it. */
    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }
}
