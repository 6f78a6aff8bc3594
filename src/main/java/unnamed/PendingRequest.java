package unnamed;

/**
 * A request waiting in the RequestWorker queue.
 */

public final class PendingRequest
{
	public String method;
	public String contentType;
	public DataMap params;
	/**
	 * Cast to CardCallback for the "sms" method, otherwise to SaveResultListener.
	 */
	public HttpResultListener listener;
}
