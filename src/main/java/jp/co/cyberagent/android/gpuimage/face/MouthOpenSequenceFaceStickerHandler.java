/*
 * Drives a mouth-triggered sticker for the first detected face through a small state machine. A
 * default layer always shows. An opening sequence plays when the mouth opens and then holds on its
 * last frame, and a second sequence plays after the mouth closes and opens again. selectFaceBean
 * parses three JSON layouts into FaceBeans, and initSpriteList gives each item its own Sprite2d,
 * all under key 0. Each frame, updateTexture reads isMouthOpened, updates frames and drawer info
 * through processFaceDrawerByFrameTime and raises mChange* flags; onDrawProcess then draws the
 * default items followed by the current state's items and applies any pending state change.
 */
package jp.co.cyberagent.android.gpuimage.face;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.gson.Gson;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.gles.Sprite2d;

public class MouthOpenSequenceFaceStickerHandler extends FaceStickerBaseHandler {

    public static final String TYPE = "mouth_open_sequence";
    private static final boolean ENABLE_LOG = true;
    /**
     * Initial capacity of the per-face boolean maps; updateTexture and onDrawProcess skip every
     * face after index 0.
     */
    private static final int FACE_COUNT = 1;
    /**
     * States held in mCurrentType: INIT shows only the default layer, NORMAL plays the opening
     * sequence, NORMAL_FINISH holds it, REVERSE plays the second sequence, and REVERSE_FINISH
     * waits for a closed mouth before going back to INIT.
     */
    private static final int TYPE_INIT = 0;
    private static final int TYPE_NORMAL = 1;
    private static final int TYPE_REVERSE = 2;
    private static final int TYPE_NORMAL_FINISH = 3;
    /**
     * Never stored in mCurrentType; it only tells processFaceDrawerByFrameTime to update the
     * always-drawn layer.
     */
    private static final int TYPE_NORMAL_DEFAULT = 4;
    private static final int TYPE_REVERSE_FINISH = 5;

    /**
     * Keyed by face index, only 0 is written. This map holds the CLOUD_DEFAULT_FILE_NAME bean
     * played as the opening sequence, the next holds the CLOUD_LAYOUT_1_FILE_NAME bean for the
     * second sequence, and the "default" map holds the CLOUD_LAYOUT_2_FILE_NAME bean drawn in
     * every state.
     */
    private final SparseArray<FaceBean> mMouthOpenBeanHashMap = new SparseArray<>();
    private final SparseArray<FaceBean> mMouthOpenTwoBeanHashMap = new SparseArray<>();
    private final SparseArray<FaceBean> mMouthOpenDefaultBeanHashMap = new SparseArray<>();

    /**
     * One Sprite2d per item of the matching bean, in item order, so sprite j and item j pair up
     * when drawn.
     */
    private final SparseArray<ArrayList<Sprite2d>> mMouthOpenSpriteHashMap = new SparseArray<>();
    private final SparseArray<ArrayList<Sprite2d>> mMouthOpenTwoSpriteHashMap = new SparseArray<>();
    private final SparseArray<ArrayList<Sprite2d>> mMouthDefaultSpriteHashMap = new SparseArray<>();

    /**
     * Whether face 0's mouth was closed on the last update; only NORMAL_FINISH acts on its change
     * from closed to open.
     */
    private final SparseBooleanArray mMouthPreviousCloseStateMap = new SparseBooleanArray(FACE_COUNT);
    private final SparseBooleanArray mMouthPreviousTimeStateMap = new SparseBooleanArray(FACE_COUNT);
    private int mPreviousFaceCount = 0;
    private int mCurrentType = TYPE_INIT;
    /**
     * True while the last processed item is mid-sequence; while false, the NORMAL and REVERSE
     * branches reset the bean's firstFrameTime to the current uptime, restarting the sequence.
     */
    private boolean mControlAnimStart = false;
    /**
     * Set when an item reaches its last frame; cleared at the start of each NORMAL, REVERSE and
     * NORMAL_FINISH update.
     */
    private boolean bOpenAnimEnd = false;
    /**
     * Set whenever a closed mouth is seen in NORMAL, REVERSE or NORMAL_FINISH, and cleared when a
     * NORMAL or REVERSE sequence ends.
     */
    private boolean mEverCloseMouth = false;
    /**
     * Transition requests raised during updateTexture and applied in onDrawProcess after drawing;
     * a later updateTexture branch clears each one, mChangeReverseToNormalType only in NORMAL.
     */
    private boolean mChangeNormalTypeToNormalFinish = false;
    private boolean mChangeNormalFinishTypeToReverseType = false;
    private boolean mChangeReverseToNormalType = false;

