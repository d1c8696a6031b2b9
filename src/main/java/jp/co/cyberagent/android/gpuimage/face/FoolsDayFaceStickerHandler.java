/*
 * Draws two sticker layouts on detected faces. With one face, that face gets the layout_1 sticker;
 * with several, one face picked at random gets the default layout and every other face gets
 * layout_1. selectFaceBean parses both layouts and builds one Sprite2d per item, updateTexture
 * advances each item's frame and fills each face's drawer list, and onDrawProcess uploads changed
 * frames to GL textures and draws sprite i with drawer entry i. The beans, sprite lists and chosen
 * face index are state shared across these calls, so selectFaceBean must run before frames are
 * processed.
 */
package jp.co.cyberagent.android.gpuimage.face;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.SystemClock;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.gles.Sprite2d;

public class FoolsDayFaceStickerHandler extends FaceStickerBaseHandler {
    public static final String TYPE = "fool";
    private FaceBean mNormalStickerFaceBean;
    private FaceBean mFoolsDayStickerFaceBean;
    private ArrayList<Sprite2d> mNormalStickerSpriteList;
    private ArrayList<Sprite2d> mFoolsDayStickerSpriteList;
    /**
     * The face count seen when mNormalFaceIndex was last chosen. It starts at 0, so the first
     * multi-face frame always makes a pick.
     */
    private int mCurrentFaceCount;
    /**
     * Position, in the frame's face list, of the face that gets the normal sticker. It is kept
     * across frames while the face count stays the same.
     */
    int mNormalFaceIndex;

