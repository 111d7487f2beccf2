package billing;

/**
 * A stand-in for the operator's SMS billing service, always answering unpaid.
 *
 * The real service (which sends the billing SMS and reports whether the operator took the
 * payment) is not rebuilt. BillingSms sends through this class only, and in a run of the game
 * every send is answered unpaid, so no product is ever marked paid and no key ever matches.
 * Nothing in the game, no property, setting or start option changes that: only test code sets
 * {@link #paid}.
 */
public final class SmsBillingService
{
	/** The answer every send gets. Stays false in the game; only tests set it. */
	public static boolean paid = false;

	private SmsBillingService()
	{
	}

	/** "Sends" the SMS text to the number; true when the operator answered paid. */
	public static boolean send(String number, String text)
	{
		return paid;
	}
}
