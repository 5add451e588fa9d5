package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Runs the licence check of a MIDlet through a LicenseSplashCanvas.
 */
public final class Verifier
{
	private LicenseSplashCanvas checker = null;
	
	private ResponseReader responder  = null;
	
	/**
	 * status and result stay -1 in this class.
	 */
	public byte status = -1;
	
	public MIDlet midlet=null;

	public byte result = -1;

	public boolean verified = false;

	/**
	 * Construct a Verifier for a midlet
	 *
	 * @param midlet
	 *            the MIDlet being checked
	 * @param asyn
	 *            not used
	 * @throws LicenseException
	 */
	public Verifier(MIDlet midlet, boolean asyn) throws LicenseException{
		this.midlet=midlet;
		// Set before any check runs, so it does not reflect the outcome.
		verified=true;
		checker = new LicenseSplashCanvas(this);
	}

	/**
	 * Start verifying
	 *
	 * @return result of the check, false when there is no checker
	 */
	public final boolean verify(boolean force) {
		if (checker!=null) {
			// force is ignored. true is always passed on.
			return checker.checkLicense(true);
		}
		else {
			return false;
		}
	}
}
