/*
 * Supplies a licence, a main and a slice URL to use instead of those carried by a play request.
 */
package unnamed;

/**
 * Gives the URLs of a download in place of those of the play request.
 */
public interface AuthorizationProvider {

    String getLicenseUrl();

    String getMainUrl();

    String getSliceUrl();
}
