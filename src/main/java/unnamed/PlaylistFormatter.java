/*
 * Prefixes HLS playlist text according to the configured formatting option before it is served.
 */
package unnamed;

import android.os.Build;

import com.microsoft.playready2.DrmConfig;

public final class PlaylistFormatter {
    public long startTime = 0;
    public long endTime = 0;

    static String formatPlaylist(String playlist) {
        // NONE defers to the device: one manufacturer string selects VARIANT1 and every other
        // device gets DEFAULT. STRICT leaves the text unchanged, DEFAULT prepends a CRLF, VARIANT1
        // prepends an #EXTM3U line, and any other option throws.
        DrmConfig.HLSPlaylistFormattingOption realFormatOption = DrmConfig.b();
        if (realFormatOption == DrmConfig.HLSPlaylistFormattingOption.NONE) {
            if (Build.MANUFACTURER.equals("LGE"))
                realFormatOption = DrmConfig.HLSPlaylistFormattingOption.VARIANT1;
            else
                realFormatOption = DrmConfig.HLSPlaylistFormattingOption.DEFAULT;
        }
        switch (realFormatOption) {
            case STRICT:
                break;
            case DEFAULT:
                playlist = "\r\n" + playlist;
                break;
            case VARIANT1:
                playlist = "#EXTM3U\r\n" + playlist;
                break;
            default:
                throw new IllegalStateException("Unknown HLS playlist format specified.");

        }
        return playlist;
    }
}
