/*
 * Derives extra face-contour and jaw points from a detected face's keyPointArray, either by linear
 * interpolation between neighbouring key points or by copying one outright. Indices 0-7 lie
 * between key points 0 and 6. Indices 8-15 mirror them between key points 14 and 8, where key
 * point i pairs with 14 - i and the fractions are the same. Indices 16-17 lie between key points
 * 55 and 7. Each getter returns a new PointF and gives (0, 0) for an index outside its own range.
 */
package jp.co.cyberagent.android.gpuimage.face;

import android.graphics.PointF;

import com.elmevia.baselib.launch.Logger;

public class FacialLandmarkMapper {

    private static final boolean LOCAL_DEBUG = false;

    /**
     * The jaw indices continue after the sixteen contour indices, so all eighteen values form one
     * range, 0-17.
     */
    public final static int LOWER_JAW_LANDMARK = 17;
    public final static int UPPER_JAW_LANDMARK = 16;
    /**
     * Left indices 0-7 are valid only in getLeftContourLandmark; passing one to the right or jaw
     * getter yields (0, 0).
     */
    public final static int FIRST_LEFT_CONTOUR_LANDMARK = 0;
    public final static int SECOND_LEFT_CONTOUR_LANDMARK = 1;
    public final static int THIRD_LEFT_CONTOUR_LANDMARK = 2;
    public final static int FOURTH_LEFT_CONTOUR_LANDMARK = 3;
    public final static int FIFTH_LEFT_CONTOUR_LANDMARK = 4;
    public final static int SIXTH_LEFT_CONTOUR_LANDMARK = 5;
    public final static int SEVENTH_LEFT_CONTOUR_LANDMARK = 6;
    public final static int EIGHTH_LEFT_CONTOUR_LANDMARK = 7;
    public final static int FIRST_RIGHT_CONTOUR_LANDMARK = 8;
    public final static int SECOND_RIGHT_CONTOUR_LANDMARK = 9;
    public final static int THIRD_RIGHT_CONTOUR_LANDMARK = 10;
    public final static int FOURTH_RIGHT_CONTOUR_LANDMARK = 11;
    public final static int FIFTH_RIGHT_CONTOUR_LANDMARK = 12;
    public final static int SIXTH_RIGHT_CONTOUR_LANDMARK = 13;
    public final static int SEVENTH_RIGHT_CONTOUR_LANDMARK = 14;
    public final static int EIGHTH_RIGHT_CONTOUR_LANDMARK = 15;

    /**
     * Linear interpolation: fraction 0 gives start and 1 gives end. For example, start 10, end 40
     * and fraction 0.2 give 30 * 0.2 + 10 = 16.
     */
    private static float interpolate(float start, float end, float fraction) {
        return (end - start) * fraction + start;
    }

    /**
     * Reads key points 0 to 6 only, so the face must carry at least seven. x and y use the same
     * fraction, so the result lies on the segment between the two key points.
     */
    public static PointF getLeftContourLandmark(FaceLayer.DetectedFace face, int contour) {
        PointF leftContourLandmark;

        // An out-of-range index returns a fresh PointF at (0, 0) with no log, so a caller cannot
        // tell it from a real point at the origin.
        if (contour < FIRST_LEFT_CONTOUR_LANDMARK || contour > EIGHTH_LEFT_CONTOUR_LANDMARK) {
            leftContourLandmark = new PointF();
            return leftContourLandmark;
        }

        leftContourLandmark = new PointF();
        switch (contour) {
            case FIRST_LEFT_CONTOUR_LANDMARK:
                // One third of the way from key point 0 to key point 1; with x values 0 and 30
                // this gives 10.
                leftContourLandmark.x = interpolate(face.keyPointArray[0].x,  face.keyPointArray[1].x, 0.33333334f);
                leftContourLandmark.y = interpolate(face.keyPointArray[0].y,  face.keyPointArray[1].y, 0.33333334f);
                break;
            case SECOND_LEFT_CONTOUR_LANDMARK:
                // Each later index sits on the next segment: 0.2 along 1-2, exactly key point 2,
                // 0.8 along 2-3, 0.6 along 3-4, 0.4 along 4-5, a sixth along 5-6, then exactly key
                // point 6.
                leftContourLandmark.x = interpolate(face.keyPointArray[1].x,  face.keyPointArray[2].x, 0.2f);
                leftContourLandmark.y = interpolate(face.keyPointArray[1].y,  face.keyPointArray[2].y, 0.2f);
                break;
            case THIRD_LEFT_CONTOUR_LANDMARK:
                leftContourLandmark.x = face.keyPointArray[2].x;
                leftContourLandmark.y = face.keyPointArray[2].y;
                break;
            case FOURTH_LEFT_CONTOUR_LANDMARK:
                leftContourLandmark.x = interpolate(face.keyPointArray[2].x,  face.keyPointArray[3].x, 0.8f);
                leftContourLandmark.y = interpolate(face.keyPointArray[2].y,  face.keyPointArray[3].y, 0.8f);
                break;
            case FIFTH_LEFT_CONTOUR_LANDMARK:
                leftContourLandmark.x = interpolate(face.keyPointArray[3].x,  face.keyPointArray[4].x, 0.6f);
                leftContourLandmark.y = interpolate(face.keyPointArray[3].y,  face.keyPointArray[4].y, 0.6f);
                break;
            case SIXTH_LEFT_CONTOUR_LANDMARK:
                leftContourLandmark.x = interpolate(face.keyPointArray[4].x,  face.keyPointArray[5].x, 0.4f);
                leftContourLandmark.y = interpolate(face.keyPointArray[4].y,  face.keyPointArray[5].y, 0.4f);
                break;
            case SEVENTH_LEFT_CONTOUR_LANDMARK:
                leftContourLandmark.x = interpolate(face.keyPointArray[5].x,  face.keyPointArray[6].x, 0.16666667f);
                leftContourLandmark.y = interpolate(face.keyPointArray[5].y,  face.keyPointArray[6].y, 0.16666667f);
                break;
            case EIGHTH_LEFT_CONTOUR_LANDMARK:
                leftContourLandmark.x = face.keyPointArray[6].x;
                leftContourLandmark.y = face.keyPointArray[6].y;
                break;
            default:
                Logger.warn("Unexpected index = " +  contour);
        }

        return  leftContourLandmark;
    }

