/*
 * Holds one sticker layout as parsed by Gson from JSON: a list of items, each with its frame
 * folder, animation, scaling, screen alignment and face-anchor settings, plus the nine names an
 * item's alignScreen can take. The handler in this package keeps one sprite per item at the same
 * index.
 */
package jp.co.cyberagent.android.gpuimage.face;

import java.util.ArrayList;

public class FaceBean {
    public static final String ALIGN_LEFT_BOTTOM = "left_bottom";
    public static final String ALIGN_BOTTOM = "bottom";
    public static final String ALIGN_RIGHT_BOTTOM = "right_bottom";
    public static final String ALIGN_LEFT_TOP = "left_top";
    public static final String ALIGN_RIGHT_TOP = "right_top";
    public static final String ALIGN_TOP = "top";
    public static final String ALIGN_LEFT = "left";
    public static final String ALIGN_RIGHT = "right";
    public static final String ALIGN_CENTER = "center";

    public static class Item {
        public String folderName;
        public int xRotation;
        public int yRotation;
        public int singleton;
        public int frameDuration;
        public int frameCount;
        public int motionType;
        public int animateLoop;
        public float scaleToFace;
        public float scaleToScreen;
        public int baseFaceWidth;
        public int baseScreenWidth;
        public String alignScreen;
        public int offsetScreenX;
        public int offsetScreenY;
        public int [] anchorToKeyPoint;
        public int offsetAnchorX;
        public int offsetAnchorY;
        public float rotateAngle;

        /**
         * transient keeps Gson from reading or writing these. lastFrame starts at -1 so it differs
         * from currentFrame 0, and the first draw uploads a texture.
         */
        public transient int lastFrame = -1;
        public transient int currentFrame = 0;
    }

    public ArrayList<Item> itemList;

    public long firstFrameTime = 0;
}
