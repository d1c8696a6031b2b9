/*
 * Places a single cropped bitmap as a sticker on each detected face, using a face bean loaded from
 * JSON whose first item is sized to match the bitmap's width. selectFaceBean loads the bean and
 * bitmap and builds one sprite per item. updateTexture then computes one DrawerInfo per item for
 * each face, and onDrawProcess draws each sprite with its matching DrawerInfo. The bean is held
 * statically, so the static update methods can change the first item's offset, scale and rotation
 * between frames, and saveConfig can serialize it.
 */
package jp.co.cyberagent.android.gpuimage.face;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.elmevia.baselib.utils.StreamUtils;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.gles.Sprite2d;

public class FreeCropFaceStickerHandler extends FaceStickerBaseHandler {
    public static final String TYPE = "CameraFreeCrop";
    /**
     * Static, so the static editing methods and getSelectedFB see the same bean as the instance;
     * it is null when nothing is selected or loading failed.
     */
    private static FaceBean selectedFB;
    /**
     * Set true when a bean is loaded and set false by updatePosition.
     */
    private static boolean USE_FACESCALE_RATIO = false;
    private Bitmap mCropBitmap;
    private int navigationBarHeight;
    private static double RATIO = 0.8; //how much of a freecrop sticker should cover on face
    /**
     * One sprite per bean item, index-aligned with selectedFB.itemList and with each face's
     * drawerArrayList.
     */
    ArrayList<Sprite2d> spriteList;
    @Override
    public void selectFaceBean(int faceBeanId) {
        super.selectFaceBean(faceBeanId);

        try {
            Gson gson = new Gson();
            // Id 0 deselects; any other id loads the bean JSON for that id.
            if (faceBeanId != 0) {
                USE_FACESCALE_RATIO = true;
                selectedFB = gson.fromJson(getFaceJsonFromSdcardByFreeCrop(faceBeanId, FaceStickerConfig.CLOUD_DEFAULT_FILE_NAME), FaceBean.class);
                if (!TextUtils.isEmpty(iconPath) && selectedFB != null) {
                    mCropBitmap = loadFreeCropBitmap(iconPath);
                    if (selectedFB.itemList != null && mCropBitmap != null) {
                        // Ties the face reference width to the bitmap: a 500 px wide crop gives
                        // baseFaceWidth 400, so on a face 400 px wide the sticker is drawn at 500
                        // px times scaleToFace.
                        selectedFB.itemList.get(0).baseFaceWidth = (int)((double)mCropBitmap.getWidth() * RATIO);
                    }
                }
            } else {
                selectedFB = null;
            }

        } catch(Exception e) {
            e.printStackTrace();
            selectedFB = null;
            return;
        }

        if (validateFB()) {
            spriteList = new ArrayList<>();
            for (int i = 0; i < selectedFB.itemList.size(); i++) {
                // All sprites share rectangleDrawable; their textures are attached later in
                // onDrawProcess.
                Sprite2d sp = new Sprite2d(rectangleDrawable);
                spriteList.add(sp);
            }
        }
        // Restarts frame timing for the newly selected bean.
        firstFrameTime = 0;
    }

    public static FaceBean getSelectedFB() {
        return selectedFB;
    }

    /**
     * Requires a selected bean, since selectedFB is dereferenced directly; the offset is truncated
     * to int here and later rotated with the face before being added to the anchor.
     */
    public static void updatePosition(float x, float y) {
        if (selectedFB.itemList != null) {
            USE_FACESCALE_RATIO = false;
            FaceBean.Item item = selectedFB.itemList.get(0);
            item.offsetAnchorX = (int)x;
            item.offsetAnchorY = (int)y;
        }
    }

    public static void updateScale(float s) {
        if (selectedFB.itemList != null) {
            FaceBean.Item item = selectedFB.itemList.get(0);
            item.scaleToFace = s;
        }

    }

    public static void updateRotateAngle(float angle) {
        if (selectedFB.itemList != null) {
            FaceBean.Item item = selectedFB.itemList.get(0);
            // Java keeps the sign of the dividend, so 450 becomes 90 and -450 becomes -90.
            item.rotateAngle = angle % 360;
        }
    }

