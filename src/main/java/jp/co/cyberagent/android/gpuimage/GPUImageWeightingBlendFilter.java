/*
 * Blends a second texture over the input image pixel by pixel, using the red channel of a third
 * (weight) texture as the mix factor and keeping the input's alpha. setTexture and setWeighting
 * record the two extra texture ids. onInit looks up the extra shader inputs once the program
 * exists. Before every draw, onDrawArraysPre binds both textures to units 3 and 4 and feeds their
 * coordinate buffers. setRotation builds those buffers, and the constructor calls it so they exist
 * before the first draw.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

public class GPUImageWeightingBlendFilter extends GPUImageFilter {

  /**
   * Per pixel the result is base + (blend − base) × weight.r. For example, base 0.2, blend 0.8 and
   * weight 0.25 give 0.35, while weight 0 keeps the input and weight 1 shows the blend texture.
   */
  public static final String WEIGHING_BLEND_FRAGMENT_SHADER = ""
      + "varying highp vec2 textureCoordinate;\n"
      + "varying highp vec2 textureCoordBlend;\n"
      + "varying highp vec2 textureCoordWeight;\n"
      + "\n"
      + "uniform sampler2D inputImageTexture;\n"
      + "uniform sampler2D inputImageTextureBlend;\n"
      + "uniform sampler2D inputImageTextureWeight;\n"
      + "\n"
      + "void main()\n"
      + "{\n"
      + "    highp vec4 baseColor = texture2D(inputImageTexture, textureCoordinate);\n"
      + "    highp vec4 blendColor = texture2D(inputImageTextureBlend, textureCoordBlend);\n"
      + "    highp vec4 weighting = texture2D(inputImageTextureWeight, textureCoordWeight);\n"
      + "\n"
      + "    gl_FragColor = vec4(mix(baseColor.rgb, blendColor.rgb, weighting.r), baseColor.a);\n"
      + "}";

  /**
   * Passes the three texture coordinate sets through unchanged, so each sampler in the fragment
   * shader gets its own mapping.
   */
  private static final String VERTEX_SHADER =
      "attribute vec4 position;\n"
          + "attribute vec4 inputTextureCoordinate;\n"
          + "attribute vec4 inputTextureCoordBlend;\n"
          + "attribute vec4 inputTextureCoordWeight;\n"
          + " \n"
          + "varying vec2 textureCoordinate;\n"
          + "varying vec2 textureCoordBlend;\n"
          + "varying vec2 textureCoordWeight;\n"
          + " \n"
          + "void main()\n"
          + "{\n"
          + "    gl_Position = position;\n"
          + "    textureCoordinate = inputTextureCoordinate.xy;\n"
          + "    textureCoordBlend = inputTextureCoordBlend.xy;\n"
          + "    textureCoordWeight = inputTextureCoordWeight.xy;\n"
          + "}";

  /**
   * onInit fills in the uniform and attribute locations. The texture ids stay NO_TEXTURE until
   * setTexture or setWeighting is called.
   */
  public int mFilterBlendTextureUniform;
  public int mFilterBlendTextureID = OpenGlUtils.NO_TEXTURE;
  public int mFilterBlendTextureCoordAttr;
  public int mFilterWeightTextureUniform;
  public int mFilterWeightTextureID = OpenGlUtils.NO_TEXTURE;
  public int mFilterWeightTextureCoordAttr;
  private ByteBuffer mTextureBlendCoordBuffer;
  private ByteBuffer mTextureWeightCoordBuffer;

  public GPUImageWeightingBlendFilter() {
    super(VERTEX_SHADER, WEIGHING_BLEND_FRAGMENT_SHADER);
    // This call is needed here because onDrawArraysPre rewinds both coordinate buffers, which
    // would throw if they were still null.
    setRotation(Rotation.NORMAL, false, false);
  }

  @Override
  public void onInit() {
    // super.onInit must run first because it creates the program that getProgram returns for the
    // lookups below.
    super.onInit();
    mFilterBlendTextureCoordAttr = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordBlend");
    mFilterBlendTextureUniform = GLES20.glGetUniformLocation(getProgram(), "inputImageTextureBlend");
    GLES20.glEnableVertexAttribArray(mFilterBlendTextureCoordAttr);
    mFilterWeightTextureCoordAttr = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordWeight");
    mFilterWeightTextureUniform = GLES20.glGetUniformLocation(getProgram(), "inputImageTextureWeight");
    GLES20.glEnableVertexAttribArray(mFilterWeightTextureCoordAttr);
  }

  public void setTexture(final int textureId) {
    mFilterBlendTextureID = textureId;
    GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
  }

  public void setWeighting(final int textureId) {
    mFilterWeightTextureID = textureId;
    GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Deletes both the blend and the weight texture.
    GLES20.glDeleteTextures(2, new int[]{mFilterBlendTextureID, mFilterWeightTextureID}, 0);
    mFilterBlendTextureID = OpenGlUtils.NO_TEXTURE;
    mFilterWeightTextureID = OpenGlUtils.NO_TEXTURE;
  }

  @Override
  protected void onDrawArraysPre() {
    GLES20.glEnableVertexAttribArray(mFilterBlendTextureCoordAttr);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterBlendTextureID);
    // The sampler uniform takes the unit index, 3, matching the GL_TEXTURE3 activated above. The
    // weight texture uses unit 4 the same way.
    GLES20.glUniform1i(mFilterBlendTextureUniform, 3);

    GLES20.glEnableVertexAttribArray(mFilterWeightTextureCoordAttr);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterWeightTextureID);
    GLES20.glUniform1i(mFilterWeightTextureUniform, 4);

    ((Buffer) mTextureBlendCoordBuffer).position(0);
    // Rewinding to 0 matters because glVertexAttribPointer reads client memory from the buffer's
    // current position. Each vertex takes 2 tightly packed floats (stride 0).
    GLES20.glVertexAttribPointer(mFilterBlendTextureCoordAttr, 2, GLES20.GL_FLOAT, false, 0,
        mTextureBlendCoordBuffer);
    ((Buffer) mTextureWeightCoordBuffer).position(0);
    GLES20.glVertexAttribPointer(mFilterWeightTextureCoordAttr, 2, GLES20.GL_FLOAT, false, 0,
        mTextureWeightCoordBuffer);
  }

  public void setRotation(final Rotation rotation,
      final boolean flipHorizontal, final boolean flipVertical) {
    // The same coordinates fill both buffers, so the blend and weight textures follow the same
    // rotation and flips.
    final float[] textureCords = TextureRotationUtil.getRotation(rotation, flipHorizontal,
        flipVertical);
    final ByteBuffer byteBuffer;
    final FloatBuffer floatBuffer;

    // 4 × 2 × 2 × 2 = 32 bytes, room for 8 floats: four vertices with an x and a y each. Native
    // byte order is needed because GL reads the bytes directly.
    byteBuffer = ByteBuffer.allocateDirect(4 * 2 * 2 * 2).order(ByteOrder.nativeOrder());
    floatBuffer = byteBuffer.asFloatBuffer();
    // Flipping the float view sets only that view's limit; the byte buffer kept below still sits
    // at position 0. The (Buffer) casts call Buffer's own methods, so the bytecode also runs where
    // the covariant ByteBuffer and FloatBuffer overrides are absent.
    floatBuffer.put(textureCords);
    ((Buffer) floatBuffer).flip();
    mTextureBlendCoordBuffer = byteBuffer;

    final FloatBuffer weightFloatBuffer;
    final ByteBuffer weightByteBuffer;

    weightByteBuffer = ByteBuffer.allocateDirect(4 * 2 * 2 * 2).order(ByteOrder.nativeOrder());
    weightFloatBuffer = weightByteBuffer.asFloatBuffer();
    weightFloatBuffer.put(textureCords);
    ((Buffer) weightFloatBuffer).flip();
    // Stores byteBuffer, the blend buffer, not weightByteBuffer.
    mTextureWeightCoordBuffer = byteBuffer;
  }

}
