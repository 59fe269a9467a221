package kz.gov.quaberex.provider.utils.verifier;

/**
 * Outcome of one check: the check performed and its result code.
 */
public class VerifierResult {

	/**
	 * There is no getter for type; it appears only in toString. Callers act on code.
	 */
	private final VerifierType type;
	private final VerifierResultCode code;

	public VerifierResult( VerifierType type, VerifierResultCode code ) {
		this.type = type;
		this.code = code;
	}

	public VerifierResultCode getCode() {
		return code;
	}

	@Override
	public String toString() {
		return "VerifierResult {type: " + type + ", code: " + code + "}";
	}
}
