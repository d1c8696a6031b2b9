/*
 * Draws eye-area texture stickers shaped to each detected face's key points. selectFaceBean parses
 * the sticker JSON and creates one sprite per item, each without a drawable. onDrawProcess uploads
 * each item's bitmap once, then builds or refreshes that item's PGEyeMakeupDrawable2d from the key
 * points. It hands texture and drawable to the drawing filter set through initOpenGL.
 * updateTexture advances item frames and per-face placement, and clearFaceBean, also reached
 * through release, deletes the uploaded textures on the thread whose GL context is current.
 */
package jp.co.cyberagent.android.gpuimage.face;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.util.LruCache;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTextureDrawingFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.face.FaceBean.Item;
import jp.co.cyberagent.android.gpuimage.face.FaceLayer.DetectedFace;
import jp.co.cyberagent.android.gpuimage.face.FaceLayer.DrawerInfo;
import jp.co.cyberagent.android.gpuimage.gles.Drawable2d;
import jp.co.cyberagent.android.gpuimage.gles.PGCustomizableDrawable2d;
import jp.co.cyberagent.android.gpuimage.gles.Sprite2d;
import jp.co.cyberagent.android.gpuimage.gles.Texture2dProgram;
import jp.co.cyberagent.android.gpuimage.gles.customdrawables.PGEyeMakeupDrawable2d;

public class DefaultFaceTextureHandler extends FaceStickerBaseHandler {

  public static final String TYPE = "FaceTexture";

  /**
   * Indexed like selectedFB.itemList; entry i also selects placement i in each face's
   * drawerArrayList.
   */
  ArrayList<Sprite2d> spriteList;
  /**
   * Holds frame sizes for downloaded stickers, keyed id/folder/frame and limited to 100 entries,
   * so a storage bitmap is decoded only once for its size.
   */
  LruCache<String, BitmapSize> mBitmapSize = new LruCache<>(100);
  private FaceBean selectedFB;
  private GPUImageFilter mDrawingFilter;

  /**
   * Stores the filter that drawSprite draws through, then runs the shared setup. Drawing does
   * nothing unless this filter is a GPUImageTextureDrawingFilter.
   */
  public void initOpenGL(Texture2dProgram program, GPUImageFilter drawingFilter, float[] passThoughMatrix,
      int width, int height, int rotateDegrees, int cameraFacingFlag) {
    mDrawingFilter = drawingFilter;
    initOpenGL(program, passThoughMatrix, width, height, rotateDegrees, cameraFacingFlag);
  }


  @Override
  void onDrawProcess(int drawIndex, ArrayList<DetectedFace> arrayList) {
    if (arrayList == null || arrayList.size() <= 0) {
      return;
    }
    for (int i = 0; i < spriteList.size(); i++) {
      Sprite2d sprite2d = spriteList.get(i);
      FaceBean.Item item = selectedFB.itemList.get(i);
      // The texture is uploaded once, on the first call where it is missing, and that call draws
      // nothing for the sprite. Drawing starts on the next call, and later frame changes do not
      // upload the texture again.
      if (sprite2d.getTexture() == OpenGlUtils.NO_TEXTURE) {
        Bitmap imgBitmap = null;
        if (DefaultFaceStickerHelper.isLocalSticker(mCurStickerId)) {
          imgBitmap = loadBitMapFromAssets(item.folderName, item.currentFrame);
        } else {
          imgBitmap = loadBitMapFromSdcard(item.folderName, item.currentFrame);
        }
        if (imgBitmap == null) {
          continue;
        }
        int texture = OpenGlUtils.loadTextureNoFlip(imgBitmap, sprite2d.getTexture(), false);
        sprite2d.setTexture(texture);
      } else {
        if (item.singleton == 0) {  //多脸模式
          for (DetectedFace detectedFace : arrayList) {
            if (i >= detectedFace.drawerArrayList.size()) {
              continue;
            }
            DrawerInfo drawerInfo = detectedFace.drawerArrayList.get(i);
            if (sprite2d.getDrawable() == null) {
              // Item 0 gets the RIGHT eye shape and every other index gets LEFT. Both are built
              // from the face's key points and the surface size.
              sprite2d.setDrawable(
                  new PGEyeMakeupDrawable2d(i == 0 ? PGEyeMakeupDrawable2d.TYPE.RIGHT : PGEyeMakeupDrawable2d.TYPE.LEFT, detectedFace.keyPointArray, mGLSurfaceWidth, mGLSurfaceHeight));
            } else {
              Drawable2d drawable = sprite2d.getDrawable();
              // On later calls the drawable is reused and only its coordinates are replaced, so
              // one drawable follows whichever face is drawn next. The coordinates must therefore
              // be set before drawSprite.
              if (drawable instanceof PGCustomizableDrawable2d) {
                ((PGCustomizableDrawable2d) drawable).setCoordinates(detectedFace.keyPointArray);
              }
            }

            drawSprite(drawIndex, sprite2d, drawerInfo);
          }
        } else {  //单脸模式
          // Single-face items use only the first face in the list.
          DetectedFace detectedFace = arrayList.get(0);
          if (detectedFace.drawerArrayList == null || i >= detectedFace.drawerArrayList.size()) {
            continue;
          }
          DrawerInfo drawerInfo = detectedFace.drawerArrayList.get(i);
          if (sprite2d.getDrawable() == null) {
            sprite2d.setDrawable(
                new PGEyeMakeupDrawable2d(i == 0 ? PGEyeMakeupDrawable2d.TYPE.RIGHT : PGEyeMakeupDrawable2d.TYPE.LEFT, detectedFace.keyPointArray, mGLSurfaceWidth, mGLSurfaceHeight));
          } else {
            Drawable2d drawable = sprite2d.getDrawable();
            if (drawable instanceof PGCustomizableDrawable2d) {
              ((PGCustomizableDrawable2d) drawable).setCoordinates(detectedFace.keyPointArray);
            }
          }
          drawSprite(drawIndex, sprite2d, drawerInfo);
        }
      }

    }
  }

