package runtime;

/**
 * Marks the synthetic constructors that factories call, so they differ from the private ones.
 */
public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
