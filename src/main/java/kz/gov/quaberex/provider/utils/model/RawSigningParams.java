/*
 * Immutable raw-signing options with a single decode flag, created through
 * RawSigningParamsBuilder; Lombok supplies getters, equality and toString.
 */
package kz.gov.quaberex.provider.utils.model;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@Builder(builderClassName = "RawSigningParamsBuilder")
public final class RawSigningParams implements SigningParams {

    private final boolean decode;
}
