package unnamed;

/**
 * Unchecked error thrown when a class lookup by name fails.
 */
public final class ClassLookupError extends Error {

    /**
     * Being an Error, it needs no throws declaration.
     */
    public ClassLookupError() {
    }

    public ClassLookupError(String s) {
        super(s);
    }
}