    /**
     * sticker json -> FaceBean
     *
     * @param faceId
     */
    @Override
    public void selectFaceBean(int faceId) {
        super.selectFaceBean(faceId);
        try {
            Gson gson = new Gson();
            // With faceId 0 nothing is parsed, but initSpriteList still runs on whatever beans the
            // maps already hold.
            if (faceId != 0) {
                // Runs exactly once, for face key 0; each put overwrites any earlier bean for that
                // key.
                for (int i = 0; i <= 0; i++) {
                    FaceBean bean = gson.fromJson(getFaceJsonFromSdcard(faceId, FaceStickerConfig.CLOUD_DEFAULT_FILE_NAME), FaceBean.class);
                    mMouthOpenBeanHashMap.put(0, bean);
                    FaceBean twoBean = gson.fromJson(getFaceJsonFromSdcard(faceId, FaceStickerConfig.CLOUD_LAYOUT_1_FILE_NAME), FaceBean.class);
                    mMouthOpenTwoBeanHashMap.put(0, twoBean);
                    FaceBean defaultBean = gson.fromJson(getFaceJsonFromSdcard(faceId, FaceStickerConfig.CLOUD_LAYOUT_2_FILE_NAME), FaceBean.class);
                    mMouthOpenDefaultBeanHashMap.put(0, defaultBean);
                }
            }
        } catch (Exception e) {
            // A failed read or parse can leave some maps updated and others not, and skips
            // initSpriteList, so earlier sprite lists stay in place.
            e.printStackTrace();
            return;
        }
        initSpriteList();
    }

    /**
     * FaceBean -> Sprite2d
     */
    private void initSpriteList() {
        // Runs once, for key 0, building a sprite list per bean map.
        for (int k = 0; k <= 0; k++) {
            ArrayList<Sprite2d> sprites = new ArrayList<>();
            FaceBean bean = mMouthOpenBeanHashMap.get(0);
            if (bean != null) {
                for (int i = 0; i < bean.itemList.size(); i++) {
                    // All sprites share rectangleDrawable; each receives its own texture later in
                    // drawStickerGraphByFrameTime.
                    sprites.add(new Sprite2d(rectangleDrawable));
                }
                // A null bean skips this put, leaving any earlier list for key 0.
                mMouthOpenSpriteHashMap.put(0, sprites);
            }

            ArrayList<Sprite2d> tsprites = new ArrayList<>();
            FaceBean tbean = mMouthOpenTwoBeanHashMap.get(0);
            if (tbean != null) {
                for (int i = 0; i < tbean.itemList.size(); i++) {
                    tsprites.add(new Sprite2d(rectangleDrawable));
                }
                mMouthOpenTwoSpriteHashMap.put(0, tsprites);
            }

            ArrayList<Sprite2d> dsprites = new ArrayList<>();
            FaceBean dbean = mMouthOpenDefaultBeanHashMap.get(0);
            if (dbean != null) {
                for (int i = 0; i < dbean.itemList.size(); i++) {
                    dsprites.add(new Sprite2d(rectangleDrawable));
                }
                mMouthDefaultSpriteHashMap.put(0, dsprites);
            }
            // Starts face 0 as not closed, so NORMAL_FINISH only requests REVERSE after a real
            // close followed by an open.
            mMouthPreviousCloseStateMap.put(0, false);
        }
    }

