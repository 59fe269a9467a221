/*
 * Immutable CMS signing options, created through the generated CmsSigningParamsBuilder; Lombok
 * supplies getters, value-based equality and toString.
 */
package kz.gov.quaberex.provider.utils.model;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@Builder(builderClassName = "CmsSigningParamsBuilder")
public final class CmsSigningParams implements SigningParams {

    private final boolean decode;
    private final boolean encapsulate;
    private final boolean digested;
    private final TSAProfile tsaProfile;
}
