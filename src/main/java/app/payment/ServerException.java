/*
 * Checked exception carrying only a message, thrown by ByteCodec for bad hex input.
 */
package app.payment;

@SuppressWarnings("serial")
public class ServerException extends Exception{

	public ServerException(String error) {
		super(error);
	}

}