    /**
     * @param detectedFaceArrayList
     * @param willFlipH
     */
    @Override
    boolean updateTexture(ArrayList<FaceLayer.DetectedFace> detectedFaceArrayList, boolean willFlipH) {
        boolean keepDrawing;
        // Returns false only when faces are present but validateFB fails; the other paths return
        // true.
        if (detectedFaceArrayList != null && detectedFaceArrayList.size() > 0) {
            if (!validateFB()) {
                return false;
            }
            //重置人脸数量
            mPreviousFaceCount = detectedFaceArrayList.size();
            for (int i = 0; i < mPreviousFaceCount; i++) {
                FaceLayer.DetectedFace correctionDetectedFace = detectedFaceArrayList.get(i);
                // Only the first face is animated.
                if (i > 0) {
                    continue;
                }
                FaceBean defaultBean = mMouthOpenDefaultBeanHashMap.get(i);
                // The default layer is updated on every frame before the state branch, so it keeps
                // animating in all states; its firstFrameTime is passed but this mode uses 0
                // instead.
                processFaceDrawerByFrameTime(defaultBean, correctionDetectedFace, willFlipH, defaultBean.firstFrameTime, TYPE_NORMAL_DEFAULT);
                if (mCurrentType == TYPE_INIT) {
                    // In INIT a closed mouth ends the update early; opening switches to NORMAL,
                    // and the opening bean is first processed on the next update.
                    if (!correctionDetectedFace.isMouthOpened) {
                        return true;
                    } else {
                        mCurrentType = TYPE_NORMAL;
                    }
                } else if (mCurrentType == TYPE_NORMAL) {
                    this.bOpenAnimEnd = false;
                    this.mChangeReverseToNormalType = false;
                    FaceBean bean = mMouthOpenBeanHashMap.get(i);
                    // The previous-close entry ends up equal to !isMouthOpened; the inner checks
                    // only skip redundant writes.
                    if (correctionDetectedFace.isMouthOpened) {
                        if (mMouthPreviousCloseStateMap.get(i)) {
                            mMouthPreviousCloseStateMap.put(i, false);
                        }
                    } else {
                        this.mEverCloseMouth = true;
                        if (!mMouthPreviousCloseStateMap.get(i)) {
                            mMouthPreviousCloseStateMap.put(i, true);
                        }
                    }
                    // Restarts the sequence clock when nothing is mid-play, for example on the
                    // first NORMAL update after INIT.
                    if (!mControlAnimStart) {
                        bean.firstFrameTime = SystemClock.uptimeMillis();
                    }
                    processFaceDrawerByFrameTime(bean, correctionDetectedFace, willFlipH, bean.firstFrameTime, TYPE_NORMAL);
                } else if (mCurrentType == TYPE_REVERSE) {
                    this.bOpenAnimEnd = false;
                    this.mChangeNormalFinishTypeToReverseType = false;
                    FaceBean bean = mMouthOpenTwoBeanHashMap.get(i);
                    if (correctionDetectedFace.isMouthOpened) {
                        if (mMouthPreviousCloseStateMap.get(i)) {
                            mMouthPreviousCloseStateMap.put(i, false);
                        }
                    } else {
                        this.mEverCloseMouth = true;
                        if (!mMouthPreviousCloseStateMap.get(i)) {
                            mMouthPreviousCloseStateMap.put(i, true);
                        }
                    }
                    if (!mControlAnimStart) {
                        bean.firstFrameTime = SystemClock.uptimeMillis();
                    }
                    processFaceDrawerByFrameTime(bean, correctionDetectedFace, willFlipH, bean.firstFrameTime, TYPE_REVERSE);
                } else if (mCurrentType == TYPE_NORMAL_FINISH) {
                    this.bOpenAnimEnd = false;
                    this.mChangeNormalTypeToNormalFinish = false;
                    FaceBean bean = mMouthOpenBeanHashMap.get(i);
                    // A closed mouth followed by an open one requests REVERSE. Because that close
                    // also set mEverCloseMouth, REVERSE begins with it true and finishes as soon
                    // as its sequence reaches the last frame.
                    if (correctionDetectedFace.isMouthOpened) {
                        if (mMouthPreviousCloseStateMap.get(i)) {
                            mMouthPreviousCloseStateMap.put(i, false);
                            if (!mChangeNormalFinishTypeToReverseType) {
                                mChangeNormalFinishTypeToReverseType = true;
                            }
                        }
                    } else {
                        this.mEverCloseMouth = true;
                        if (!mMouthPreviousCloseStateMap.get(i)) {
                            mMouthPreviousCloseStateMap.put(i, true);
                        }
                    }
                    // Pins the opening bean's first item on its last frame; the 0 start time is
                    // not used in this mode.
                    processFaceDrawerByFrameTime(bean, correctionDetectedFace, willFlipH, 0, TYPE_NORMAL_FINISH);
                } else if (mCurrentType == TYPE_REVERSE_FINISH) {
                    // Stays while the mouth is open; once it closes, INIT draws only the default
                    // layer and the next open restarts the cycle.
                    if (correctionDetectedFace.isMouthOpened) {
                        return true;
                    }
                    mCurrentType = TYPE_INIT;
                }
            }
            keepDrawing = true;
        } else {
            //重置状态
            reset();
            keepDrawing = true;
        }
        return keepDrawing;
    }

