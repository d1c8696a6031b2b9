/*
 * Warps an image around up to four faces by moving each fragment's texture lookup inside small
 * circles centred on face contour points and on a jaw point. Callers push face geometry with
 * setLeftContourPoints, setRightContourPoints and setJawPoints, store base radii per face, and
 * then pass per-landmark strength, direction, radius ratio and offsets through setFaceLiquifyList,
 * which turns them into the uniform arrays the fragment shader reads. Most setters write into a
 * Java-side array and then upload that whole array, so these arrays are the shared state that
 * later calls build on. Uniform locations come from onInit, the aspect ratio that setFaceDegree
 * divides by comes from onOutputSizeChanged, and setFaceCount must come before setFaceLiquifyList
 * because only faces below that count are updated.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.face.FaceLiquify;

/**
 * A GPUImageFilter that pairs EFFECT_FACE_SHADER with the base pass-through vertex shader. Every
 * per-face array is flat and face-major: face i, contour point j sits at i *
 * MAX_CONTOUR_POINT_COUNT + j, and its x, y pair sits at twice that index.
 */
public class GPUImageEffectFaceFilter extends GPUImageFilter {
    /**
     * For each face slot the shader runs nine warps in a fixed order. For contour points 0 to 3 it
     * first warps around the left point (direction from left toward right) and then around the
     * right point (direction from right toward left); both warps share that point's radius, delta
     * and direction flag. Last, it warps around the jaw lower point toward the upper one. Each
     * warp starts from the previous result, so effects compound and reordering them changes the
     * picture. Faces one to three need faceCount of at least 1, 2 and 3, but the fourth face needs
     * faceCount exactly 4.
     */
    public static final String EFFECT_FACE_SHADER = "" +
            "precision highp float;\n" +
            "\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "uniform highp float aspectRatio;\n" +
            "const int MAX_CONTOUR_POINT_COUNT = 4;\n" +
            "const int MAX_DETECTED_FACE_COUNT = 4;\n" +
            "uniform int faceCount;\n" +
            "uniform int arraySize;\n" +
            "uniform highp float radius[MAX_DETECTED_FACE_COUNT * MAX_CONTOUR_POINT_COUNT];\n" +
            "uniform float leftContourPoints[MAX_CONTOUR_POINT_COUNT * 2 * MAX_DETECTED_FACE_COUNT];\n" +
            "uniform float rightContourPoints[MAX_CONTOUR_POINT_COUNT * 2 * MAX_DETECTED_FACE_COUNT];\n" +
            "uniform float deltaArray[MAX_CONTOUR_POINT_COUNT * MAX_DETECTED_FACE_COUNT];\n" +
            "uniform int effectFaceHorizontalInPositiveWay[MAX_DETECTED_FACE_COUNT * MAX_CONTOUR_POINT_COUNT];\n" +
            "\n" +
            "const int BASE_CONTOUR_VERTICAL_FACE_POINT_COUNT = 2;\n" +
            "const int MAX_CONTOUR_VERTICAL_FACE_POINT_COUNT = 3;\n" +
            "uniform highp float radiusForEffectFaceVertical[MAX_DETECTED_FACE_COUNT];\n" +
            "uniform float EffectFaceVerticalLowerPoint[MAX_DETECTED_FACE_COUNT * 2];\n" +
            "uniform float EffectFaceVerticalUpperPoint[MAX_DETECTED_FACE_COUNT * 2];\n" +
            "uniform float deltaForEffectFaceVertical[MAX_DETECTED_FACE_COUNT];\n" +
            "uniform int effectFaceVerticalInPositiveWay[MAX_DETECTED_FACE_COUNT];\n" +
            "uniform float horizontalLeftOffset[MAX_CONTOUR_POINT_COUNT * MAX_DETECTED_FACE_COUNT];\n" +
            "uniform float horizontalRightOffset[MAX_CONTOUR_POINT_COUNT * MAX_DETECTED_FACE_COUNT];\n" +
            "uniform float verticalLeftOffset[MAX_CONTOUR_POINT_COUNT * MAX_DETECTED_FACE_COUNT];\n" +
            "uniform float verticalRightOffset[MAX_CONTOUR_POINT_COUNT * MAX_DETECTED_FACE_COUNT];\n" +
            "uniform float horizontalJawOffset[MAX_DETECTED_FACE_COUNT];\n" +
            "uniform float verticalJawOffset[MAX_DETECTED_FACE_COUNT];\n" +
            "uniform float rotationDegree[MAX_DETECTED_FACE_COUNT];\n" +
            "vec2 rotate(int index, vec2 v) {\n" +
            "    float r = radians(-rotationDegree[index]);\n" +
            "    float s = sin(r);\n" +
            "    float c = cos(r);\n" +
            "    mat2 m = mat2(c, -s, s, c);\n" +
            "    return m * v;\n" +
            "}\n" +
            "\n" +
            "highp vec2 warpPositionToUse(vec2 currentPoint," +
            "                             vec2 contourPointA," +
            "                             vec2 contourPointB," +
            "                             float radius," +
            "                             float delta," +
            "                             float aspectRatio," +
            "                             int way," +
            "                             vec2 offset)\n" +
            "{\n" +
            "    vec2 positionToUse = currentPoint;\n" +
            "\n" +
            "    vec2 currentPointToUse = vec2(currentPoint.x /aspectRatio + 0.5 - 0.5 * aspectRatio , currentPoint.y); //利用aspectRatio, 取得y\n" +
            "    vec2 contourPointAToUse = vec2(contourPointA.x /aspectRatio + 0.5 - 0.5 * aspectRatio + offset.y, contourPointA.y + offset.x); //利用aspectRatio, 取得y\n" +
            "\n" +
            "    float r = distance(currentPointToUse, contourPointAToUse); //目前pixel點 與 臉部作用特徵點 的距離\n" +
            "\n" +
            "    if(r < radius) //如果距離的範圍在作用圓半徑內\n" +
            "    {\n" +
            "        vec2 dir; //作用的方向 ex : 瘦臉 or 寬臉\n" +
            "        if (way == 0) {\n" +
            "           dir = normalize(contourPointB - contourPointA); //作用的方向 ex : 瘦臉 or 寬臉\n" +
            "        } else {\n" +
            "           dir = normalize(contourPointA - contourPointB); //作用的方向 ex : 瘦臉 or 寬臉\n" +
            "        }\n" +
            "           float dist = radius * radius - r * r; //\n" +
            "           float alpha = dist / (dist + (r-delta) * (r-delta));\n" +
            "           alpha =  alpha * alpha;\n" +
            "           positionToUse = positionToUse - alpha * delta * dir;\n" +
            "           //positionToUse = vec2(0,0);\n" +
            "\n" +
            "    }\n" +
            "\n" +
            "    //if(r < radius && r > radius * 0.9)\n" +
            "    //{\n" +
            "    //    positionToUse = vec2(0,0);\n" +
            "    //}\n" +
            "    //if(r < radius * 0.15 && r > radius * 0.1)\n" +
            "    //{\n" +
            "    //   positionToUse = vec2(0,0);\n" +
            "    //}\n" +
            "    return positionToUse;\n" +
            "\n" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "    vec2 positionToUse = textureCoordinate;\n" +
            "    vec2 p, pa, pb, offset;\n" +
            "    float r, d;\n" +
            "    int w, index;\n" +
            "\n" +
            "      if (faceCount >= 1) {\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[0], leftContourPoints[1]);\n" +
            "            pb = vec2(rightContourPoints[0], rightContourPoints[1]);\n" +
            "            r = radius[0];\n" +
            "            d =  deltaArray[0];\n" +
            "            w = effectFaceHorizontalInPositiveWay[0];\n" +
            "            offset = vec2(horizontalLeftOffset[0], verticalLeftOffset[0]);\n" +
            "            offset = rotate(0, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[0], rightContourPoints[1]);\n" +
            "            pb = vec2(leftContourPoints[0], leftContourPoints[1]);\n" +
            "            offset = vec2(horizontalRightOffset[0], verticalRightOffset[0]);\n" +
            "            offset = rotate(0, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[2], leftContourPoints[3]);\n" +
            "            pb = vec2(rightContourPoints[2], rightContourPoints[3]);\n" +
            "            r = radius[1];\n" +
            "            d =  deltaArray[1];\n" +
            "            w = effectFaceHorizontalInPositiveWay[1];\n" +
            "            offset = vec2(horizontalLeftOffset[1], verticalLeftOffset[1]);\n" +
            "            offset = rotate(0, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[2], rightContourPoints[3]);\n" +
            "            pb = vec2(leftContourPoints[2], leftContourPoints[3]);\n" +
            "            offset = vec2(horizontalRightOffset[1], verticalRightOffset[1]);\n" +
            "            offset = rotate(0, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[4], leftContourPoints[5]);\n" +
            "            pb = vec2(rightContourPoints[4], rightContourPoints[5]);\n" +
            "            r = radius[2];\n" +
            "            d =  deltaArray[2];\n" +
            "            w = effectFaceHorizontalInPositiveWay[2];\n" +
            "            offset = vec2(horizontalLeftOffset[2], verticalLeftOffset[2]);\n" +
            "            offset = rotate(0, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[4], rightContourPoints[5]);\n" +
            "            pb = vec2(leftContourPoints[4], leftContourPoints[5]);\n" +
            "            offset = vec2(horizontalRightOffset[2], verticalRightOffset[2]);\n" +
            "            offset = rotate(0, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[6], leftContourPoints[7]);\n" +
            "            pb = vec2(rightContourPoints[6], rightContourPoints[7]);\n" +
            "            r = radius[3];\n" +
            "            d =  deltaArray[3];\n" +
            "            w = effectFaceHorizontalInPositiveWay[3];\n" +
            "            offset = vec2(horizontalLeftOffset[3], verticalLeftOffset[3]);\n" +
            "            offset = rotate(0, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[6], rightContourPoints[7]);\n" +
            "            pb = vec2(leftContourPoints[6], leftContourPoints[7]);\n" +
            "            offset = vec2(horizontalRightOffset[3], verticalRightOffset[3]);\n" +
            "            offset = rotate(0, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "        p = positionToUse;\n" +
            "        pa = vec2(EffectFaceVerticalLowerPoint[0], EffectFaceVerticalLowerPoint[1]);\n" +
            "        pb = vec2(EffectFaceVerticalUpperPoint[0], EffectFaceVerticalUpperPoint[1]);\n" +
            "        r = radiusForEffectFaceVertical[0];\n" +
            "        d = deltaForEffectFaceVertical[0];\n" +
            "        w = effectFaceVerticalInPositiveWay[0];\n" +
            "        offset = vec2(horizontalJawOffset[0], verticalJawOffset[0]);\n" +
            "        offset = rotate(0, offset);\n" +
            "        positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "    }\n" +
            "    if (faceCount >= 2) {\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[8], leftContourPoints[9]);\n" +
            "            pb = vec2(rightContourPoints[8], rightContourPoints[9]);\n" +
            "            r = radius[4];\n" +
            "            d =  deltaArray[4];\n" +
            "            w = effectFaceHorizontalInPositiveWay[4];\n" +
            "            offset = vec2(horizontalLeftOffset[4], verticalLeftOffset[4]);\n" +
            "            offset = rotate(1, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[8], rightContourPoints[9]);\n" +
            "            pb = vec2(leftContourPoints[8], leftContourPoints[9]);\n" +
            "            offset = vec2(horizontalRightOffset[4], verticalRightOffset[4]);\n" +
            "            offset = rotate(1, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[10], leftContourPoints[11]);\n" +
            "            pb = vec2(rightContourPoints[10], rightContourPoints[11]);\n" +
            "            r = radius[5];\n" +
            "            d =  deltaArray[5];\n" +
            "            w = effectFaceHorizontalInPositiveWay[5];\n" +
            "            offset = vec2(horizontalLeftOffset[5], verticalLeftOffset[5]);\n" +
            "            offset = rotate(1, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[10], rightContourPoints[11]);\n" +
            "            pb = vec2(leftContourPoints[10], leftContourPoints[11]);\n" +
            "            offset = vec2(horizontalRightOffset[5], verticalRightOffset[5]);\n" +
            "            offset = rotate(1, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[12], leftContourPoints[13]);\n" +
            "            pb = vec2(rightContourPoints[12], rightContourPoints[13]);\n" +
            "            r = radius[6];\n" +
            "            d =  deltaArray[6];\n" +
            "            w = effectFaceHorizontalInPositiveWay[6];\n" +
            "            offset = vec2(horizontalLeftOffset[6], verticalLeftOffset[6]);\n" +
            "            offset = rotate(1, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[12], rightContourPoints[13]);\n" +
            "            pb = vec2(leftContourPoints[12], leftContourPoints[13]);\n" +
            "            offset = vec2(horizontalRightOffset[6], verticalRightOffset[6]);\n" +
            "            offset = rotate(1, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[14], leftContourPoints[15]);\n" +
            "            pb = vec2(rightContourPoints[14], rightContourPoints[15]);\n" +
            "            r = radius[7];\n" +
            "            d =  deltaArray[7];\n" +
            "            w = effectFaceHorizontalInPositiveWay[7];\n" +
            "            offset = vec2(horizontalLeftOffset[7], verticalLeftOffset[7]);\n" +
            "            offset = rotate(1, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[14], rightContourPoints[15]);\n" +
            "            pb = vec2(leftContourPoints[14], leftContourPoints[15]);\n" +
            "            offset = vec2(horizontalRightOffset[7], verticalRightOffset[7]);\n" +
            "            offset = rotate(1, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "        p = positionToUse;\n" +
            "        pa = vec2(EffectFaceVerticalLowerPoint[2], EffectFaceVerticalLowerPoint[3]);\n" +
            "        pb = vec2(EffectFaceVerticalUpperPoint[2], EffectFaceVerticalUpperPoint[3]);\n" +
            "        r = radiusForEffectFaceVertical[1];\n" +
            "        d = deltaForEffectFaceVertical[1];\n" +
            "        w = effectFaceVerticalInPositiveWay[1];\n" +
            "        offset = vec2(horizontalJawOffset[1], verticalJawOffset[1]);\n" +
            "        offset = rotate(1, offset);\n" +
            "        positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "    }\n" +
            "    if (faceCount >= 3) {\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[16], leftContourPoints[17]);\n" +
            "            pb = vec2(rightContourPoints[16], rightContourPoints[17]);\n" +
            "            r = radius[8];\n" +
            "            d =  deltaArray[8];\n" +
            "            w = effectFaceHorizontalInPositiveWay[8];\n" +
            "            offset = vec2(horizontalLeftOffset[8], verticalLeftOffset[8]);\n" +
            "            offset = rotate(2, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[16], rightContourPoints[17]);\n" +
            "            pb = vec2(leftContourPoints[16], leftContourPoints[17]);\n" +
            "            offset = vec2(horizontalRightOffset[8], verticalRightOffset[8]);\n" +
            "            offset = rotate(2, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[18], leftContourPoints[19]);\n" +
            "            pb = vec2(rightContourPoints[18], rightContourPoints[19]);\n" +
            "            r = radius[9];\n" +
            "            d =  deltaArray[9];\n" +
            "            w = effectFaceHorizontalInPositiveWay[9];\n" +
            "            offset = vec2(horizontalLeftOffset[9], verticalLeftOffset[9]);\n" +
            "            offset = rotate(2, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[18], rightContourPoints[19]);\n" +
            "            pb = vec2(leftContourPoints[18], leftContourPoints[19]);\n" +
            "            offset = vec2(horizontalRightOffset[9], verticalRightOffset[9]);\n" +
            "            offset = rotate(2, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[20], leftContourPoints[21]);\n" +
            "            pb = vec2(rightContourPoints[20], rightContourPoints[21]);\n" +
            "            r = radius[10];\n" +
            "            d =  deltaArray[10];\n" +
            "            w = effectFaceHorizontalInPositiveWay[10];\n" +
            "            offset = vec2(horizontalLeftOffset[10], verticalLeftOffset[10]);\n" +
            "            offset = rotate(2, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[20], rightContourPoints[21]);\n" +
            "            pb = vec2(leftContourPoints[20], leftContourPoints[21]);\n" +
            "            offset = vec2(horizontalRightOffset[10], verticalRightOffset[10]);\n" +
            "            offset = rotate(2, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[22], leftContourPoints[23]);\n" +
            "            pb = vec2(rightContourPoints[22], rightContourPoints[23]);\n" +
            "            r = radius[11];\n" +
            "            d =  deltaArray[11];\n" +
            "            w = effectFaceHorizontalInPositiveWay[11];\n" +
            "            offset = vec2(horizontalLeftOffset[11], verticalLeftOffset[11]);\n" +
            "            offset = rotate(2, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[22], rightContourPoints[23]);\n" +
            "            pb = vec2(leftContourPoints[22], leftContourPoints[23]);\n" +
            "            offset = vec2(horizontalRightOffset[11], verticalRightOffset[11]);\n" +
            "            offset = rotate(2, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "        p = positionToUse;\n" +
            "        pa = vec2(EffectFaceVerticalLowerPoint[4], EffectFaceVerticalLowerPoint[5]);\n" +
            "        pb = vec2(EffectFaceVerticalUpperPoint[4], EffectFaceVerticalUpperPoint[5]);\n" +
            "        r = radiusForEffectFaceVertical[2];\n" +
            "        d = deltaForEffectFaceVertical[2];\n" +
            "        w = effectFaceVerticalInPositiveWay[2];\n" +
            "        offset = vec2(horizontalJawOffset[2], verticalJawOffset[2]);\n" +
            "        offset = rotate(2, offset);\n" +
            "        positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "    }\n" +
            "    if (faceCount == 4) {\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[24], leftContourPoints[25]);\n" +
            "            pb = vec2(rightContourPoints[24], rightContourPoints[25]);\n" +
            "            r = radius[12];\n" +
            "            d =  deltaArray[12];\n" +
            "            w = effectFaceHorizontalInPositiveWay[12];\n" +
            "            offset = vec2(horizontalLeftOffset[12], verticalLeftOffset[12]);\n" +
            "            offset = rotate(3, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[24], rightContourPoints[25]);\n" +
            "            pb = vec2(leftContourPoints[24], leftContourPoints[25]);\n" +
            "            offset = vec2(horizontalRightOffset[12], verticalRightOffset[12]);\n" +
            "            offset = rotate(3, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[26], leftContourPoints[27]);\n" +
            "            pb = vec2(rightContourPoints[26], rightContourPoints[27]);\n" +
            "            r = radius[13];\n" +
            "            d =  deltaArray[13];\n" +
            "            w = effectFaceHorizontalInPositiveWay[13];\n" +
            "            offset = vec2(horizontalLeftOffset[13], verticalLeftOffset[13]);\n" +
            "            offset = rotate(3, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[26], rightContourPoints[27]);\n" +
            "            pb = vec2(leftContourPoints[26], leftContourPoints[27]);\n" +
            "            offset = vec2(horizontalRightOffset[13], verticalRightOffset[13]);\n" +
            "            offset = rotate(3, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[28], leftContourPoints[29]);\n" +
            "            pb = vec2(rightContourPoints[28], rightContourPoints[29]);\n" +
            "            r = radius[14];\n" +
            "            d =  deltaArray[14];\n" +
            "            w = effectFaceHorizontalInPositiveWay[14];\n" +
            "            offset = vec2(horizontalLeftOffset[14], verticalLeftOffset[14]);\n" +
            "            offset = rotate(3, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[28], rightContourPoints[29]);\n" +
            "            pb = vec2(leftContourPoints[28], leftContourPoints[29]);\n" +
            "            offset = vec2(horizontalRightOffset[14], verticalRightOffset[14]);\n" +
            "            offset = rotate(3, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(leftContourPoints[30], leftContourPoints[31]);\n" +
            "            pb = vec2(rightContourPoints[30], rightContourPoints[31]);\n" +
            "            r = radius[15];\n" +
            "            d =  deltaArray[15];\n" +
            "            w = effectFaceHorizontalInPositiveWay[15];\n" +
            "            offset = vec2(horizontalLeftOffset[15], verticalLeftOffset[15]);\n" +
            "            offset = rotate(3, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "\n" +
            "            p = positionToUse;\n" +
            "            pa = vec2(rightContourPoints[30], rightContourPoints[31]);\n" +
            "            pb = vec2(leftContourPoints[30], leftContourPoints[31]);\n" +
            "            offset = vec2(horizontalRightOffset[15], verticalRightOffset[15]);\n" +
            "            offset = rotate(3, offset);\n" +
            "            positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "        p = positionToUse;\n" +
            "        pa = vec2(EffectFaceVerticalLowerPoint[6], EffectFaceVerticalLowerPoint[7]);\n" +
            "        pb = vec2(EffectFaceVerticalUpperPoint[6], EffectFaceVerticalUpperPoint[7]);\n" +
            "        r = radiusForEffectFaceVertical[3];\n" +
            "        d = deltaForEffectFaceVertical[3];\n" +
            "        w = effectFaceVerticalInPositiveWay[3];\n" +
            "        offset = vec2(horizontalJawOffset[3], verticalJawOffset[3]);\n" +
            "        offset = rotate(3, offset);\n" +
            "        positionToUse = warpPositionToUse(p, pa, pb, r, d, aspectRatio, w, offset);\n" +
            "    }\n" +
            "\n" +
            "\n" +
            "    gl_FragColor = texture2D(inputImageTexture, positionToUse);\n" +
            "}\n";

    private static final String TAG = GPUImageEffectFaceFilter.class.getSimpleName();
    /**
     * These must equal the shader constants of the same names, because the uniform arrays are
     * sized from them and every Java index of the form i * 4 + j assumes four contour points per
     * face.
     */
    public static final int MAX_CONTOUR_POINT_COUNT = 4;
    public static final int MAX_DETECTED_FACE_COUNT = 4;
    public static final int MAX_JAW_POINTS_COUNT = 2;
    /**
     * One strength per contour point, 16 entries for four faces of four points each. A delta of 0
     * shifts nothing, even inside the radius.
     */
    static final float[] defaultDeltaArrayForFaceHorizontal = {
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f
    };
    /**
     * One jaw strength per face, indexed by face.
     */
    static final float[] defaultDeltaForFaceVertical = {
            0.0f, 0.0f, 0.0f, 0.0f
    };
    /**
     * With a radius of 0 every warp is switched off, because the shader's test distance < radius
     * never holds for a distance of 0 or more. A filter built from these defaults therefore
     * renders the image unchanged.
     */
    public static final float[] defaultRadiusForHorizontal = {0f,0f,0f,0f,
                                                              0f,0f,0f,0f,
                                                              0f,0f,0f,0f,
                                                              0f,0f,0f,0f};

    /**
     * One jaw circle radius per face. It is zero by default, so the jaw warp is off until a ratio
     * of a nonzero base is set.
     */
    public static final float[] defaultRadiusForFaceVertical = {0f,0f,0f,0f};

    private static float FACESIZE_FACTOR_RADIUS_FOR_HORIZONTAL_MAX = 0.15f;
    private static float FACESIZE_FACTOR_RADIUS_FOR_HORIZONTAL_MIN = 0.03f;
    private static float FACESIZE_FACTOR_RADIUS_FOR_VERTICAL_MAX = 0.3f;
    private static float FACESIZE_FACTOR_RADIUS_FOR_VERTICAL_MIN = 0.1f;

    /**
     * A flag of 0 makes the shader use normalize(B - A) as the push direction, and any other value
     * reverses it.
     */
    public static final int[] defaultEffectFaceVerticalInPositiveWay = { 0, 0, 0, 0};
    public static final int[] defaultEffectFaceHorizontalInPositiveWayArray = {0, 0, 0, 0,
                                                                               0, 0, 0, 0,
                                                                               0, 0, 0, 0,
                                                                               0, 0, 0, 0};
    /**
     * Eight floats per face (x and y for four contour points), 32 in all. The default constructor
     * copies this array twice, once for the left contour and once for the right.
     */
    public static final float[] defaultControlPoints = {  0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f
    };
    /**
     * The constructor copies this array as the lower jaw point array, so setJawPoints leaves it
     * as it is.
     */
    public static final float[] defaultEffectFacePoint52 = {0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f
    };


    /**
     * Copied in the same way as the upper jaw point array.
     */
    public static final float[] defaultEffectFacePoint36 = {0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f
    };

    /**
     * Per contour point circle-centre offsets in the same 16-entry face-major layout. The four
     * arrays are copied per instance, and setOffsetHorizontal and setOffsetVertical rewrite the
     * copies.
     */
    private static float[] defaultHorizontalLeftOffset = {0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f
    };
    private static float[] defaultHorizontalRightOffset = {0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f
    };
    private static float[] defaultVerticalLeftOffset = {0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f
    };
    private static float[] defaultVerticalRightOffset = {0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f
    };
    /**
     * One jaw offset per face, rotated by that face's rotation degree in the shader just like the
     * contour offsets.
     */
    private static float[] defaultHorizontalJawOffset = {0f, 0f, 0f, 0f
    };
    private static float[] defaultVerticalJawOffset = {0f, 0f, 0f, 0f
    };

    /**
     * One angle in degrees per face. A value of 0 leaves offsets unrotated, and setFaceDegree also
     * counts it as portrait.
     */
    private static float[] defaultRotationDegree = {0f, 0f, 0f, 0f
    };

    private int mAngle;

    public static float[] defaultLeftContourPoints = {0f,0f,0f,0f,0f,0f,0f,0f,
            0f,0f,0f,0f,0f,0f,0f,0f,
            0f,0f,0f,0f,0f,0f,0f,0f,
            0f,0f,0f,0f,0f,0f,0f,0f};

    public static float[] defaultRightContourPoints = {0f,0f,0f,0f,0f,0f,0f,0f,
            0f,0f,0f,0f,0f,0f,0f,0f,
            0f,0f,0f,0f,0f,0f,0f,0f,
            0f,0f,0f,0f,0f,0f,0f,0f};

    // shader uniform locations
    private int mRadiusLocation;
    private int mAspectRatioLocation;
    private int mArraySizeLocation;
    private int mFaceCountLocation;
    private int mDeltaArrayLocation;
    private int mLeftContourPointsLocation;
    private int mRightContourPointsLocation;
    private int mEffectFaceHorizontalInPositiveWayLocation;
    private int mEffectFaceVerticalLowerPointLocation;
    private int mEffectFaceVerticalUpperPointLocation;
    private int mRadiusForEffectFaceVerticalLocation;
    private int mEffectFaceVerticalInPositiveWayLocation;
    private int mDeltaForEffectFaceVerticalLocation;
    private int mHorizontalLeftOffsetLocation;
    private int mHorizontalRightOffsetLocation;
    private int mVerticalLeftOffsetLocation;
    private int mVerticalRightOffsetLocation;
    private int mHorizontalJawOffsetLocation;
    private int mVerticalJawOffsetLocation;
    private int mRotationDegreeLocation;

    /**
     * A value of -1 in both fields means no override, so onOutputSizeChanged takes the ratio from
     * the real output size. Any other pair replaces that size.
     */
    private int mOverrideWidth = -1;
    private int mOverrideHeight = -1;

    private boolean mIsFrontCamera = false;
    /**
     * Height divided by width of the output or of the override. It stays 0 until
     * onOutputSizeChanged runs, and setFaceDegree divides by it.
     */
    private float mAspectRatio;

    /**
     * The radii actually sent to the shader, 16 entries, face-major. Each one is a base radius
     * times the most recent ratio.
     */
    private float[] mRadiusForEffectFaceHorizontal;
    /**
     * Base radii that setRadiusForFaceHorizontal multiplies and setFaceLiquifyList divides to get
     * strengths and offsets. They are all 0 until setBaseRadiusForFaceHorizontal fills them, and
     * while they are 0 every value derived from them is 0 too.
     */
    private float[] mBaseRadiusForEffectFaceHorizontal = new float[16];
    private float[] mRadiusForEffectFaceVertical;
    /**
     * Jaw base radii, one per face, used the same way for landmark 52.
     */
    private float[] mBaseRadiusForEffectFaceVertical = {0f, 0f, 0f, 0f};
    /**
     * Points per face, uploaded as the arraySize uniform and used as the loop bound in
     * savefaceResult. The constructor sets it to MAX_CONTOUR_POINT_COUNT.
     */
    private int mArraySize;
    /**
     * Thirty-two floats: x, y pairs for four contour points per face, with face i starting at i *
     * 8.
     */
    private float[] mLeftContourPoints;
    private float[] mRightContourPoints;
    private float[] mHorizontalLeftOffset;
    private float[] mHorizontalRightOffset;
    private float[] mVerticalLeftOffset;
    private float[] mVerticalRightOffset;
    private float[] mHorizontalJawOffset;
    private float[] mVerticalJawOffset;
    private float[] mRotationDegree;
    /**
     * Jaw points, one x, y pair per face at index * 2. In the shader the lower point is the circle
     * centre and the upper point only sets the direction.
     */
    private float[] mEffectFaceVerticalLowerPoint;
    private float[] mEffectFaceVerticalUpperPoint;
    /**
     * Strengths as last set, never rescaled in place. setFaceDegree sends rescaled copies instead.
     */
    private float[] mDeltaArrayForEffectFaceHorizontal;
    private float[] mDeltaForEffectFaceVertical;
    private int[] mEffectFaceVerticalInPositiveWay;
    /**
     * Direction flags per contour point, face-major, so the left and right warps of one point
     * always share a flag.
     */
    private int[] mEffectFaceHorizontalInPositiveWay;
    /**
     * How many faces setFaceLiquifyList updates. It starts at 0, so nothing is applied until
     * setFaceCount runs.
     */
    private int mFaceCount;

    /**
     * Builds the filter from fresh copies of the all-zero defaults, so each instance owns its
     * arrays and never writes through to the shared static ones.
     */
    public GPUImageEffectFaceFilter() {
        this(
            Arrays.copyOf(defaultRadiusForHorizontal,defaultRadiusForHorizontal.length),
            Arrays.copyOf(defaultRadiusForFaceVertical,defaultRadiusForFaceVertical.length),
            Arrays.copyOf(defaultControlPoints,defaultControlPoints.length),
            Arrays.copyOf(defaultControlPoints,defaultControlPoints.length),
            Arrays.copyOf(defaultDeltaArrayForFaceHorizontal,defaultDeltaArrayForFaceHorizontal.length),
            Arrays.copyOf(defaultDeltaForFaceVertical,defaultDeltaForFaceVertical.length));
    }

    /**
     * Keeps the six given arrays by reference, so writes made by the filter show up in the
     * caller's arrays and the other way round. onInitialized reads deltas for all four faces, so
     * the two delta arrays need 16 and 4 entries. Offsets, rotations, jaw points and direction
     * flags always start from copies of the zero defaults.
     */
    public GPUImageEffectFaceFilter(float[] radius, float[] radiusForEffectFaceVertical, float[] leftContourPoints, float[] rightContourPoints, float[] deltaArray, float[] deltaForEffectFaceVertical) {
        super(NO_FILTER_VERTEX_SHADER, EFFECT_FACE_SHADER);
        mRadiusForEffectFaceHorizontal = radius;
        mRadiusForEffectFaceVertical = radiusForEffectFaceVertical;

        mArraySize = MAX_CONTOUR_POINT_COUNT;
        mLeftContourPoints = leftContourPoints;
        mRightContourPoints = rightContourPoints;
        mHorizontalLeftOffset = Arrays.copyOf(defaultHorizontalLeftOffset,defaultHorizontalLeftOffset.length);
        mHorizontalRightOffset = Arrays.copyOf(defaultHorizontalRightOffset,defaultHorizontalRightOffset.length);
        mVerticalLeftOffset = Arrays.copyOf(defaultVerticalLeftOffset,defaultVerticalLeftOffset.length);
        mVerticalRightOffset = Arrays.copyOf(defaultVerticalRightOffset,defaultVerticalRightOffset.length);
        mHorizontalJawOffset = Arrays.copyOf(defaultHorizontalJawOffset,defaultHorizontalJawOffset.length);
        mVerticalJawOffset = Arrays.copyOf(defaultVerticalJawOffset,defaultVerticalJawOffset.length);
        mRotationDegree = Arrays.copyOf(defaultRotationDegree,defaultRotationDegree.length);
        mEffectFaceVerticalLowerPoint = Arrays.copyOf(defaultEffectFacePoint52,defaultEffectFacePoint52.length);
        mEffectFaceVerticalUpperPoint = Arrays.copyOf(defaultEffectFacePoint36,defaultEffectFacePoint36.length);
        mDeltaArrayForEffectFaceHorizontal = deltaArray;
        mDeltaForEffectFaceVertical = deltaForEffectFaceVertical;
        mEffectFaceVerticalInPositiveWay = Arrays.copyOf(defaultEffectFaceVerticalInPositiveWay,defaultEffectFaceVerticalInPositiveWay.length);
        mEffectFaceHorizontalInPositiveWay = Arrays.copyOf(defaultEffectFaceHorizontalInPositiveWayArray,defaultEffectFaceHorizontalInPositiveWayArray.length);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Each name must match the shader text exactly, including the capitalised
        // EffectFaceVertical arrays. glGetUniformLocation returns -1 for a name the linked program
        // lacks or does not use, and GL ignores uploads to location -1. Looking up an array by its
        // base name gives the location of element 0, which the array uploads start from.
        mRadiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
        mLeftContourPointsLocation = GLES20.glGetUniformLocation(getProgram(), "leftContourPoints");
        mRightContourPointsLocation = GLES20.glGetUniformLocation(getProgram(), "rightContourPoints");
        mDeltaArrayLocation = GLES20.glGetUniformLocation(getProgram(), "deltaArray");
        mFaceCountLocation = GLES20.glGetUniformLocation(getProgram(), "faceCount");
        mArraySizeLocation = GLES20.glGetUniformLocation(getProgram(), "arraySize");
        mEffectFaceHorizontalInPositiveWayLocation = GLES20.glGetUniformLocation(getProgram(), "effectFaceHorizontalInPositiveWay");
        mEffectFaceVerticalLowerPointLocation = GLES20.glGetUniformLocation(getProgram(), "EffectFaceVerticalLowerPoint");
        mEffectFaceVerticalUpperPointLocation = GLES20.glGetUniformLocation(getProgram(), "EffectFaceVerticalUpperPoint");
        mRadiusForEffectFaceVerticalLocation = GLES20.glGetUniformLocation(getProgram(), "radiusForEffectFaceVertical");
        mDeltaForEffectFaceVerticalLocation = GLES20.glGetUniformLocation(getProgram(), "deltaForEffectFaceVertical");
        mEffectFaceVerticalInPositiveWayLocation = GLES20.glGetUniformLocation(getProgram(), "effectFaceVerticalInPositiveWay");
        mHorizontalLeftOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "horizontalLeftOffset");
        mHorizontalRightOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "horizontalRightOffset");
        mVerticalLeftOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "verticalLeftOffset");
        mVerticalRightOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "verticalRightOffset");
        mHorizontalJawOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "horizontalJawOffset");
        mVerticalJawOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "verticalJawOffset");
        mRotationDegreeLocation = GLES20.glGetUniformLocation(getProgram(), "rotationDegree");

    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Pushes the Java-side state gathered in the constructor so that the shader starts from
        // the same arrays the setters later modify.
        setArraySize(mArraySize);
        // Uploads the stored points and radii of every face as they are, each array whole once;
        // the radii are not ratios of the base radii.
        setFloatArray(mLeftContourPointsLocation, mLeftContourPoints);
        setFloatArray(mRightContourPointsLocation, mRightContourPoints);
        setFloatArray(mRadiusLocation, mRadiusForEffectFaceHorizontal);
        setFloatArray(mRadiusForEffectFaceVerticalLocation, mRadiusForEffectFaceVertical);
        // Each of the four passes re-uploads all six offset arrays. The delta and flag setters
        // called here write each stored value back onto itself, so they change nothing and only
        // upload.
        for (int i= 0; i < MAX_DETECTED_FACE_COUNT; i++) {
            setFloatArray(mHorizontalLeftOffsetLocation, mHorizontalLeftOffset);
            setFloatArray(mVerticalLeftOffsetLocation, mVerticalLeftOffset);
            setFloatArray(mHorizontalRightOffsetLocation, mHorizontalRightOffset);
            setFloatArray(mVerticalRightOffsetLocation, mVerticalRightOffset);
            setFloatArray(mHorizontalJawOffsetLocation, mHorizontalJawOffset);
            setFloatArray(mVerticalJawOffsetLocation, mVerticalJawOffset);
            // Source and destination are the same array here, so copying face i's four deltas is a
            // no-op and only the upload matters.
            setDeltaForFaceHorizontal(i, mDeltaArrayForEffectFaceHorizontal);
            setDeltaForFaceVertical(i, mDeltaForEffectFaceVertical[i]);
            for (int j = 0; j < MAX_CONTOUR_POINT_COUNT; j++) {
                // The flag for face i, point j is read from index i * 4 + j, the same place the
                // setter writes it back to.
                setEffectFaceHorizontalInPositiveWay(i, j, mEffectFaceHorizontalInPositiveWay[i * MAX_CONTOUR_POINT_COUNT + j]);
            }
            setEffectFaceVerticalInPositiveWay(i, mEffectFaceVerticalInPositiveWay[i]);
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        // The override applies as soon as either field differs from -1.
        if (mOverrideWidth == -1 && mOverrideHeight == -1) {
            // For example, a 720 by 1280 output gives 1280 / 720 ≈ 1.778. The shader maps each x
            // to x / aspectRatio + 0.5 - 0.5 * aspectRatio before measuring the distance and
            // leaves y alone, so a ratio of 1 keeps x as it is. Only the fragment and the circle
            // centre are mapped this way; the push direction uses the unmapped points.
            mAspectRatio = height / (float)width;
            setAspectRatio(mAspectRatio);
        } else {
            mAspectRatio = mOverrideHeight / (float)mOverrideWidth;
            setAspectRatio(mAspectRatio);
        }

        // The aspect ratio is stored and queued before the base class handles the new size.
        super.onOutputSizeChanged(width, height);
    }

    private void setAspectRatio(float aspectRatio) {
        mAspectRatio = aspectRatio;
        setFloat(mAspectRatioLocation, mAspectRatio);
    }

    /**
     * Only stores the values. They take effect at the next onOutputSizeChanged.
     */
    public void setOverrideDimension(int width, int height) {
        mOverrideWidth  = width;
        mOverrideHeight = height;
    }

    /**
     * Sets the number of face slots the shader warps, which it tests as at least 1, 2 and 3 and as
     * exactly 4, and the number of faces setFaceLiquifyList updates. A value of 0 leaves the image
     * untouched.
     */
    public void setFaceCount(int faceCount) {
        mFaceCount = faceCount;
        setInteger(mFaceCountLocation, mFaceCount);
    }

    /**
     * Also sets the point count that savefaceResult prints per face.
     */
    public void setArraySize(int arraySize) {
        mArraySize = arraySize;
        setInteger(mArraySizeLocation, mArraySize);
    }

    /**
     * Stores the radius that ratios, strengths and offsets for face index1, point index2 are
     * measured against. Nothing is uploaded here, so this must be called before
     * setRadiusForFaceHorizontal or setFaceLiquifyList for the value to count.
     */
    public void setBaseRadiusForFaceHorizontal(int index1, int index2, float baseRadiusForEffectFaceHorizontal) {
        mBaseRadiusForEffectFaceHorizontal[index1 * MAX_CONTOUR_POINT_COUNT + index2] = baseRadiusForEffectFaceHorizontal;
    }

    /**
     * Jaw base radius for one face, likewise stored without any upload.
     */
    public void setBaseRadiusForFaceVertical(int index, float baseRadiusForEffectFaceVertical) {
        mBaseRadiusForEffectFaceVertical[index] = baseRadiusForEffectFaceVertical;
    }

    /**
     * The radius is the base times the ratio, for example a base of 0.08 and a ratio of 1.5 give
     * 0.12 at index i * 4 + j. In the shader a fragment at distance r < R from the centre moves by
     * alpha squared times delta, where alpha = (R² - r²) / ((R² - r²) + (r - delta)²). With R 0.1,
     * delta 0.02 and r 0.05 that is 0.0075 / 0.0084 ≈ 0.893, squared ≈ 0.797, a shift of about
     * 0.016. At r = R the shift falls to 0, so the circle has no hard edge.
     */
    public void setRadiusForFaceHorizontal(int i, int j, float coefficient) {
        mRadiusForEffectFaceHorizontal[i * MAX_CONTOUR_POINT_COUNT + j] = mBaseRadiusForEffectFaceHorizontal[i * MAX_CONTOUR_POINT_COUNT + j] * coefficient;
        setFloatArray(mRadiusLocation, mRadiusForEffectFaceHorizontal);
    }

    /**
     * Jaw radius of face i. While the base is 0 the radius stays 0, which keeps that face's jaw
     * warp off.
     */
    public void setRadiusForFaceVertical(int i, float coefficient) {
        mRadiusForEffectFaceVertical[i] = mBaseRadiusForEffectFaceVertical[i] * coefficient;
        setFloatArray(mRadiusForEffectFaceVerticalLocation, mRadiusForEffectFaceVertical);
    }

    /**
     * Copies exactly eight floats (x, y for four points) from the start of the given array into
     * face i's slot at i * 8; face 2, for example, fills entries 16 to 23. A source shorter than 8
     * or an i above 3 makes System.arraycopy throw IndexOutOfBoundsException. The shader compares
     * these points with textureCoordinate, so they are texture-space values.
     */
    public void setLeftContourPoints(int i, float[] left_face_contour_points) {
        System.arraycopy(left_face_contour_points, 0, mLeftContourPoints, i * MAX_CONTOUR_POINT_COUNT * 2, MAX_CONTOUR_POINT_COUNT * 2);
        setFloatArray(mLeftContourPointsLocation, mLeftContourPoints);
    }

    /**
     * Counterpart of setLeftContourPoints. The right point of contour point j is the centre of the
     * second warp for that point and the direction target of the first one.
     */
    public void setRightContourPoints(int i, float[] right_face_contour_points) {
        System.arraycopy(right_face_contour_points, 0, mRightContourPoints, i * MAX_CONTOUR_POINT_COUNT * 2, MAX_CONTOUR_POINT_COUNT * 2);
        setFloatArray(mRightContourPointsLocation, mRightContourPoints);
    }

    /**
     * The first pair becomes the upper point and the second pair the lower point. A null array, or
     * one whose length is not 4, is ignored without any change. index is not checked, so a value
     * above 3 throws ArrayIndexOutOfBoundsException.
     */
    public void setJawPoints(int index, float[] jawPoints) {
        if (jawPoints == null) {
            return;
        }

        if (jawPoints.length != 4) {
            return;
        }
        float[] glRectByArray = new float[jawPoints.length];
        for (int i = 0; i < jawPoints.length; i++) {
            glRectByArray[i] = jawPoints[i];
        }

        mEffectFaceVerticalUpperPoint[index * 2 ]   = glRectByArray[0];
        mEffectFaceVerticalUpperPoint[index * 2 + 1] = glRectByArray[1];
        mEffectFaceVerticalLowerPoint[index * 2]     = glRectByArray[2];
        mEffectFaceVerticalLowerPoint[index * 2 + 1] = glRectByArray[3];
        setFloatArray(mEffectFaceVerticalUpperPointLocation, mEffectFaceVerticalUpperPoint);
        setFloatArray(mEffectFaceVerticalLowerPointLocation, mEffectFaceVerticalLowerPoint);
    }

    /**
     * Public route for one face's jaw strength. It uploads the raw stored value, so it replaces
     * any rescaled jaw values sent earlier by setFaceDegree.
     */
    public void setDeltaForFaceVertical(final int i, final float deltaVal) {
        mDeltaForEffectFaceVertical[i] = deltaVal;
        setFloatArray(mDeltaForEffectFaceVerticalLocation, mDeltaForEffectFaceVertical);
    }

    /**
     * Copies face i's four deltas from deltaArray into the stored array at the same offset, i * 4,
     * then uploads all 16. Every caller shown passes the stored array itself.
     */
    private void setDeltaForFaceHorizontal(int i, float[] deltaArray) {
        System.arraycopy(deltaArray, i * MAX_CONTOUR_POINT_COUNT,
                mDeltaArrayForEffectFaceHorizontal, i * MAX_CONTOUR_POINT_COUNT, MAX_CONTOUR_POINT_COUNT);
        setFloatArray(mDeltaArrayLocation, mDeltaArrayForEffectFaceHorizontal);
    }

    /**
     * Writes one point's strength and uploads it through setDeltaForFaceHorizontal, whose
     * self-copy leaves the new value in place.
     */
    private void setScaleForFaceHorizontal(int i, int j, float scaleVal) {
        mDeltaArrayForEffectFaceHorizontal[i * MAX_CONTOUR_POINT_COUNT + j] = scaleVal;
        setDeltaForFaceHorizontal(i, mDeltaArrayForEffectFaceHorizontal);
    }

    /**
     * Jaw direction flag per face. With 0 the shader pushes from the lower point toward the upper
     * point, and any other value pushes the opposite way.
     */
    private void setEffectFaceVerticalInPositiveWay (int i, int way) {
        mEffectFaceVerticalInPositiveWay[i] = way;
        setIntegerArray(mEffectFaceVerticalInPositiveWayLocation, mEffectFaceVerticalInPositiveWay);
    }

    /**
     * The shader moves the sample coordinate against the chosen direction, so with a positive
     * delta the pixels near the centre A appear pushed toward the opposite point B. Flag 0 gives
     * normalize(B - A) and any other value reverses it, and a negative delta also reverses the
     * effect.
     */
    private void setEffectFaceHorizontalInPositiveWay(final int i, final int j, final int way) {
        mEffectFaceHorizontalInPositiveWay[i * MAX_CONTOUR_POINT_COUNT + j] = way;
        setIntegerArray(mEffectFaceHorizontalInPositiveWayLocation, mEffectFaceHorizontalInPositiveWay);
    }

    public void setControlParameter(int angle, boolean isFrontCam) {
        mAngle = angle;
        mIsFrontCamera = isFrontCam;
    }

    /**
     * Both sides of a contour point receive the same vertical offset, so the left and right
     * circles shift together.
     */
    private void setOffsetVertical(int i, int j, float offsetValue) {
        mVerticalLeftOffset[i * MAX_CONTOUR_POINT_COUNT + j] = offsetValue;
        mVerticalRightOffset[i * MAX_CONTOUR_POINT_COUNT + j] = offsetValue;
        setFloatArray(mVerticalLeftOffsetLocation, mVerticalLeftOffset);
        setFloatArray(mVerticalRightOffsetLocation, mVerticalRightOffset);
    }

    /**
     * The left value is the negation of the right one, so the two circles of a point shift in
     * mirror image. In the shader each (horizontal, vertical) pair is rotated by the face's
     * rotation degree, then its first component is added to the centre's y and its second to its
     * mapped x. At 90 degrees a pair (0.01, 0) becomes (0, 0.01), which moves the centre by 0.01
     * in x.
     */
    private void setOffsetHorizontal(int i, int j, float offsetValue) {
        mHorizontalLeftOffset[i * MAX_CONTOUR_POINT_COUNT + j] = -1 * offsetValue;
        mHorizontalRightOffset[i * MAX_CONTOUR_POINT_COUNT + j] = offsetValue;
        setFloatArray(mHorizontalLeftOffsetLocation, mHorizontalLeftOffset);
        setFloatArray(mHorizontalRightOffsetLocation, mHorizontalRightOffset);
    }

    /**
     * Horizontal jaw offset of face i. It enters the shader as the first component of the rotated
     * jaw offset pair.
     */
    private void setJawOffsetHorizontal(int i, float offsetValue) {
        mHorizontalJawOffset[i] = offsetValue;
        setFloatArray(mHorizontalJawOffsetLocation, mHorizontalJawOffset);
    }

    /**
     * Vertical jaw offset of face i, the second component of that pair.
     */
    private void setJawOffsetVertical(int i, float offsetValue) {
        mVerticalJawOffset[i] = offsetValue;
        setFloatArray(mVerticalJawOffsetLocation, mVerticalJawOffset);
    }

    /**
     * Builds a debug text with each face's point values and its vertical values.
     */
    public String savefaceResult() {
        StringBuilder s = new StringBuilder("Face params : ");
        s.append(" ");
        s.append("width : ");
        for (int i = 0; i < MAX_DETECTED_FACE_COUNT; i++) {
            s.append(" ");
            s.append("width : ");
            StringBuilder s2 = new StringBuilder();
            s2.append("face: " + i + ", ");
            // Prints mArraySize points per face, read from index i * 4 + j. All four face slots
            // are printed, whatever mFaceCount is.
            for (int j = 0; j < mArraySize; j++) {
                int p = i * MAX_CONTOUR_POINT_COUNT + j;
                s2.append("p : " + j + " ; r = " + mRadiusForEffectFaceHorizontal[p] + "; strenth = " + mDeltaArrayForEffectFaceHorizontal[p] +
                        "; dir = " + mEffectFaceHorizontalInPositiveWay[p]);
                s2.append(" ");
            }
            s.append(s2);
            s.append("height : ");
            s.append("r = " + mRadiusForEffectFaceVertical[i] + "; strenth = " + mDeltaForEffectFaceVertical[i] + "; dir = "
                    + mEffectFaceVerticalInPositiveWay[i]);
        }
        return s.toString();
    }

    /**
     * Stores the rotation that the shader uses to turn each offset into face space. The deltas are
     * uploaded rescaled for each face whose stored angle is portrait; the stored deltas keep their
     * values, so repeated calls scale them only once.
     */
    public void setFaceDegree(int index, float degree) {
        mRotationDegree[index] = degree;
        // The rescale works on copies, so the stored arrays keep their values. With mAspectRatio
        // at 1.778, a horizontal delta of 0.02 is sent as 0.0112, and a jaw delta of 0.02 as 0.02
        // × 1.778 × 0.8 ≈ 0.0284. mAspectRatio starts at 0, so onOutputSizeChanged must run first
        // for the division to give finite numbers.
        float[] deltaHorizontal = Arrays.copyOf(mDeltaArrayForEffectFaceHorizontal, mDeltaArrayForEffectFaceHorizontal.length);
        float[] deltaVertical = Arrays.copyOf(mDeltaForEffectFaceVertical, mDeltaForEffectFaceVertical.length);
        // All four face slots are rescaled on every call, not only the face at index, because each
        // upload replaces the whole array.
        for (int face = 0; face < MAX_DETECTED_FACE_COUNT; face++) {
            for (int i = face * MAX_CONTOUR_POINT_COUNT; i < (face + 1) * MAX_CONTOUR_POINT_COUNT; i++) {
                if (isPportraitMode(mRotationDegree[face])) {
                    deltaHorizontal[i] = deltaHorizontal[i] / mAspectRatio;
                }
            }
            if (isPportraitMode(mRotationDegree[face])) {
                deltaVertical[face] = deltaVertical[face] * mAspectRatio * 0.8f;
            }
        }
        // Any later delta setter uploads the unscaled stored array, so this method must run after
        // the deltas are final for the rescale to stay in effect.
        setFloatArray(mRotationDegreeLocation, mRotationDegree);
        setFloatArray(mDeltaArrayLocation, deltaHorizontal);
        setFloatArray(mDeltaForEffectFaceVerticalLocation, deltaVertical);
    }

    /**
     * Angles within 20 degrees of 0/360 or of 180 count as portrait: 350, 10 and 185 do, while 90
     * and 270 do not. Every negative angle passes the ≤ 20 test.
     */
    private boolean isPportraitMode(float degree) {
        return (degree >= 340
                || degree <= 20
                || (degree >= 160 && degree <= 200));
    }

    /**
     * Makes sure every landmark 44, 46, 48, 50 and 52 has an entry. Missing ones get a FaceLiquify
     * built only from the point id, so their null fields reset offsets to 0 in setFaceLiquifyList.
     * The entries go into a new list, so the caller's list stays as it is.
     */
    private List<FaceLiquify> fillEmptyPoint(List<FaceLiquify> pointList) {
        List<Integer> allPointList = new ArrayList<Integer>();
        allPointList.add(44);
        allPointList.add(46);
        allPointList.add(48);
        allPointList.add(50);
        allPointList.add(52);
        if (pointList != null) {
            for (FaceLiquify p : pointList) {
                if (p != null && p.getPoint() != null) {
                    // getPoint returns a boxed Integer, so List.remove(Object) deletes that value
                    // instead of treating it as an index. Point ids outside the five leave the
                    // list as it is.
                    allPointList.remove(p.getPoint());
                }
            }
            // This copy lets the filler entries be appended without changing the caller's list.
            pointList = new ArrayList<>(pointList);
        } else {
            pointList = new ArrayList<>();
        }
        for (Integer pp : allPointList) {
            final FaceLiquify faceLiquify = new FaceLiquify(pp);
            pointList.add(faceLiquify);
        }
        return pointList;
    }

    /**
     * Applies each landmark's settings to every face below mFaceCount, in list order, so a later
     * entry for the same point overwrites the earlier non-null fields. A null shaping, radius
     * ratio or level keeps the previous value, while a null offset resets it to 0. Entries whose
     * point is not 44, 46, 48, 50 or 52 are skipped.
     */
    public void setFaceLiquifyList(List<FaceLiquify> faceLiquifyList) {
        for (FaceLiquify faceLiquify : fillEmptyPoint(faceLiquifyList)) {
            if (faceLiquify.getPoint() != null) {
                for (int i = 0; i < mFaceCount; i++) {
                    int point = faceLiquify.getPoint();
                    if (point == 44
                            || point == 46
                            || point == 48
                            || point == 50) {
                        // Maps 44, 46, 48 and 50 to contour points 0, 1, 2 and 3.
                        int j = (point - 44) / 2;

                        // The shaping value becomes the direction flag shared by that point's left
                        // and right warps.
                        if (faceLiquify.getShaping() != null) {
                            setEffectFaceHorizontalInPositiveWay(i, j, faceLiquify.getShaping());
                        }
                        if (faceLiquify.getRadiusRatio() != null) {
                            setRadiusForFaceHorizontal(i, j, faceLiquify.getRadiusRatio());
                        }
                        if (faceLiquify.getLevel() != null) {
                            // The strength is the face's first contour base radius (index i * 4,
                            // whatever j is) divided by 25 and multiplied by the level. A base of
                            // 0.1 and a level of 5 give 0.1 / 25 × 5 = 0.02.
                            setScaleForFaceHorizontal(i, j,
                                    mBaseRadiusForEffectFaceHorizontal[i * MAX_CONTOUR_POINT_COUNT] / 25 * faceLiquify.getLevel());
                        }
                        if (faceLiquify.getOffsetVertical() != null) {
                            // Uses the same base, divided by 26: a base of 0.1 with an offset of
                            // 13 gives 0.05 for both the left and the right side.
                            setOffsetVertical(i, j, mBaseRadiusForEffectFaceHorizontal[i * MAX_CONTOUR_POINT_COUNT] / 26 * faceLiquify.getOffsetVertical());
                        } else {
                            setOffsetVertical(i, j, 0);
                        }

                        if (faceLiquify.getOffsetHorizontal() != null) {
                            // Divides by 15, after which setOffsetHorizontal mirrors the value for
                            // the left side. A base of 0.1 with an offset of 3 gives 0.02 on the
                            // right and -0.02 on the left.
                            setOffsetHorizontal(i, j, mBaseRadiusForEffectFaceHorizontal[i * MAX_CONTOUR_POINT_COUNT] / 15 * faceLiquify.getOffsetHorizontal());
                        } else {
                            setOffsetHorizontal(i, j, 0);
                        }
                    } else if (point == 52) {
                        if (faceLiquify.getShaping() != null) {
                            setEffectFaceVerticalInPositiveWay(i, faceLiquify.getShaping());
                        }
                        if (faceLiquify.getLevel() != null) {
                            // A jaw base of 0.2 with a level of 5 gives 0.2 / 25 × 5 = 0.04,
                            // uploaded unscaled.
                            setDeltaForFaceVertical(i, mBaseRadiusForEffectFaceVertical[i] / 25 * faceLiquify.getLevel());
                        }
                        if (faceLiquify.getOffsetVertical() != null) {
                            setJawOffsetVertical(i, mBaseRadiusForEffectFaceVertical[i] / 26 * faceLiquify.getOffsetVertical());
                        } else {
                            setJawOffsetVertical(i, 0);
                        }
                        if (faceLiquify.getOffsetHorizontal() != null) {
                            setJawOffsetHorizontal(i, mBaseRadiusForEffectFaceVertical[i] / 15 * faceLiquify.getOffsetHorizontal());
                        } else {
                            setJawOffsetHorizontal(i, 0);
                        }
                        // Multiplies the stored jaw base of face i by the ratio. A ratio given
                        // while the base is still 0 leaves the jaw radius at 0.
                        if (faceLiquify.getRadiusRatio() != null) {
                            setRadiusForFaceVertical(i, faceLiquify.getRadiusRatio());
                        }
                    }
                }
            }
        }
    }
}
