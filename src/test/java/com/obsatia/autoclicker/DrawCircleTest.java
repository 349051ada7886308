/*
 * Checks that DrawCircle's drawing view counts each touch and draws its mark where the touch
 * landed. The view is taken from the activity's content, and its surfaceHolder field is replaced
 * by reflection with a fake holder. That holder reports a valid surface and hands out canvases
 * that draw into a bitmap. Two touches are then dispatched, and the final bitmap and the view's
 * intClick counter are read back.
 */
package com.obsatia.autoclicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawCircleTest {

    /**
     * Scans the half-open box [left, right) × [top, bottom) and returns at the first match; an
     * empty box gives false.
     */
    private static boolean anyPixel(Bitmap bitmap, int left, int top, int right, int bottom, int color) {
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void eachTouchIsCountedAndItsNumberDrawnWhereItLanded() {
        DrawCircle activity = Robolectric.buildActivity(DrawCircle.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        DrawCircle.DrawingView view = (DrawCircle.DrawingView) content.getChildAt(0);
        // The bitmap has the view's laid-out size, so any touch inside the view draws inside the
        // bitmap.
        final Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Robolectric's SurfaceView has no valid surface: give it one that draws into a bitmap.
        ReflectionHelpers.setField(view, "surfaceHolder", new ShadowSurfaceView.FakeSurfaceHolder() {
            private final Surface surface = new Surface() {
                @Override
                public boolean isValid() {
                    return true;
                }
            };

            @Override
            public Surface getSurface() {
                return surface;
            }

            @Override
            public Canvas lockCanvas() {
                // Every frame gets a new Canvas on the same bitmap, so later frames draw over what
                // earlier ones left.
                return new Canvas(screen);
            }
        });

        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 300, 0));
        // Two downs give a count of 2; intClick is private, so it is read by reflection.
        assertEquals(2, (int) ReflectionHelpers.getField(view, "intClick"));
        // The checks read the bitmap after both frames: black at the first point, red 40 px below
        // the second, and some white in the 20 × 30 box just above the second point.
        assertEquals(Color.BLACK, screen.getPixel(100, 100));
        assertEquals(Color.RED, screen.getPixel(200, 340));
        assertTrue(anyPixel(screen, 190, 270, 210, 300, Color.WHITE));
    }
}