    /**
     * for 循环 drawSprite
     *
     * @param arraySize
     * @param detectedFaceArrayList
     */
    @Override
    void onDrawProcess(int arraySize, ArrayList<FaceLayer.DetectedFace> detectedFaceArrayList) {
        if (detectedFaceArrayList != null && detectedFaceArrayList.size() > 0) {
            final int size = detectedFaceArrayList.size();
            for (int i = 0; i < size; i++) {
                FaceLayer.DetectedFace correctionDetectedFace = detectedFaceArrayList.get(i);
                if (i > 0) {
                    continue;
                }
                FaceBean defaultBean = mMouthOpenDefaultBeanHashMap.get(i);
                ArrayList<Sprite2d> tSprite2dArrayList = mMouthDefaultSpriteHashMap.get(i);
                // INIT and REVERSE_FINISH draw the default layer alone.
                if (mCurrentType == TYPE_INIT || mCurrentType == TYPE_REVERSE_FINISH) {
                    drawStickerGraphByFrameTime(defaultBean, tSprite2dArrayList, correctionDetectedFace);
                } else if (mCurrentType == TYPE_NORMAL) {
                    FaceBean bean = mMouthOpenBeanHashMap.get(i);
                    // A merged bean and sprite list are rebuilt each frame with the default items
                    // first, so index j refers to the same item in both. With 2 default items and
                    // 3 opening items, j 0 to 1 are default and j 2 to 4 are opening.
                    FaceBean tBean = new FaceBean();
                    tBean.itemList = new ArrayList<>();
                    tBean.itemList.addAll(defaultBean.itemList);
                    tBean.itemList.addAll(bean.itemList);
                    ArrayList<Sprite2d> sprite2dArrayList = mMouthOpenSpriteHashMap.get(i);
                    ArrayList<Sprite2d> tSpriteList = mMouthDefaultSpriteHashMap.get(i);
                    ArrayList<Sprite2d> sprite2dList = new ArrayList<>();
                    sprite2dList.addAll(tSpriteList);
                    sprite2dList.addAll(sprite2dArrayList);
                    drawStickerGraphByFrameTime(tBean, sprite2dList, correctionDetectedFace);
                    // The state changes after drawing, so the new state's updateTexture branch
                    // first runs on the next frame.
                    if (mChangeNormalTypeToNormalFinish) {
                        mCurrentType = TYPE_NORMAL_FINISH;
                    }
                } else if (mCurrentType == TYPE_REVERSE) {
                    FaceBean tBean = mMouthOpenTwoBeanHashMap.get(i);
                    FaceBean twoBean = new FaceBean();
                    twoBean.itemList = new ArrayList<>();
                    twoBean.itemList.addAll(defaultBean.itemList);
                    twoBean.itemList.addAll(tBean.itemList);
                    ArrayList<Sprite2d> tsprite2dArrayList = mMouthOpenTwoSpriteHashMap.get(i);
                    ArrayList<Sprite2d> tSpriteList = mMouthDefaultSpriteHashMap.get(i);
                    ArrayList<Sprite2d> tsprite2dList = new ArrayList<>();
                    tsprite2dList.addAll(tSpriteList);
                    tsprite2dList.addAll(tsprite2dArrayList);
                    drawStickerGraphByFrameTime(twoBean, tsprite2dList, correctionDetectedFace);
                    // Set in processFaceDrawerByFrameTime once the second sequence ends with
                    // mEverCloseMouth true.
                    if (mChangeReverseToNormalType) {
                        mCurrentType = TYPE_REVERSE_FINISH;
                    }
                } else if (mCurrentType == TYPE_NORMAL_FINISH) {
                    FaceBean bean = mMouthOpenBeanHashMap.get(i);
                    FaceBean tBean = new FaceBean();
                    tBean.itemList = new ArrayList<>();
                    tBean.itemList.addAll(defaultBean.itemList);
                    tBean.itemList.addAll(bean.itemList);
                    ArrayList<Sprite2d> sprite2dArrayList = mMouthOpenSpriteHashMap.get(i);
                    ArrayList<Sprite2d> tSpriteList = mMouthDefaultSpriteHashMap.get(i);
                    ArrayList<Sprite2d> sprite2dList = new ArrayList<>();
                    sprite2dList.addAll(tSpriteList);
                    sprite2dList.addAll(sprite2dArrayList);
                    drawStickerGraphByFrameTime(tBean, sprite2dList, correctionDetectedFace);
                    // Set in updateTexture when the mouth closes and then opens during
                    // NORMAL_FINISH.
                    if (mChangeNormalFinishTypeToReverseType) {
                        mCurrentType = TYPE_REVERSE;
                    }
                }
            }
        }
    }

