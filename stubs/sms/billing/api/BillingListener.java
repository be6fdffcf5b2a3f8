package sms.billing.api;

/**
 * Stand-in for the SMS billing service's listener, which no registry serves.
 */
public interface BillingListener {
	void onPaySuccess(String item);

	void onPayFailure(String item, int errorCode);

	void onPayCancel(String item);
}
