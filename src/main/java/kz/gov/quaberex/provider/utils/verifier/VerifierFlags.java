/*
 * Maps a verification-type string to the ordered list of VerifierType checks that apply to it, and
 * lets callers add or remove checks afterwards. The string is matched case-insensitively against
 * AUTH, SIGNATURE and SETUP_ADMIN. Any other string leaves the list empty, and a null string
 * throws NullPointerException from equalsIgnoreCase.
 */
package kz.gov.quaberex.provider.utils.verifier;

import java.util.ArrayList;
import java.util.List;

public class VerifierFlags {

	private List<VerifierType> listVerifierType;
	private String currentVerificationType;

	public static final String AUTH = "AUTH";
	public static final String SIGNATURE = "SIGNATURE";
	public static final String SETUP_ADMIN = "SETUP_ADMIN";


	public VerifierFlags( String verificationType ) {
		this.currentVerificationType = verificationType;
		this.listVerifierType = new ArrayList<VerifierType>();

		// The constants differ, so at most one of the three blocks runs. For example, "auth"
		// yields the authentication type, then KNCA user, then validity-with-status, in that
		// order.
		if( verificationType.equalsIgnoreCase(VerifierFlags.AUTH) ) {

			this.listVerifierType.add(VerifierType.X509CERTIFICATE_TYPE_AUTHENTICATION);
			this.listVerifierType.add(VerifierType.X509CERTIFICATE_KNCA_USER);
			this.listVerifierType.add(VerifierType.X509CERTIFICATE_VALIDITY_WITH_STATUS);

		}

		if( verificationType.equalsIgnoreCase(VerifierFlags.SIGNATURE) ) {

			this.listVerifierType.add(VerifierType.X509CERTIFICATE_TYPE_SIGNATURE);
			this.listVerifierType.add(VerifierType.X509CERTIFICATE_KNCA_USER);
			this.listVerifierType.add(VerifierType.X509CERTIFICATE_VALIDITY_WITH_STATUS);

		}

		if( verificationType.equalsIgnoreCase(VerifierFlags.SETUP_ADMIN) ) {


			this.listVerifierType.add(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_ADMINISTRATOR);
			this.listVerifierType.add(VerifierType.X509CERTIFICATE_KNCA_USER);

		}

	}


	/**
	 * Returns the live list, so changes made through it are seen by every holder of this object.
	 */
	public List<VerifierType> getListVerifierType() {
		return listVerifierType;
	}

	public boolean containsVerifierType( VerifierType vt ) {

		return getListVerifierType().contains(vt);
	}

	/**
	 * Adds only when the type is absent, which keeps the list free of duplicates; adding KNCA user
	 * to an AUTH list leaves it at three entries.
	 */
	public void addVerifyerType( VerifierType vt ) {
		if( !containsVerifierType(vt) )
			getListVerifierType().add(vt);
	}

	public void removeVerifyerType( VerifierType vt ) {
		if( containsVerifierType(vt) )
			getListVerifierType().remove(vt);
	}

	public String getCurrentVerificationType() {
		return currentVerificationType;
	}

}