    @Override
    boolean validateFB() {
        // updateTexture reads the default bean without a null check, so it must be loaded as well.
        return !(mMouthOpenDefaultBeanHashMap.get(0) == null
                || mMouthOpenBeanHashMap == null || mMouthOpenBeanHashMap.size() <= 0
                || mMouthOpenSpriteHashMap == null || mMouthOpenSpriteHashMap.size() <= 0
                || mMouthOpenTwoBeanHashMap == null || mMouthOpenTwoBeanHashMap.size() <= 0
                || mMouthOpenTwoSpriteHashMap == null || mMouthOpenTwoSpriteHashMap.size() <= 0);
    }

    /**
     * After this, validateFB returns false, so updateTexture returns false until selectFaceBean
     * loads the beans again.
     */
    @Override
    void clearFaceBean() {
        if (mMouthOpenBeanHashMap != null) {
            mMouthOpenBeanHashMap.clear();
        }
        if (mMouthOpenTwoBeanHashMap != null) {
            mMouthOpenTwoBeanHashMap.clear();
        }

        if (mMouthOpenTwoSpriteHashMap != null) {
            mMouthOpenTwoSpriteHashMap.clear();
        }

        if (mMouthOpenSpriteHashMap != null) {
            mMouthOpenSpriteHashMap.clear();
        }

        // Same flag values that reset restores.
        mPreviousFaceCount = 0;
        mCurrentType = TYPE_INIT;
        mControlAnimStart = false;
        mChangeNormalTypeToNormalFinish = false;
        mChangeNormalFinishTypeToReverseType = false;
        mChangeReverseToNormalType = false;
        bOpenAnimEnd = false;
        mEverCloseMouth = false;
    }

