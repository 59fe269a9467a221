/*
 * Names the two request methods a service call may use.
 */
package kz.gov.quaberex.reference;

public enum KNCAServiceRequestMethod {

	GET,
	POST

}
