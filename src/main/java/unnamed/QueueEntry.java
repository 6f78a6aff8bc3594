/*
 * One pending RequestQueue job: request method, content type, parameters and the callback that
 * receives its outcome.
 */
package unnamed;

public class QueueEntry {
    public String method;
    public String contentType;
    public DataMap params;
    public Callback callback;
    private final RequestQueue outer;

    private QueueEntry(RequestQueue requestQueue) {
        this.outer = requestQueue;
    }

    public QueueEntry(RequestQueue requestQueue, QueueAccess access) {
        this(requestQueue);
    }
}