    /**
     * face gone -> reset
     */
    @Override
    public void reset() {
        // Indexing by position works because key 0 is the only key, so position 0 and key 0
        // coincide. Only the two sequence beans lose their start time; the default bean's is left
        // alone.
        for (int i = 0; i < mMouthOpenBeanHashMap.size(); i++) {
            FaceBean localMaskBean = mMouthOpenBeanHashMap.get(i);
            localMaskBean.firstFrameTime = 0;
        }
        for (int i = 0; i < mMouthOpenTwoBeanHashMap.size(); i++) {
            FaceBean bean = mMouthOpenTwoBeanHashMap.get(i);
            bean.firstFrameTime = 0;
        }
        for (int i = 0; i < mMouthPreviousCloseStateMap.size(); i++) {
            mMouthPreviousCloseStateMap.put(i, false);
        }
        for (int i = 0; i < mMouthPreviousTimeStateMap.size(); i++) {
            mMouthPreviousTimeStateMap.put(i, false);
        }
        // updateTexture calls this when no face is seen, so losing the face mid-sequence starts
        // over from INIT.
        mCurrentType = TYPE_INIT;
        mControlAnimStart = false;
        mChangeNormalTypeToNormalFinish = false;
        mChangeNormalFinishTypeToReverseType = false;
        mChangeReverseToNormalType = false;
        bOpenAnimEnd = false;
        mEverCloseMouth = false;
        mPreviousFaceCount = 0;
    }

    @Override
    public void release() {
    }

    /**
     * 更新每个图片资源信息
     *
     * @param bean
     * @param correctionDetectedFace
     * @param willFlipH
     */
    private void processFaceDrawerByFrameTime(FaceBean bean, FaceLayer.DetectedFace correctionDetectedFace, boolean willFlipH, long firstFrameTime, int type) {
        // For NORMAL and REVERSE, each item's frame is updated from firstFrameTime and compared
        // with its last frame. mControlAnimStart ends up reflecting the last item in the list,
        // while bOpenAnimEnd stays true once any item reaches its end.
        if (type == TYPE_NORMAL) {
            for (int j = 0; j < bean.itemList.size(); j++) {
                FaceBean.Item item = bean.itemList.get(j);
                updateFrameIndexByFrameTime(item, firstFrameTime);
                // For example, with frameCount 10, reaching currentFrame 9 marks the end and
                // clears mControlAnimStart, so the next update restarts the clock.
                if (item.currentFrame == item.frameCount - 1) {
                    this.bOpenAnimEnd = true;
                    this.mControlAnimStart = false;
                } else {
                    this.mControlAnimStart = true;
                }
                // In NORMAL the end alone requests NORMAL_FINISH.
                if (bOpenAnimEnd) {
                    this.mEverCloseMouth = false;
                    this.mChangeNormalTypeToNormalFinish = true;
                }
                Bitmap bitmap = getTextureBitmap(item);
                if (bitmap != null) {
                    updateDrawerInfo(item, correctionDetectedFace, bitmap.getWidth(), bitmap.getHeight(), willFlipH);
                }
            }
        } else if (type == TYPE_REVERSE) {
            for (int j = 0; j < bean.itemList.size(); j++) {
                FaceBean.Item item = bean.itemList.get(j);
                updateFrameIndexByFrameTime(item, firstFrameTime);
                if (item.currentFrame == item.frameCount - 1) {
                    this.bOpenAnimEnd = true;
                    this.mControlAnimStart = false;
                } else {
                    this.mControlAnimStart = true;
                }
                // REVERSE also needs a closed mouth seen since the last sequence end.
                if (mEverCloseMouth && bOpenAnimEnd) {
                    this.mEverCloseMouth = false;
                    this.mChangeReverseToNormalType = true;
                }
                Bitmap bitmap = getTextureBitmap(item);
                if (bitmap != null) {
                    updateDrawerInfo(item, correctionDetectedFace, bitmap.getWidth(), bitmap.getHeight(), willFlipH);
                }
            }
        } else if (type == TYPE_NORMAL_FINISH) {
            // Only item 0 is pinned and repositioned; other items are not updated in this mode.
            FaceBean.Item item = bean.itemList.get(0);
            item.currentFrame = item.frameCount - 1;
            Bitmap bitmap = getTextureBitmap(item);
            if (bitmap != null) {
                updateDrawerInfo(item, correctionDetectedFace, bitmap.getWidth(), bitmap.getHeight(), willFlipH);
            }
        } else if (type == TYPE_NORMAL_DEFAULT) {
            for (int j = 0; j < bean.itemList.size(); j++) {
                FaceBean.Item item = bean.itemList.get(j);
                // The default layer always passes 0 as its start time.
                updateFrameIndexByFrameTime(item, 0);
                Bitmap bitmap = getTextureBitmap(item);
                // A missing bitmap stops the loop, so later default items get no drawer update
                // this frame.
                if (bitmap == null) {
                    break;
                }
                updateDrawerInfo(item, correctionDetectedFace, bitmap.getWidth(), bitmap.getHeight(), willFlipH);
            }
        }
    }

