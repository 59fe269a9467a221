/*
 * XML signing options with no fields; the Lombok-generated equality treats every built instance as
 * equal.
 */
package kz.gov.quaberex.provider.utils.model;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Builder(builderClassName = "XmlSigningParamsBuilder")
public final class XmlSigningParams implements SigningParams {
}
