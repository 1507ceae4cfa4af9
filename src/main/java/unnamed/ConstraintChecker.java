package unnamed;

public final class ConstraintChecker {

	/**
	 * 0 or 8 accepts any connection. Otherwise bit 1 allows bearer 6, bit 2 allows bearers 3 and
	 * 5, and bit 4 allows bearer 4.
	 */
	public static boolean checkConstraints(int constraints) {
		boolean valid;
        // on recupere le type du reseau
        final int bearer = NetworkMonitor.getInstance().getBearer();
		if((constraints == 0) || (constraints == 8)) {
			// no constraint: any connection is accepted
			valid = (bearer != 0);
		}
		else {
			// check bearer against the constraint bits
			switch(bearer) {
				case 3:
				case 5: valid = ((constraints & 2) != 0); break;
				case 4: valid = ((constraints & 4) != 0); break;
				case 6: valid = ((constraints & 1) != 0); break;
				default: valid = false;
			}
		}
		return valid;
	}

}
