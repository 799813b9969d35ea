/*
 * Draws its image tilted about the horizontal axis, like a flap turning on its top edge.
 * setFlapRotationX stores the angle and invalidates, and onDraw turns that angle into a Camera
 * matrix applied around the normal image drawing.
 */
package com.selvifen.zoocast.ui;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class Flap3DView extends AppCompatImageView {

    private float rotationXDeg = 0f;
    private Camera camera = new Camera();
    private Matrix matrix = new Matrix();

    public Flap3DView(Context context) {
        super(context);
        init();
    }

    public Flap3DView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Flap3DView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClipBounds(null);
    }

    public void setFlapRotationX(float degrees) {
        rotationXDeg = degrees;
        invalidate();
    }

    public float getFlapRotationX() {
        return rotationXDeg;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // At exactly zero the matrix work is skipped and the image draws untransformed.
        if (rotationXDeg == 0f) {
            super.onDraw(canvas);
            return;
        }
        canvas.save();
        // The Camera is reused for every frame, so save and restore stop one frame's rotateX from
        // adding onto the last.
        camera.save();
        camera.rotateX(-rotationXDeg);
        camera.getMatrix(matrix);
        camera.restore();
        // Rotate around the top edge (y=0), center X
        float cx = getWidth() / 2.0f;
        // The two translations move the pivot to (cx, 0): for a 200 px wide view, the flap turns
        // on the line through x = 100 at the top edge.
        matrix.preTranslate(-cx, -0f);
        matrix.postTranslate(cx, 0f);
        canvas.concat(matrix);
        super.onDraw(canvas);
        canvas.restore();
    }
}