  @Override
  public void reset() {

  }

  @Override
  public void release() {
    // Going through clearFaceBean frees the sprites' GPU textures, not just the list.
    clearFaceBean();
  }

  @Override
  boolean updateTexture(ArrayList<DetectedFace> arrayList, boolean willFlipH) {
    // Only a non-empty face list updates frames and placement. Otherwise the start time resets, so
    // the next appearance of a face starts fresh.
    if (arrayList != null && arrayList.size() > 0) {
      if (!validateFB()) {
        return false;
      }
      if (firstFrameTime <= 0) {
        firstFrameTime = SystemClock.uptimeMillis(); //首次isFaceDetect时，记录时间时间
      }
      for (int i = 0; i < selectedFB.itemList.size(); i++) {
        Item item = selectedFB.itemList.get(i);
        updateFrameIndex(item);
        int displayWidth;
        int displayHeight;

        // Bundled frames are decoded from assets on every call to get their size. Downloaded ones
        // consult mBitmapSize first, for example under key 1234/eyes/3 when the separator is "/".
        if (DefaultFaceStickerHelper.isLocalSticker(mCurStickerId)) {
          Bitmap bitmap = loadBitMapFromAssets(item.folderName, item.currentFrame);
          if (bitmap == null) {
            continue;
          }
          displayWidth = bitmap.getWidth();
          displayHeight = bitmap.getHeight();
        } else {
          String key = mCurStickerId + File.separator + item.folderName + File.separator
              + item.currentFrame;
          BitmapSize bitmapSize = mBitmapSize.get(key);
          if (bitmapSize == null) {
            Bitmap bitmap = loadBitMapFromSdcard(item.folderName, item.currentFrame);
            if (bitmap == null) {
              continue;
            }
            displayWidth = bitmap.getWidth();
            displayHeight = bitmap.getHeight();
            mBitmapSize.put(key, new BitmapSize(bitmap.getWidth(), bitmap.getHeight()));
          } else {
            displayWidth = bitmapSize.width;
            displayHeight = bitmapSize.height;

          }
        }

        for (DetectedFace detectedFace : arrayList) {
          updateDrawerInfo(item, detectedFace, displayWidth, displayHeight, willFlipH);
        }
      }
    } else {
      firstFrameTime = 0;
    }

    return true;
  }

  @Override
  boolean validateFB() {
    return selectedFB != null && selectedFB.itemList != null && selectedFB.itemList.size() > 0;
  }

  @Override
  void clearFaceBean() {
    if (spriteList != null) {
      // The textures onDrawProcess uploaded go with their sprites.
      for (Sprite2d sprite2d : spriteList) {
        if (sprite2d.getTexture() != OpenGlUtils.NO_TEXTURE) {
          GLES20.glDeleteTextures(1, new int[]{sprite2d.getTexture()}, 0);
        }
      }
      spriteList.clear();
    }
  }

  @Override
  public void selectFaceBean(int faceStickerId) {
    super.selectFaceBean(faceStickerId);
    try {
      Gson gson = new Gson();
      // Id 0 clears the selection. A parse failure also clears it, but returns before the sprite
      // list and start time are reset.
      if (faceStickerId != 0) {
        String folderPath;
        if (DefaultFaceStickerHelper.isLocalSticker(faceStickerId)) {
          folderPath = getFaceJsonFromAsset(faceStickerId, FaceStickerConfig.LOCAL_DEFAULT_FILE_NAME);
          selectedFB = gson.fromJson(folderPath, FaceBean.class);
        } else {
          folderPath = getFaceJsonFromSdcard(faceStickerId, FaceStickerConfig.CLOUD_DEFAULT_FILE_NAME);
          selectedFB = gson.fromJson(folderPath, FaceBean.class);
        }

      } else {
        selectedFB = null;
      }

    } catch (Exception e) {
      e.printStackTrace();
      selectedFB = null;
      return;
    }

    if (validateFB()) {
      spriteList = new ArrayList<>();
      for (int i = 0; i < selectedFB.itemList.size(); i++) {
        // Sprites start without a drawable; onDrawProcess creates one once key points are
        // available.
        Sprite2d sprite2d = new Sprite2d(null);
        spriteList.add(sprite2d);
      }
    }
    firstFrameTime = 0;
  }

  void drawSprite(int drawIndex, Sprite2d sprite2d, DrawerInfo drawerInfo) {
    // Nothing is drawn for missing or invalid placement. Apart from this check, drawerInfo is not
    // used here.
    if (drawerInfo != null && drawerInfo.valid && mDrawingFilter != null
        && mDrawingFilter instanceof GPUImageTextureDrawingFilter) {
      GPUImageTextureDrawingFilter drawFilter = (GPUImageTextureDrawingFilter) mDrawingFilter;
      // Texture and drawable are set on the shared filter right before onDraw, so each sprite is
      // drawn with its own pair.
      drawFilter.setTextureId(sprite2d.getTexture());
      drawFilter.setDrawable(sprite2d.getDrawable());
      drawFilter.onDraw(drawIndex);
    }

  }
}
