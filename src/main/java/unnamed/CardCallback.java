package unnamed;

/**
 * Callback interface for classes which are interested in the result of
 * sending a business card.
 */
public interface CardCallback extends HttpResultListener {

	/**
	 * Receives the receiver number and the vCard text that was sent.
	 */
	void onCardSent(String msisdn, String vcard);
	void onCardError(String reason);
}
