/*
 * Checked exception for update failures that carries only a message.
 */
package unnamed;

public final class UpdateException extends Exception {

	private static final long serialVersionUID = -8713947214162841310L;
	
	public UpdateException(String detailedMessage) {
		super(detailedMessage);
	}
}
