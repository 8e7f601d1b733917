/*
 * Renders the inflated drawer pane into a bitmap and reads single pixels to check that the scrim
 * colour covers only the insets given to fitSystemWindows, and nothing at all when no insets are
 * set.
 */
package com.SoldeDex.andapps17;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsFrameLayoutTest {

    private static final int SCRIM = 0xFF303F9F;

    private Bitmap render(ScrimInsetsFrameLayout pane) {
        // Exact 100 by 200 specs fix the pane's size, since inflating with no parent gives it no
        // layout params to size itself by.
        pane.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pane.layout(0, 0, 100, 200);
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        pane.draw(new Canvas(bitmap));
        return bitmap;
    }

    private ScrimInsetsFrameLayout inflate() {
        Context context = RuntimeEnvironment.getApplication();
        return (ScrimInsetsFrameLayout) LayoutInflater.from(context).inflate(R.layout.drawer_pane, null);
    }

    @Test
    public void drawsScrimOverInsetsOnly() {
        ScrimInsetsFrameLayout pane = inflate();
        // A top inset of 24 and a bottom inset of 10 put scrim in rows 0-23 and 190-199, so row 30
        // sits just below the top band and row 100 lies in the middle.
        pane.fitSystemWindows(new Rect(0, 24, 0, 10));
        Bitmap bitmap = render(pane);
        assertEquals(SCRIM, bitmap.getPixel(50, 5));
        assertEquals(SCRIM, bitmap.getPixel(50, 195));
        assertEquals(0xFFFFFFFF, bitmap.getPixel(50, 100));
        assertEquals(0xFFFFFFFF, bitmap.getPixel(50, 30));
    }

    @Test
    public void drawsNoScrimWithoutInsets() {
        Bitmap bitmap = render(inflate());
        assertEquals(0xFFFFFFFF, bitmap.getPixel(50, 5));
        assertEquals(0xFFFFFFFF, bitmap.getPixel(50, 195));
    }
}
