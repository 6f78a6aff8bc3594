package unnamed;

/**
 * Marker for the listeners that a RequestWorker request can carry.
 */
public interface HttpResultListener {
}