    /**
     * 绘制
     *
     * @param bean
     * @param sprite2dList
     * @param correctionDetectedFace
     */
    private void drawStickerGraphByFrameTime(FaceBean bean, ArrayList<Sprite2d> sprite2dList, FaceLayer.DetectedFace correctionDetectedFace) {
        // Pairs sprite j with item j, so callers must build the list and the bean in the same
        // order.
        for (int j = 0; j < sprite2dList.size(); j++) {
            Sprite2d sd = sprite2dList.get(j);
            FaceBean.Item item = bean.itemList.get(j);
            if (item != null && !TextUtils.isEmpty(item.folderName)) {
                // The filter applies only when hasNoApplyBlendMode() is true;
                // mDrawNotApplyBlendModeSticker then chooses whether matching or non-matching
                // folders are drawn in this pass.
                boolean isNeedFilter = !hasNoApplyBlendMode();
                // only items matching the current blend mode pass
                if (!isNeedFilter && !(mDrawNotApplyBlendModeSticker ? isMatchNotApplyBlendMode(item.folderName) : !isMatchNotApplyBlendMode(item.folderName))) {
                    continue;
                }
            }
            // Uploads a bitmap only when the frame index changed since the last upload, reusing
            // the sprite's texture id. A null bitmap leaves lastFrame unchanged, so the upload is
            // tried again next frame.
            if (item.currentFrame != item.lastFrame) {
                Bitmap bitmap = getTextureBitmap(item);
                if (bitmap == null) {
                    continue;
                }
                sd.setTexture(OpenGlUtils.loadTextureNoFlip(
                        bitmap, sd.getTexture(), false));
                item.lastFrame = item.currentFrame;
            }
            if (sd.getTexture() != OpenGlUtils.NO_TEXTURE) {
                // Draws only when a drawer exists at the same index j.
                if (correctionDetectedFace.drawerArrayList != null && j < correctionDetectedFace.drawerArrayList.size()) {
                    drawSprite(sd,
                            correctionDetectedFace.drawerArrayList.get(j));
                }
            }
        }
    }

    /**
     * 重置当前脸，face变少了
     *
     * @param curFrameWholeSize
     */
    private void resetFaceState(int curFrameWholeSize) {
        // Acts only when fewer faces are seen than mPreviousFaceCount. With curFrameWholeSize 0
        // and mPreviousFaceCount 1, the loop runs once for key 0; for any curFrameWholeSize of 1
        // or more its condition fails at once.
        if (curFrameWholeSize < mPreviousFaceCount) {
            for (int i = 0; i >= curFrameWholeSize; i--) {
                mMouthPreviousCloseStateMap.put(i, false);
                FaceBean bean = mMouthOpenBeanHashMap.get(i);
                if (bean != null) {
                    bean.firstFrameTime = 0;
                }
            }
        }
    }

}
