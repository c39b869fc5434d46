/*
 * Blends two ARGB colors channel by channel through linear interpolation.
 */
package ch.melvatro.tickingnews.plugin.util;

import android.graphics.Color;

public class ColorUtil {

    /**
     * Mixes each ARGB channel: a ratio of 0 gives color1, 1 gives color2.
     */
    public static int mixTwoColors(int color1, int color2, float ratio) {
        return Color.argb(
                mix(Color.alpha(color1), Color.alpha(color2), ratio),
                mix(Color.red(color1), Color.red(color2), ratio),
                mix(Color.green(color1), Color.green(color2), ratio),
                mix(Color.blue(color1), Color.blue(color2), ratio));
    }

    private static int mix(int channel1, int channel2, float ratio) {
        // The weighted sum is rounded: channels 0 and 255 at ratio 0.5 give 127.5, which rounds to
        // 128. The ratio is not clamped here.
        return Math.round(channel1 * (1 - ratio) + channel2 * ratio);
    }
}
