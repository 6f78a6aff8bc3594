package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * This is a separate thread that communicates with the server.
 */

public final class RequestWorker implements Runnable
{
	private String		url;
	private volatile boolean stopped = false;
	/**
	 * Shared with enqueue, cancel and run; those access it only while holding this object's lock.
	 */
	public Vector		queue = new Vector();

	/**
	 * @param url the url of the remote service
	 */

	public RequestWorker(String url)
	{
		// store the url

		this.url = url;

		// start the loop 

		Thread t = new Thread(this);
		t.start();
	}

	public final void postSms(String method, DataMap data, CardCallback listener) throws IOException
	{
		enqueue(method, "application/octet-stream", data, listener);
	}

	public final void postHttp(String method, DataMap data, SaveResultListener listener) throws IOException
	{
		enqueue(method, "application/octet-stream", data, listener);
	}

	private synchronized void enqueue(String method, String contentType, DataMap data, HttpResultListener listener) throws IOException
	{
		// create request 

		PendingRequest request = new PendingRequest();

		request.method = method;
		request.params = data;
		request.listener = listener;
		request.contentType = contentType;

		queue.addElement(request);

		notify();

	}

	/**
	 * removes all queued requests of the listener passed
	 * in as argument
	 */

	public final synchronized void cancel(SaveResultListener listener)
	{
		int index = 0;

		// remove all requests in the queue with passed callback

		for (int i = 0, size = queue.size(); i < size; i++)
		{
			PendingRequest r = (PendingRequest) queue.elementAt(i);

			if (r.listener.equals(listener))
			{
				index = i;

				// Stepping i and size back keeps the loop on the element that shifted into slot i.
				// Only queued requests are removed; one already taken by run still completes.
				queue.removeElementAt(index);

				i--;
				size--;

			}

		}
	}

	public final void run()
	{
		while (stopped == false)
		{
			// get the next request

			PendingRequest request = null;

			// acquire lock 

			synchronized ( this )
			{
				// Rechecked after each wake; stopped is tested only while the queue is empty, so a
				// stop that finds queued work takes effect after the next request.
				while (queue.size() == 0)
				{
					try
					{
						// wait for next request

						wait();
					}
					catch (InterruptedException ignore)
					{}

					if (stopped == true)
					{
						// terminate thread

						return;
					}
				}

				// get next request

				request = (PendingRequest) queue.elementAt(0);

				// remove request

				queue.removeElementAt(0);

			}

			// handle request 

			if (request.method.equals("sms") == false)
			{
				sendHttp(request.method, request.contentType, request.params, (SaveResultListener) request.listener);
			}
			else
			{
				String address = (String) request.params.get("msisdn");
				String msg = (String) request.params.get("msg");

				sendSms(address, msg, (CardCallback) request.listener);
			}

		}
	}

	private void sendSms(String address, String msg, CardCallback listener)
	{
		boolean failed = false;
		String errorMsg = null;

		try
		{
			SmsReceiver.sendSms(address, msg);
		}
		catch(Exception e)
		{
			failed = true;
			errorMsg = e.getMessage();
		}

		if (failed)
		{
			listener.onCardError(errorMsg);
		}
		else
		{
			listener.onCardSent(null, null);
		}
	}

	private void sendHttp(String method, String contentType, DataMap data, SaveResultListener listener)
	{
		HttpConnection connection = null;
		DataMap resultMap = null;
		String error = null;
		boolean failed = false;

		try
		{
			connection = (HttpConnection) Connector.open(url);

			connection.setRequestMethod(method);

			if (contentType != null)
			{
				connection.setRequestProperty("Content-Type", contentType);
			}

			writeBody(connection, data);

			// The body is read before the status is checked; any code other than 200 is then
			// reported as an error.
			resultMap = readResponse(connection);

			int rc = connection.getResponseCode();

			switch (rc)
			{
			case HttpConnection.HTTP_OK:
				// check if there's an url to be changed

				String moved = connection.getHeaderField("X-RewrittenURL");

				if (moved != null)
				{
					// replace url with the new one

					this.url = moved;

				}

				break;

			default:

				throw new IOException("Unsupported response code: " + rc);
			}
		}
		catch (Exception e)
		{
			failed = true;

			error = e.getMessage();
		}
		finally
		{
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (IOException ignore)
				{}
			}
		}

		// The listener is called after the connection is closed, on the worker thread.
		if (failed)
		{
			listener.onServerError(error);
		}
		else
		{
			listener.onServerResult(resultMap);
		}
	}

	private void writeBody(HttpConnection connection, DataMap data) throws IOException
	{
		OutputStream os = null;

		try
		{
			byte[] buffer = data.toBytes();

			// Headers have to be set before the output stream opens; after that the connection
			// can't take them.
			connection.setRequestProperty("Content-Length", Integer.toString(buffer.length));

			os = connection.openOutputStream();
			os.write(buffer);

		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException ignore)
				{}
			}
		}

	}

	private DataMap readResponse(HttpConnection connection) throws IOException
	{

		InputStream is = null;
		DataMap result = null;

		try
		{
			DataMap resultMap = null;

			is = connection.openInputStream();

			int length = (int) connection.getLength();

			byte[] bytes = null;

			// getLength returns -1 when the server sends no length; then bytes are read one at a
			// time until the stream ends.
			if (length != -1)
			{
				bytes = new byte[length];

				int index = 0;

				// read all bytes

				while (index < length)
				{
					// read may return fewer bytes than asked, so the loop continues until length
					// bytes have arrived.
					int read = is.read(bytes, index, (length - index));

					// the stream ended before all bytes were read

					if (read < 0)
					{
						throw new IOException("Unexpected end of stream");
					}

					index += read;
				}

			}
			else
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int ch = -1;

				// read intil EOF

				while ( (ch = is.read()) != -1)
				{
					bos.write(ch);
				}

				bytes = bos.toByteArray();
			}

			resultMap = new DataMap();
			resultMap.readFrom(bytes);
			result = resultMap;

		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException ignore)
				{}
			}
		}

		return result;
	}

	/** 
	 * mark the thread for death
	 * this is accomplished by setting the stop flag to true
	 * and waking up the waiting thread
	 * the thread stops after finishing the current request
	 */

	public final void stop()
	{
		stopped = true;

		synchronized ( this )
		{
			notify();
		}
	}
}
