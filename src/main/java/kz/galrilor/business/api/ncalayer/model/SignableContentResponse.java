/*
 * Wraps a list of SignatureItem values in a field called name; the list starts null.
 */
package kz.galrilor.business.api.ncalayer.model;

import java.util.List;

public class SignableContentResponse {

    private List<SignatureItem> name;

    public List<SignatureItem> getName() {
        return name;
    }

    public void setName(List<SignatureItem> name) {
        this.name = name;
    }
}
