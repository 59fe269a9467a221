/*
 * Pairs a file path with its password in final fields visible only within this package.
 */
package kz.galrilor.business.api.ncalayer.ui.fx.context;

public class SigningContext {
    final String filePath;
    final String password;

    public SigningContext(String filePath, String password) {
        this.filePath = filePath;
        this.password = password;
    }
}
