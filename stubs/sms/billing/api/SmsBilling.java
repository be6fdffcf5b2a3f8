package sms.billing.api;

import android.app.Activity;

/**
 * Stand-in for the SMS billing service, which no registry serves. No message is sent and nothing is
 * paid: every request is answered unpaid (the listener hears failure), and getResult() tells the
 * last answer. Only a test's own call to answerPaid makes it answer paid.
 */
public final class SmsBilling {
	public static final int UNPAID = 1;
	public static final int PAID = 0;

	private static boolean answerPaid;
	private static int result = -1;

	/** For tests only: the next answers are paid while this is true. */
	public static void answerPaid(boolean paid) {
		answerPaid = paid;
	}

	public static void pay(String item, Activity activity, BillingListener listener, String priceCode,
			String description, String successText, boolean gift) {
		if (answerPaid) {
			result = PAID;
			listener.onPaySuccess(item);
		} else {
			result = UNPAID;
			listener.onPayFailure(item, UNPAID);
		}
	}

	public static int getResult() {
		return result;
	}
}