    /**
     * Mirrors getLeftContourLandmark. Where left index k uses the segment from key point a to b,
     * index 8 + k uses key point 14 - a to 14 - b with the same fraction, so it reads key points 8
     * to 14.
     */
    public static PointF getRightContourLandmark(FaceLayer.DetectedFace face, int contour) {
        PointF rightContourLandmark;

        // Indices 0-7 fail this check too, so a left index passed here returns (0, 0).
        if (contour < FIRST_RIGHT_CONTOUR_LANDMARK || contour > EIGHTH_RIGHT_CONTOUR_LANDMARK) {
            rightContourLandmark = new PointF();
            return rightContourLandmark;

        }

        rightContourLandmark = new PointF();
        switch (contour) {
            case FIRST_RIGHT_CONTOUR_LANDMARK:
                // One third from key point 14 toward 13, matching the left case, which goes one
                // third from 0 toward 1.
                rightContourLandmark.x = interpolate(face.keyPointArray[14].x,  face.keyPointArray[13].x, 0.33333334f);
                rightContourLandmark.y = interpolate(face.keyPointArray[14].y,  face.keyPointArray[13].y, 0.33333334f);
                break;
            case SECOND_RIGHT_CONTOUR_LANDMARK:
                rightContourLandmark.x = interpolate(face.keyPointArray[13].x,  face.keyPointArray[12].x, 0.2f);
                rightContourLandmark.y = interpolate(face.keyPointArray[13].y,  face.keyPointArray[12].y, 0.2f);
                break;
            case THIRD_RIGHT_CONTOUR_LANDMARK:
                rightContourLandmark.x = face.keyPointArray[12].x;
                rightContourLandmark.y = face.keyPointArray[12].y;
                break;
            case FOURTH_RIGHT_CONTOUR_LANDMARK:
                rightContourLandmark.x = interpolate(face.keyPointArray[12].x,  face.keyPointArray[11].x, 0.8f);
                rightContourLandmark.y = interpolate(face.keyPointArray[12].y,  face.keyPointArray[11].y, 0.8f);
                break;
            case FIFTH_RIGHT_CONTOUR_LANDMARK:
                rightContourLandmark.x = interpolate(face.keyPointArray[11].x,  face.keyPointArray[10].x, 0.6f);
                rightContourLandmark.y = interpolate(face.keyPointArray[11].y,  face.keyPointArray[10].y, 0.6f);
                break;
            case SIXTH_RIGHT_CONTOUR_LANDMARK:
                rightContourLandmark.x = interpolate(face.keyPointArray[10].x,  face.keyPointArray[9].x, 0.4f);
                rightContourLandmark.y = interpolate(face.keyPointArray[10].y,  face.keyPointArray[9].y, 0.4f);
                break;
            case SEVENTH_RIGHT_CONTOUR_LANDMARK:
                rightContourLandmark.x = interpolate(face.keyPointArray[9].x,  face.keyPointArray[8].x, 0.16666667f);
                rightContourLandmark.y = interpolate(face.keyPointArray[9].y,  face.keyPointArray[8].y, 0.16666667f);
                break;
            case EIGHTH_RIGHT_CONTOUR_LANDMARK:
                rightContourLandmark.x = face.keyPointArray[8].x;
                rightContourLandmark.y = face.keyPointArray[8].y;
                break;
            default:
                Logger.warn("Unexpected index = " +  contour);
        }

        return rightContourLandmark;
    }

    /**
     * Reads key points 7 and 55, so keyPointArray must hold at least 56 entries for either jaw
     * index.
     */
    public static PointF getJawLandmark(FaceLayer.DetectedFace face, int jaw) {
        PointF jawLandmark;

        // Any index other than 16 or 17 returns (0, 0).
        if (jaw != LOWER_JAW_LANDMARK && jaw != UPPER_JAW_LANDMARK) {
            jawLandmark = new PointF();
            return jawLandmark;
        }

        jawLandmark = new PointF();
        switch (jaw) {
            case UPPER_JAW_LANDMARK:
                // Starts at key point 55 and moves only 0.045454547 of the way to key point 7.
                // With y values 100 and 144 this gives 100 + 44 * 0.045454547 ≈ 102.
                jawLandmark.x = interpolate(face.keyPointArray[55].x,  face.keyPointArray[7].x, 0.045454547f);
                jawLandmark.y = interpolate(face.keyPointArray[55].y,  face.keyPointArray[7].y, 0.045454547f);
                break;
            case LOWER_JAW_LANDMARK:
                // The lower jaw index is key point 7 itself, the far end of the segment used for
                // the upper one.
                jawLandmark.x = face.keyPointArray[7].x;
                jawLandmark.y = face.keyPointArray[7].y;
                break;
            default:
        }

        return jawLandmark;
    }
}