    public static void saveConfig(int bmpSize) {
        FaceBean.Item item = selectedFB.itemList.get(0);
        // Writes only the first item as a one-element JSON array, or [null] when that item is
        // null.
        StringBuilder jsonStr = new StringBuilder("[");
        String configJsonStr;
        Gson mGson = new Gson();
        if (item == null) {
            JsonNull jsonElement = JsonNull.INSTANCE;
            StringWriter stringWriter = new StringWriter();
            mGson.toJson(jsonElement, stringWriter);
            configJsonStr = stringWriter.toString();
        } else {
            Class cls = item.getClass();
            StringWriter jsonString = new StringWriter();
            mGson.toJson(item, cls, jsonString);
            configJsonStr = jsonString.toString();
        }
        jsonStr.append(configJsonStr).append("]");
        StreamUtils.writeStringToFile(jsonStr.toString(), new File(""), "UTF-8");
    }

    @Override
    void clearFaceBean() {
        if (spriteList != null) {
            spriteList.clear();
        }
        // Recycling and nulling the bitmap makes onDrawProcess skip texture uploads until a new
        // bean is loaded.
        if (mCropBitmap != null && !mCropBitmap.isRecycled()) {
            mCropBitmap.recycle();
            mCropBitmap = null;
        }
    }

    /**
     * Appends one DrawerInfo for this item to the face's list, a default one if the item has no
     * anchor key points, so list positions keep matching item positions.
     */
    private void updateDrawerInfoForWowClip(FaceBean.Item item, FaceLayer.DetectedFace detectedFace, int wowClipWidth, int wowClipHeight, boolean isFrontCam) {
        FaceLayer.DrawerInfo drawerInfo = new FaceLayer.DrawerInfo();
        if (item.anchorToKeyPoint != null && item.anchorToKeyPoint.length > 0) {
            // Float division, since faceRect.width() is a float: a 200 px face with baseFaceWidth
            // 400 gives 0.5, so a 500 x 300 crop at scaleToFace 1 is drawn 250 x 150.
            float faceScale = detectedFace.faceRect.width() / item.baseFaceWidth;
            drawerInfo.scaleX = wowClipWidth * item.scaleToFace * faceScale;
            drawerInfo.scaleY = wowClipHeight * item.scaleToFace * faceScale;
            PointF[] keyPointArray = detectedFace.keyPointArray;
            // Head angle comes from the line between two converted key points.
            double rotateDegree = getAngle(keyPointArray[convertPoint[40]], keyPointArray[convertPoint[35]]);
            // Example: a back-camera angle of 300 becomes (300 + 90) % 360 = 30; the front camera
            // only subtracts 90, which can go negative.
            if (isFrontCam) {
                rotateDegree -= 90;
            } else {
                rotateDegree = (rotateDegree + 90) % 360;
            }
            float anchorX = 0;
            float anchorY = 0;
            for (int index = 0; index < item.anchorToKeyPoint.length; index++) {
                int keyPointIndex = item.anchorToKeyPoint[index];
                // Front-camera frames are mirrored, so each anchor index is swapped for its
                // mirrored counterpart before lookup.
                if (isFrontCam) {
                    keyPointIndex = flippedKeyPoint[keyPointIndex];
                }
                anchorX += keyPointArray[convertPoint[keyPointIndex]].x;
                anchorY += keyPointArray[convertPoint[keyPointIndex]].y;
            }
            // The anchor is the mean of the listed key points.
            anchorX /= item.anchorToKeyPoint.length;
            anchorY /= item.anchorToKeyPoint.length;
            faceMatrix.reset();
            faceMatrix.postTranslate(anchorX, anchorY);
            faceMatrix.setRotate((float) -rotateDegree);
            //--origin offsets
            float[] offset = new float[2];
            offset[0] = (float) item.offsetAnchorX;
            offset[1] = (float) item.offsetAnchorY;
            // Rotates the item offset by the negated head angle so the offset follows the face's
            // tilt.
            faceMatrix.mapPoints(offset);
            float centerX = anchorX + offset[0];
            float centerY = anchorY + offset[1];
            drawerInfo.centerX = centerX;
            drawerInfo.centerY = centerY;
            float left = centerX - (drawerInfo.scaleX / 2);
            // Flips y into GL coordinates and subtracts the navigation bar: with surface height
            // 1920, centerY 800, bar 0 and scaleY 150, top is 1045 and bottom is 1195.
            float top = mGLSurfaceHeight - centerY - navigationBarHeight - drawerInfo.scaleY / 2;
            float right = centerX + drawerInfo.scaleX / 2;
            float bottom = mGLSurfaceHeight - centerY - navigationBarHeight + drawerInfo.scaleY / 2;
            drawerInfo.wowClipRect = new RectF(left, top, right, bottom);
            // The user rotation is added to the head angle and the sum is negated.
            drawerInfo.angle = -((float) rotateDegree + item.rotateAngle);
        }
        if (detectedFace.drawerArrayList == null) {
            detectedFace.drawerArrayList = new ArrayList<>();
        }
        detectedFace.drawerArrayList.add(drawerInfo);
    }

