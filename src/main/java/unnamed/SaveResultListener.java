/*
 * Callback contract with separate methods for a DataMap result and an error message.
 */
package unnamed;

public interface SaveResultListener extends HttpResultListener
{
    public void onServerResult(DataMap result);

    public void onServerError(String errorMsg);
}
