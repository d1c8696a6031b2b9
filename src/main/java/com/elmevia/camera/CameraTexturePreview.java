package com.elmevia.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The texture the front camera previews into; CameraManager draws on its SurfaceTexture.
 */
public class CameraTexturePreview extends TextureView {

    public CameraTexturePreview(Context context) {
        super(context);
    }

    /**
     * The two-argument constructor is the one layout inflation calls. The others cover creation in
     * code and styled use.
     */
    public CameraTexturePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraTexturePreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
