/*
 * Draws a selected face sticker, made of several animated items, onto detected faces.
 * selectFaceBean parses the sticker's JSON description from assets for bundled ids or from storage
 * otherwise, then creates one sprite per item. updateTexture advances each item's frame and
 * computes per-face placement from the frame's bitmap size. onDrawProcess uploads changed frames
 * to the sprites' textures and draws them. Index i ties together the item in selectedFB.itemList,
 * the sprite in spriteList and the placement in each face's drawerArrayList.
 */
package jp.co.cyberagent.android.gpuimage.face;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LruCache;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.face.FaceBean.Item;
import jp.co.cyberagent.android.gpuimage.face.FaceLayer.DetectedFace;
import jp.co.cyberagent.android.gpuimage.face.FaceLayer.DrawerInfo;
import jp.co.cyberagent.android.gpuimage.gles.Sprite2d;

/**
 * 默认贴纸
 */
public class DefaultFaceStickerHandler extends FaceStickerBaseHandler {

  public static final String TYPE = "default";

  private FaceBean selectedFB;
  ArrayList<Sprite2d> spriteList;

  private HashSet<String> mReportedSet = null;
  /**
   * Caches frame sizes for downloaded stickers under keys of the form id/folder/frame, up to 100
   * entries. updateTexture therefore decodes a storage bitmap only the first time it needs that
   * frame's size.
   */
  LruCache<String, BitmapSize> mBitmapSize = new LruCache<>(100);


  @Override
  public void reset() {
  }

  @Override
  public void release() {

  }

  @Override
  void onDrawProcess(int drawIndex, ArrayList<DetectedFace> arrayList) {
    // Nothing is drawn without faces, or when the first face is the placeholder and
    // ignoreFaceDetect returns false.
    if (arrayList == null || arrayList.size() <= 0 || (isFakeFace(arrayList)
        && !ignoreFaceDetect())) {
      return;
    }
    for (int i = 0; i < spriteList.size(); i++) {
      Sprite2d sprite2d = spriteList.get(i);
      FaceBean.Item item = selectedFB.itemList.get(i);
      if (item != null && !TextUtils.isEmpty(item.folderName)) {
        // When some items must skip blend mode, each pass draws only one group. With
        // mDrawNotApplyBlendModeSticker set, it draws just the matching items; otherwise it draws
        // just the others.
        if (hasNoApplyBlendMode()) {
          if (mDrawNotApplyBlendModeSticker && !isMatchNotApplyBlendMode(item.folderName)
              || (!mDrawNotApplyBlendModeSticker && isMatchNotApplyBlendMode(item.folderName))) {
            //如果不是不用应用blend模式的需求则不绘制了
            continue;
          }
        }
      }
      // A bitmap is decoded and uploaded only when the frame has changed. lastFrame is updated
      // only after a successful upload, so a failed load or upload is tried again on the next
      // call.
      if (item.currentFrame != item.lastFrame) {
        Bitmap imgBitmap = null;
        if (DefaultFaceStickerHelper.isLocalSticker(mCurStickerId)) {
          imgBitmap = loadBitMapFromAssets(item.folderName, item.currentFrame);
        } else {
          imgBitmap = loadBitMapFromSdcard(item.folderName, item.currentFrame);
        }
        if (imgBitmap == null) {
          continue;
        }
        try {
          int texture = OpenGlUtils.loadTextureNoFlip(imgBitmap, sprite2d.getTexture(), false);
          sprite2d.setTexture(texture);
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
          continue;
        }

        item.lastFrame = item.currentFrame;
      }
      if (sprite2d.getTexture() != OpenGlUtils.NO_TEXTURE) {
        // singleton 0 draws the item on every face that has placement i; any other value draws it
        // on the first face only.
        if (item.singleton == 0) {  //多脸模式
          for (DetectedFace detectedFace : arrayList) {
            if (detectedFace.drawerArrayList == null
                || i >= detectedFace.drawerArrayList.size()) {
              continue;
            }
            DrawerInfo drawerInfo = detectedFace.drawerArrayList.get(i);
            drawSprite(sprite2d, drawerInfo);
          }
        } else {  //单脸模式
          if (arrayList.get(0).drawerArrayList == null || i >= arrayList.get(0).drawerArrayList
              .size()) {
            continue;
          }
          DrawerInfo drawerInfo = arrayList.get(0).drawerArrayList.get(i);

          drawSprite(sprite2d, drawerInfo);
        }
      }

    }
  }


  /**
   * @param arrayList -- 检测到的人脸信息
   * @param willFlipH -- 是否要对图像进行水平翻转
   */

  @Override
  boolean updateTexture(ArrayList<DetectedFace> arrayList, boolean willFlipH) {
    // isFakeFace already requires a non-empty list, so this branch runs exactly when the list
    // holds at least one entry, placeholder or real.
    if (isFakeFace(arrayList) || (arrayList != null && arrayList.size() > 0)) {
      if (!validateFB()) {
        return false;
      }
      // The start time is taken at the first frame with faces and reset to 0 below once faces
      // vanish, so the next appearance starts fresh.
      if (firstFrameTime <= 0) {
        firstFrameTime = SystemClock.uptimeMillis(); //首次isFaceDetect时，记录时间时间
      }
      for (int i = 0; i < selectedFB.itemList.size(); i++) {
        Item item = selectedFB.itemList.get(i);
        updateFrameIndex(item);
        int displayWidth;
        int displayHeight;

        // Bundled frames are decoded from assets on every call to get their size. Downloaded ones
        // go through mBitmapSize first.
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
      // The flag is set only after every item and face has been processed.
      setHasUpdatedDrawerInfo();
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
      spriteList.clear();
    }
  }

  @Override
  public void selectFaceBean(int faceStickerId) {
    super.selectFaceBean(faceStickerId);
    try {
      Gson gson = new Gson();
      // Id 0 clears the selection. A parse failure also clears it, but returns before the sprite
      // list and start time are touched.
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

    // The sprites are rebuilt one per item, all sharing rectangleDrawable, so spriteList lines up
    // with itemList.
    if (validateFB()) {
      spriteList = new ArrayList<>();
      for (int i = 0; i < selectedFB.itemList.size(); i++) {
        Sprite2d sprite2d = new Sprite2d(rectangleDrawable);
        spriteList.add(sprite2d);
      }
    }
    firstFrameTime = 0;
  }

  // A first face with direction -1 is a placeholder rather than a real detection.
  private boolean isFakeFace(ArrayList<DetectedFace> arrayList) {
    // A null or empty list counts as having no placeholder.
    return arrayList != null && arrayList.size() > 0 && arrayList.get(0).direction == -1.0F;
  }


}
