package acorn.core;

/**
 * <code>SdkException</code> is the exception thrown to signal SDK errors.
 */
public class SdkException extends Exception {
	
	/**
	 * Initializes the exception with the given message.
	 * @param message
	 */
	public SdkException(String message) { super(message); } 
}