    @Override
    boolean updateTexture(ArrayList<FaceLayer.DetectedFace> detectedFaceList, boolean isFrontCam) {
        boolean doDraw = true;
        // A null or empty face list keeps doDraw true but resets firstFrameTime, so timing
        // restarts when a face reappears.
        if (detectedFaceList != null && detectedFaceList.size() > 0) {
            if (validateFB()) {

                if (firstFrameTime <= 0) {
                    firstFrameTime = SystemClock.uptimeMillis();
                }
                for (int index = 0; index < selectedFB.itemList.size(); index++) {
                    FaceBean.Item item = selectedFB.itemList.get(index);
                    updateFrameIndex(item);
                    // Without a cropped bitmap no DrawerInfo is produced, and onDrawProcess also
                    // skips texture uploads.
                    if (mCropBitmap != null) {
                        int newWidth = mCropBitmap.getWidth();
                        int newHeight = mCropBitmap.getHeight();
                        for (FaceLayer.DetectedFace df : detectedFaceList) {
                            updateDrawerInfoForWowClip(item, df, newWidth, newHeight, isFrontCam);
                        }
                    }
                }
            } else {
                // Faces are present but there is no usable bean, so nothing is drawn.
                doDraw = false;
            }
        } else {
            firstFrameTime = 0;
        }
        return doDraw;
    }

    @Override
    void onDrawProcess(int srcTexture, ArrayList<FaceLayer.DetectedFace> detectedFaceList) {
        if (detectedFaceList == null || detectedFaceList.size() <= 0) {
            return;
        }

        for (int i = 0; i < spriteList.size(); i++) {
            Sprite2d sprite2d = spriteList.get(i);
            FaceBean.Item item = selectedFB.itemList.get(i);
            // The texture is uploaded only when the frame index has changed, reusing the sprite's
            // existing texture id.
            if (item.currentFrame != item.lastFrame) {
                if(null == mCropBitmap)
                    continue;
                sprite2d.setTexture(OpenGlUtils.loadTextureNoFlip(mCropBitmap, sprite2d.getTexture(), false));
                item.lastFrame = item.currentFrame;
            }
            if (sprite2d.getTexture() != OpenGlUtils.NO_TEXTURE) {
                if (item.singleton == 0) {
                    // Singleton 0 draws on every face, last to first; otherwise only the first
                    // face is drawn, guarded against a short drawer list.
                    for (int j = detectedFaceList.size() - 1; j >= 0; j--) {
                        FaceLayer.DetectedFace detectedFace = detectedFaceList.get(j);
                        // Relies on updateTexture having appended drawer entries in item order.
                        FaceLayer.DrawerInfo di = detectedFace.drawerArrayList.get(i);
                        drawSprite(sprite2d, di);
                    }
                } else if (i < detectedFaceList.get(0).drawerArrayList.size()) {
                    drawSprite(sprite2d, detectedFaceList.get(0).drawerArrayList.get(i));
                }
            }
        }
    }

    @Override
    boolean validateFB() {
        // A usable bean needs at least one item.
        return (selectedFB != null) && (selectedFB.itemList != null) && (selectedFB.itemList.size() > 0);
    }
    
    @Override
    public void reset() {
    }
    
    @Override
    public void release() {
    }
}
