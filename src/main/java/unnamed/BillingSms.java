package unnamed;

import billing.SmsBillingService;

/**
 * The game's SMS payment flow, shared by the paid maze nodes (WorldMapScreen), the SMS shop
 * (GameScreen, MazeScreen) and the revive after death (MazeScreen).
 *
 * A caller reads the offer (introText) and the billing code (billingCode) from the app
 * properties SMS-Intro&lt;n&gt; and SMS-Billing-Code&lt;n&gt;, shows the offer and calls sendSms,
 * which only prepares the SMS. On confirm the caller sets sendRequested, and the SMS goes out
 * when the result is asked for: GameScreen calls send(number, text), WorldMapScreen and MazeScreen
 * call checkKey(expectedKey, gameKey), which sends the confirmed SMS first. A paid answer
 * carries the expected key into gameKey; WorldMapScreen then marks paidFlags[smsIndex].
 *
 * The sending and the answer go through billing.SmsBillingService, a stand-in for the
 * operator's service that always answers unpaid, so in a run nothing is ever marked paid.
 */
public final class BillingSms
{
	/** Property suffix of the current offer; WorldMapScreen also uses it as the paidFlags slot. -1: none. */
	public static int smsIndex = -1;

	/** 1 where a paid maze node was paid for: slot 0 for node 3, slot 1 for node 5. */
	public static int[] paidFlags = new int[2];

	/** The offer text (SMS-Intro&lt;n&gt;) and the billing code (SMS-Billing-Code&lt;n&gt;). */
	public static String introText;
	public static String billingCode;

	/** Set by the caller when the player confirms the offer; cleared by the caller after the result. */
	public static boolean sendRequested;

	/** The key a paid answer must carry, and the key the answer carried (null: none yet / unpaid). */
	public static String expectedKey;
	public static String gameKey;

	/** The prepared SMS: the number it goes to and its text. */
	public static String number;
	public static String text;

	/**
	 * Prepares the billing SMS for the offer being shown. Nothing is sent here: the SMS goes out
	 * only after the player confirms. A code "number:text" names the number; otherwise the whole
	 * code is the text.
	 */
	public static void sendSms(String code)
	{
		int cut = code.indexOf(':');

		number = cut < 0 ? null : code.substring(0, cut);
		text = code.substring(cut + 1);
		expectedKey = code;
		gameKey = null;
	}

	/**
	 * Sends the SMS through the billing service. True when it answered paid; the answer's key is
	 * then in gameKey.
	 */
	public static boolean send(String number, String text)
	{
		gameKey = null;

		if (!SmsBillingService.send(number, text))
			return false;

		gameKey = expectedKey;
		return true;
	}

	/**
	 * True when the received key is the expected one. If the player has confirmed and no answer
	 * was received yet, the prepared SMS is sent first and its answer's key is checked.
	 */
	public static boolean checkKey(String expected, String received)
	{
		if (received == null && sendRequested && send(number, text))
			received = gameKey;

		return expected != null && expected.equals(received);
	}

	/**
	 * false (the menu, at start): no offer is open and nothing is pending. true (a payment was
	 * just recorded): the request is done and its key is used up, so it marks nothing else.
	 */
	public static void setActive(boolean active)
	{
		sendRequested = false;
		gameKey = null;

		if (!active)
		{
			smsIndex = -1;
			introText = null;
			billingCode = null;
			expectedKey = null;
			number = null;
			text = null;
		}
	}
}
