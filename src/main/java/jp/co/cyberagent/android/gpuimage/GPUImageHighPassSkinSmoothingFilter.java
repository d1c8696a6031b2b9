package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

/**
 * Skin smoothing built on the library's 3x3 texture sampling filter: each pixel is mixed towards
 * a blur of its neighbourhood by the given amount, only where the colour is a skin tone and the
 * high-pass detail (pixel minus blur) is low, so edges and features stay sharp.
 */
public class GPUImageHighPassSkinSmoothingFilter extends GPUImage3x3TextureSamplingFilter {
    /**
     * Blur weights: centre 4, edges 2 each (8), corners 1 each (4), a total of 16, so blur is a
     * weighted mean. detail reaches 1 at a difference length of 0.125, and there smoothing stops.
     * skin is 1 only when r >= g >= b; for example (0.8, 0.6, 0.5) counts as skin and (0.5, 0.6,
     * 0.8) does not.
     */
    public static final String SKIN_SMOOTHING_FRAGMENT_SHADER = "" +
            "precision highp float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 leftTextureCoordinate;\n" +
            "varying vec2 rightTextureCoordinate;\n" +
            "varying vec2 topTextureCoordinate;\n" +
            "varying vec2 topLeftTextureCoordinate;\n" +
            "varying vec2 topRightTextureCoordinate;\n" +
            "varying vec2 bottomTextureCoordinate;\n" +
            "varying vec2 bottomLeftTextureCoordinate;\n" +
            "varying vec2 bottomRightTextureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform float amount;\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 edges = texture2D(inputImageTexture, leftTextureCoordinate).rgb\n" +
            "        + texture2D(inputImageTexture, rightTextureCoordinate).rgb\n" +
            "        + texture2D(inputImageTexture, topTextureCoordinate).rgb\n" +
            "        + texture2D(inputImageTexture, bottomTextureCoordinate).rgb;\n" +
            "    vec3 corners = texture2D(inputImageTexture, topLeftTextureCoordinate).rgb\n" +
            "        + texture2D(inputImageTexture, topRightTextureCoordinate).rgb\n" +
            "        + texture2D(inputImageTexture, bottomLeftTextureCoordinate).rgb\n" +
            "        + texture2D(inputImageTexture, bottomRightTextureCoordinate).rgb;\n" +
            "    vec3 blur = (color.rgb * 4.0 + edges * 2.0 + corners) / 16.0;\n" +
            "    float detail = clamp(length(color.rgb - blur) * 8.0, 0.0, 1.0);\n" +
            "    float skin = step(color.b, color.g) * step(color.g, color.r);\n" +
            "    gl_FragColor = vec4(mix(color.rgb, blur, amount * skin * (1.0 - detail)), color.a);\n" +
            "}";

    private int mAmountLocation;
    /**
     * Kept so that onInitialized can apply a value set before the program existed.
     */
    private float mAmount;

    public GPUImageHighPassSkinSmoothingFilter() {
        this(0.5f);
    }

    /** @param amount how far skin is smoothed, 0 (not at all) to 1 (fully blurred) */
    public GPUImageHighPassSkinSmoothingFilter(final float amount) {
        super(SKIN_SMOOTHING_FRAGMENT_SHADER);
        mAmount = amount;
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        // Samples three pixels apart, so the blur reaches past skin pores.
        setLineSize(3.0f);
    }

    @Override
    public void onInit() {
        super.onInit();
        // The name must match the shader's "amount" uniform; a mismatch gives -1 and GL ignores
        // the sets.
        mAmountLocation = GLES20.glGetUniformLocation(getProgram(), "amount");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // The location is only known now, so the constructor's amount is queued again here.
        setAmount(mAmount);
    }

    public void setAmount(final float amount) {
        mAmount = amount;
        setFloat(mAmountLocation, mAmount);
    }
}
