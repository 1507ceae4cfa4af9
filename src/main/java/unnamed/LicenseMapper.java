package unnamed;

import com.microsoft.playready2.Native_Class8;

/**
 * Provides isolated static helper functions to perform conversions that are dependent upon internal
 * structure, such as converting structure from native to object.
 */
class LicenseMapper {
    static final class LicenseResponse {
        final byte[] data;
        final String contentType;

        LicenseResponse(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    /**
     * Fields are passed through as they are. A null sourceData throws NullPointerException.
     */
    public static LicenseResponse fromNative(Native_Class8.internal_class_1 sourceData) {
        return new LicenseResponse(sourceData.mField1, sourceData.mField2);
    }
}
