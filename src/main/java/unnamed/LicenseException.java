package unnamed;

/**
 * Thrown when a property the licence check needs is missing; the message names it.
 */
public class LicenseException extends Exception
{
	public LicenseException(String message)
	{
		super(message);
	}
}
