package jp.co.cyberagent.android.gpuimage;

/**
 * Raises or lowers the luminosity of every pixel by a percentage, -100 (black) to 100 (white),
 * through the library's brightness filter.
 */
public class GPUImageLuminosityFilter extends GPUImageBrightnessFilter {

    public GPUImageLuminosityFilter() {
        super(0.0f);
    }

    public void setLuminosity(final int percent) {
        // Float division maps -100..100 to -1..1. For example, 50 becomes 0.5; integer division
        // would give 0.
        setBrightness(percent / 100.0f);
    }
}
