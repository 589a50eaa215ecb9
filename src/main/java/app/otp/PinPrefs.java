/*
 * Names the shared-preferences key under which PinKeyStore stores the PIN hash.
 */
package app.otp;

public abstract class PinPrefs {

	public static String pinKeyName = "PIN_KEY";
	
	
}
