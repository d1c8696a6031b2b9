/*
 * Builds an OpenGL ES filter that smooths an image while keeping edges, then brightens its tones.
 * The constructor hands the base filter a pass-through vertex shader and the fragment shader
 * below. onInit looks up the blurLevel uniform, and onInitialized writes the stored level into it,
 * so a level given before initialization is kept in a field and applied once its location is
 * known. Each fragment averages 7 horizontal and 7 vertical neighbours, each weighted by a fixed
 * distance table and by how close its colour is to the centre pixel, then normalizes the sum. Each
 * channel x of that average becomes log(1 + 0.5x)/log(1.5), which keeps 0 and 1 fixed and raises
 * 0.5 to about 0.55; alpha is always 1.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

public class GPUImageBilateralBlurFilter extends GPUImageFilter {

  /**
   * Defaults to a level of 1.0, which spaces samples 1/480 of the texture width apart horizontally
   * and 1/640 of the height vertically.
   */
  public GPUImageBilateralBlurFilter() {
    this(1.0f);
  }

  /**
   * concentration becomes the initial blurLevel and scales the sample spacing linearly. A value of
   * 2.0 doubles the reach to 12/480 = 0.025 of the width on each side. A value of 0.0 puts every
   * sample on the centre pixel, so only the brightening remains.
   */
  public GPUImageBilateralBlurFilter(float concentration) {
    // The vertex shader passes positions through unchanged and forwards the texture coordinate to
    // the fragment shader.
    super(""
        + "attribute vec4 position;\n"
        + "attribute vec4 inputTextureCoordinate;\n"
        + " \n"
        + "varying vec2 textureCoordinate;\n"
        + " \n"
        + "void main()\n"
        + "{\n"
        + "    gl_Position = position;\n"
        + "    textureCoordinate = inputTextureCoordinate.xy;\n"
        + "}", BILATERAL_FRAGMENT_SHADER);
    // Only stored here; the uniform cannot be written until onInit has found its location.
    blurLevel = concentration;
  }

  @Override public void onInit() {
    super.onInit();
    // Queries the uniform named blurLevel in the fragment shader; the result is kept for every
    // later setBlurLevel call.
    blurLevelLocation = GLES20.glGetUniformLocation(getProgram(), "blurLevel");
  }

  @Override public void onInitialized() {
    super.onInitialized();
    // Reapplies the level stored by the constructor or by an earlier setBlurLevel, now that
    // blurLevelLocation has been looked up.
    setBlurLevel(blurLevel);
  }

  public void setBlurLevel(float level) {
    blurLevel = level;
    // The level is stored as well as sent, so it survives for onInitialized to apply again.
    setFloat(blurLevelLocation, blurLevel);
  }

  /**
   * Each fragment takes 7 taps along x at i = -6, -4, ..., 6 steps of blurLevel/480, then 7 along
   * y with steps of blurLevel/640, so the centre is sampled twice. The loop is written out by
   * hand, so changing MSIZE alone does not change the tap count. A tap's weight is gaussian[|i|]
   * (0.10, 0.12, 0.05 or 0.008) times 1 minus six times its RGB distance from the centre, with
   * that product capped at 1.04. A tap 0.1 away keeps 40% of its weight; one 1/6 or more away gets
   * zero or slightly negative weight. The sum is divided by the total weight Z.
   */
  public static final String BILATERAL_FRAGMENT_SHADER = ""
      + "precision highp float;\n"
      + "\n"
      + "varying highp vec2 textureCoordinate;\n"
      + "uniform sampler2D inputImageTexture;\n"
      + "uniform lowp float blurLevel;\n"
      + "\n"
      + "#define MSIZE 13\n"
      + "\n"
      + "float gaussian[9];\n"
      + "\n"
      + " vec3 brighter(vec3 c) {\n"
      + "   float beta = 1.5;\n"
      + "   float log_beta = log(beta);\n"
      + "   float beta_1 = beta - 1.0;\n"
      + "   return vec3( log(c.r * beta_1 + 1.0), log(c.g * beta_1 + 1.0), log(c.b * beta_1 + 1.0) ) / log_beta;\n"
      + "}\n"
      + "\n"
      + "void main()\n"
      + "{\n"
      + "   highp vec3 c = texture2D(inputImageTexture, textureCoordinate.xy).rgb;\n"
      + "   const int kSize = (MSIZE-1)/2;\n"
      + "   highp vec3 final_colour = vec3(0.0);\n"
      + "\thighp float Z = 0.0;\n"
      + "   highp vec3 cc;\n"
      + "   highp float distanceFromCentralColor;\n"
      + "   highp int distanceFromCentralCoord;\n"
      + "   highp float factor;\n"
      + "   int i = -kSize;\n"
      + "   gaussian[0] = 0.10;\n"
      + "   gaussian[1] = 0.15;\n"
      + "   gaussian[2] = 0.12;\n"
      + "   gaussian[3] = 0.09;\n"
      + "   gaussian[4] = 0.05;\n"
      + "   gaussian[5] = 0.02;\n"
      + "   gaussian[6] = 0.008;\n"
      + "   gaussian[7] = 0.002;\n"
      + "   gaussian[8] = 0.0005;\n"
      + "\n"
      + "\t//for (int i = -kSize; i <= kSize; i += 2)\n"
      + "\t{\n"
      + "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i) * float(blurLevel/480.0), 0.0) ).rgb;\n"
      + "       distanceFromCentralCoord = int(abs(float(i)));\n"
      + "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n"
      + "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n"
      + "       Z += factor;\n"
      + "       final_colour += cc * factor;\n"
      + "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i+=2) * float(blurLevel/480.0), 0.0) ).rgb;\n"
      + "       distanceFromCentralCoord = int(abs(float(i)));\n"
      + "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n"
      + "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n"
      + "       Z += factor;\n"
      + "       final_colour += cc * factor;\n"
      + "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i+=2) * float(blurLevel/480.0), 0.0) ).rgb;\n"
      + "       distanceFromCentralCoord = int(abs(float(i)));\n"
      + "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n"
      + "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n"
      + "       Z += factor;\n"
      + "       final_colour += cc * factor;\n"
      + "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i+=2) * float(blurLevel/480.0), 0.0) ).rgb;\n"
      + "       distanceFromCentralCoord = int(abs(float(i)));\n"
      + "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n"
      + "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n"
      + "       Z += factor;\n"
      + "       final_colour += cc * factor;\n"
      + "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i+=2) * float(blurLevel/480.0), 0.0) ).rgb;\n"
      + "       distanceFromCentralCoord = int(abs(float(i)));\n"
      + "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n"
      + "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n"
      + "       Z += factor;\n"
      + "       final_colour += cc * factor;\n"
      + "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i+=2) * float(blurLevel/480.0), 0.0) ).rgb;\n"
      + "       distanceFromCentralCoord = int(abs(float(i)));\n"
      + "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n"
      + "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n"
      + "       Z += factor;\n"
      + "       final_colour += cc * factor;\n"
      + "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i+=2) * float(blurLevel/480.0), 0.0) ).rgb;\n"
      + "       distanceFromCentralCoord = int(abs(float(i)));\n"
      + "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n"
      + "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n"
      + "       Z += factor;\n"
      + "       final_colour += cc * factor;\n"
      + "\t}\n"
      + "   i = -kSize;\n"
      + "\t//for (int i = -kSize; i <= kSize; i += 2)\n"
      + "\t{\n"
      + "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i) * float(blurLevel/640.0)) ).rgb;\n"
      + "       distanceFromCentralCoord = int(abs(float(i)));\n"
      + "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n"
      + "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n"
      + "       Z += factor;\n"
      + "       final_colour += cc * factor;\n"
      + "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i+=2) * float(blurLevel/640.0)) ).rgb;\n"
      + "       distanceFromCentralCoord = int(abs(float(i)));\n"
      + "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n"
      + "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n"
      + "       Z += factor;\n"
      + "       final_colour += cc * factor;\n"
      + "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i+=2) * float(blurLevel/640.0)) ).rgb;\n"
      + "       distanceFromCentralCoord = int(abs(float(i)));\n"
      + "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n"
      + "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n"
      + "       Z += factor;\n"
      + "       final_colour += cc * factor;\n"
      + "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i+=2) * float(blurLevel/640.0)) ).rgb;\n"
      + "       distanceFromCentralCoord = int(abs(float(i)));\n"
      + "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n"
      + "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n"
      + "       Z += factor;\n"
      + "       final_colour += cc * factor;\n"
      + "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i+=2) * float(blurLevel/640.0)) ).rgb;\n"
      + "       distanceFromCentralCoord = int(abs(float(i)));\n"
      + "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n"
      + "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n"
      + "       Z += factor;\n"
      + "       final_colour += cc * factor;\n"
      + "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i+=2) * float(blurLevel/640.0)) ).rgb;\n"
      + "       distanceFromCentralCoord = int(abs(float(i)));\n"
      + "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n"
      + "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n"
      + "       Z += factor;\n"
      + "       final_colour += cc * factor;\n"
      + "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i+=2) * float(blurLevel/640.0)) ).rgb;\n"
      + "       distanceFromCentralCoord = int(abs(float(i)));\n"
      + "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n"
      + "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n"
      + "       Z += factor;\n"
      + "       final_colour += cc * factor;\n"
      + "\t}\n"
      + "   gl_FragColor = vec4(brighter(final_colour/Z), 1.0);\n"
      + "}";

  /**
   * Last level requested, kept so it can be re-sent to the shader after initialization.
   */
  private float blurLevel;
  /**
   * Handle of the blurLevel uniform, filled by onInit; it stays 0 until then, as an unset int
   * field.
   */
  private int blurLevelLocation;
}