    @Override
    public void selectFaceBean(int selectIndex) {
        super.selectFaceBean(selectIndex);
        try {
            Gson gson = new Gson();
            // This method loads nothing for index 0; the sprite lists below are then rebuilt from
            // whatever beans are held.
            if (selectIndex != 0) {
                String normalDefaultJson = getFaceJsonFromSdcard(selectIndex, FaceStickerConfig.CLOUD_DEFAULT_FILE_NAME);
                FaceBean normalStickerFaceBean = gson.fromJson(normalDefaultJson, FaceBean.class);
                String foolsDayStickerJson = getFaceJsonFromSdcard(selectIndex, FaceStickerConfig.CLOUD_LAYOUT_1_FILE_NAME);
                mFoolsDayStickerFaceBean = gson.fromJson(foolsDayStickerJson, FaceBean.class);
                // Set only once both layouts parsed, so the beans still match their sprite lists.
                mNormalStickerFaceBean = normalStickerFaceBean;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed read or parse returns before the sprite lists are touched, so they stay
            // matched to the beans still held.
            return;
        }

        if (mNormalStickerFaceBean != null) {
            if (mNormalStickerSpriteList == null) {
                mNormalStickerSpriteList = new ArrayList<>();
            }
            // The list is cleared rather than replaced, then refilled with one sprite per item, so
            // sprite i always pairs with itemList entry i.
            mNormalStickerSpriteList.clear();

            for (int i = 0; i < mNormalStickerFaceBean.itemList.size(); i++) {
                Sprite2d sprite = new Sprite2d(rectangleDrawable);
                mNormalStickerSpriteList.add(sprite);
            }
        }

        if (mFoolsDayStickerFaceBean != null) {
            if (mFoolsDayStickerSpriteList == null) {
                mFoolsDayStickerSpriteList = new ArrayList<>();
            }
            mFoolsDayStickerSpriteList.clear();

            for (int i = 0; i < mFoolsDayStickerFaceBean.itemList.size(); i++) {
                Sprite2d sprite = new Sprite2d(rectangleDrawable);
                mFoolsDayStickerSpriteList.add(sprite);
            }
        }
        // Restarts the animation clock for the new layouts.
        firstFrameTime = 0;
    }

    @Override public void reset() {

    }

    @Override
    void clearFaceBean() {
        mNormalStickerFaceBean = null;
        mFoolsDayStickerFaceBean = null;

        // The textures onDrawProcess uploaded go with their sprites.
        for (ArrayList<Sprite2d> spriteList : Arrays.asList(mNormalStickerSpriteList, mFoolsDayStickerSpriteList)) {
            if (spriteList != null) {
                for (Sprite2d sprite : spriteList) {
                    if (sprite.getTexture() != OpenGlUtils.NO_TEXTURE) {
                        GLES20.glDeleteTextures(1, new int[]{sprite.getTexture()}, 0);
                    }
                }
            }
        }

        // The sprites are dropped only after their textures are deleted, so none is left pointing
        // at a deleted id.
        if (mNormalStickerSpriteList != null) {
            mNormalStickerSpriteList.clear();
        }

        if (mFoolsDayStickerSpriteList != null) {
            mFoolsDayStickerSpriteList.clear();
        }
    }

    @Override
    boolean validateFB() {
        // Both layouts are required, even though a single face uses only layout_1.
        return (mNormalStickerFaceBean != null && mFoolsDayStickerFaceBean != null);
    }

    @Override
    boolean updateTexture(ArrayList<FaceLayer.DetectedFace> detectedFaceList, boolean bUseFrontCamera) {
        // With no faces, the clock is reset so the animation starts over when a face returns, and
        // the call still reports success.
        if (detectedFaceList == null || detectedFaceList.size() <= 0) {
            firstFrameTime = 0;
            return true;
        }
        if (!validateFB()) {
            // lack of Face Bean data
            return false;
        }

        // The clock starts on the first frame that has a face and a valid layout.
        if (firstFrameTime <= 0) {
            firstFrameTime = SystemClock.uptimeMillis();
        }

        int faceCount = detectedFaceList.size();
        if (detectedFaceList != null && faceCount > 0) {
            // A single face always gets layout_1, never the normal sticker.
            if (faceCount == 1 && mFoolsDayStickerFaceBean != null) {
                for (int i = 0; i < mFoolsDayStickerFaceBean.itemList.size(); i++) {
                    FaceBean.Item item = mFoolsDayStickerFaceBean.itemList.get(i);

                    updateFrameIndex(item); //compute current frame index for the animation

                    Bitmap resourceBitmap = getTextureBitmap(item);
                    if (resourceBitmap != null) {
                        int width = resourceBitmap.getWidth();
                        int height = resourceBitmap.getHeight();

                        updateDrawerInfo(item, detectedFaceList.get(0), width, height, bUseFrontCamera);
                    }

                }
            } else {
                // Copy, so that removing the normal face below does not change the caller's list.
                ArrayList<FaceLayer.DetectedFace> normalList = new ArrayList<>();
                normalList.addAll(detectedFaceList);

                //choose different normal face in different situation
                if (faceCount != mCurrentFaceCount) {
                    // The pick is rerolled only when the count changes. The one-face branch leaves
                    // mCurrentFaceCount alone, so going from 2 faces to 1 and back to 2 keeps the
                    // earlier pick.
                    mCurrentFaceCount = faceCount;
                    // Math.random() is in [0, 1), so this gives 0 to faceCount - 1; for example, 3
                    // faces and 0.7 give (int) 2.1 = 2.
                    mNormalFaceIndex = (int)(faceCount * Math.random());
                }

                if (mNormalStickerFaceBean != null) {
                    for (int i = 0; i < mNormalStickerFaceBean.itemList.size(); i++) {
                        FaceBean.Item item = mNormalStickerFaceBean.itemList.get(i);

                        updateFrameIndex(item); //compute current frame index for the animation

                        Bitmap resourceBitmap = getTextureBitmap(item);
                        if (resourceBitmap != null) {
                            int width = resourceBitmap.getWidth();
                            int height = resourceBitmap.getHeight();

                            updateDrawerInfo(item, normalList.get(mNormalFaceIndex), width, height, bUseFrontCamera);
                        }

                    }
                }

                // The list now holds every face except the normal one; with 3 faces and index 1,
                // faces 0 and 2 remain.
                normalList.remove(mNormalFaceIndex);
                if (mFoolsDayStickerFaceBean != null) {
                    for (int i = 0; i < mFoolsDayStickerFaceBean.itemList.size(); i++) {
                        // Each layout_1 item advances its frame once per call, so every face
                        // showing that item shares the same frame.
                        FaceBean.Item item = mFoolsDayStickerFaceBean.itemList.get(i);

                        updateFrameIndex(item); //compute current frame index for the animation

                        Bitmap resourceBitmap = getTextureBitmap(item);
                        if (resourceBitmap != null) {
                            int width = resourceBitmap.getWidth();
                            int height = resourceBitmap.getHeight();

                            // The same item's drawer info is added to every remaining face.
                            for (int j = 0; j < normalList.size(); j++) {
                                updateDrawerInfo(item, normalList.get(j), width, height, bUseFrontCamera);
                            }
                        }

                    }
                }
            }
        }

        return true;
    }

    @Override
    void onDrawProcess(int textureId, ArrayList<FaceLayer.DetectedFace> detectedFaceList) {
        // Drawing uses the same one-face and many-face split, and the same mNormalFaceIndex, as
        // updateTexture, so it expects updateTexture to have run for this face list.
        if (detectedFaceList == null || detectedFaceList.size() <= 0) {
            // no face detected
            return;
        }

        int faceCount = detectedFaceList != null ? detectedFaceList.size() : 0;
        if (detectedFaceList != null && faceCount > 0) {
            if (faceCount == 1 && mFoolsDayStickerSpriteList != null && mFoolsDayStickerFaceBean != null) {
                for (int i = 0; i < mFoolsDayStickerSpriteList.size(); i++) {
                    Sprite2d sprite2d = mFoolsDayStickerSpriteList.get(i);
                    FaceBean.Item item = mFoolsDayStickerFaceBean.itemList.get(i);

                    // lastFrame starts at -1, so the first pass always uploads. After that, a
                    // texture is reloaded only when updateTexture has moved the item to a new
                    // frame.
                    if (item.currentFrame != item.lastFrame) {
                        Bitmap resource = getTextureBitmap(item);
                        if (resource != null) {
                            // The sprite's current id is passed in, and the returned id is stored
                            // back on the sprite; clearFaceBean later deletes it.
                            int texture = OpenGlUtils.loadTextureNoFlip(resource, sprite2d.getTexture(), false);
                            sprite2d.setTexture(texture);
                            item.lastFrame = item.currentFrame;
                        } else {
                            // With no bitmap, this item is not drawn and lastFrame is left
                            // unchanged, so the upload is retried on the next call.
                            continue;
                        }
                    }

                    // Sprite i is drawn with the face's drawer entry i. The size check skips an
                    // item that has no entry instead of throwing.
                    if (sprite2d.getTexture() != OpenGlUtils.NO_TEXTURE && i < detectedFaceList.get(0).drawerArrayList.size()) {
                        drawSprite(sprite2d, detectedFaceList.get(0).drawerArrayList.get(i));
                    }
                }
            } else {
                ArrayList<FaceLayer.DetectedFace> normalList = new ArrayList<>();
                normalList.addAll(detectedFaceList);

                // This branch needs both sprite lists and both beans, as built by selectFaceBean.
                for (int i = 0; i < mNormalStickerSpriteList.size(); i++) {
                    Sprite2d sprite2d = mNormalStickerSpriteList.get(i);
                    FaceBean.Item item = mNormalStickerFaceBean.itemList.get(i);

                    if (item.currentFrame != item.lastFrame) {
                        Bitmap resource = getTextureBitmap(item);
                        if (resource != null) {
                            int texture = OpenGlUtils.loadTextureNoFlip(resource, sprite2d.getTexture(), false);
                            sprite2d.setTexture(texture);
                            item.lastFrame = item.currentFrame;
                        } else {
                            continue;
                        }
                    }

                    if (sprite2d.getTexture() != OpenGlUtils.NO_TEXTURE && i < normalList.get(mNormalFaceIndex).drawerArrayList.size()) {
                        drawSprite(sprite2d, normalList.get(mNormalFaceIndex).drawerArrayList.get(i));
                    }
                }

                // This is the same removal as in updateTexture, so the remaining faces here match
                // those that received layout_1 drawer info.
                normalList.remove(mNormalFaceIndex);
                for (int i = 0; i < mFoolsDayStickerSpriteList.size(); i++) {
                    Sprite2d sprite2d = mFoolsDayStickerSpriteList.get(i);
                    FaceBean.Item item = mFoolsDayStickerFaceBean.itemList.get(i);

                    if (item.currentFrame != item.lastFrame) {
                        Bitmap resource = getTextureBitmap(item);
                        if (resource != null) {
                            int texture = OpenGlUtils.loadTextureNoFlip(resource, sprite2d.getTexture(), false);
                            sprite2d.setTexture(texture);
                            item.lastFrame = item.currentFrame;
                        } else {
                            continue;
                        }
                    }

                    if (sprite2d.getTexture() != OpenGlUtils.NO_TEXTURE) {
                        // One texture upload per item, then the sprite is drawn once for each
                        // remaining face.
                        for (int j = 0; j < normalList.size(); j++) {
                            FaceLayer.DetectedFace face = normalList.get(j);
                            if (i < face.drawerArrayList.size()) {
                                drawSprite(sprite2d, face.drawerArrayList.get(i));
                            }
                        }

                    }
                }

            }
        }

    }

    @Override
    public void release() {
        // Releasing deletes the textures and drops both layouts.
        clearFaceBean();
    }
}
