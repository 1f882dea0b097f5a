/*
 * Checked exception that carries only a message.
 */
package road.logger;

public class UploadException extends Exception {

	public UploadException(String message) {
		super(message);
	}
}
