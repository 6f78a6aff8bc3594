/*
 * Receives either a result as a code and value pair, or an error description.
 */
package unnamed;

public interface ResultCallback {

	void onResult(String code, String value);

	void onError(String description);

}
