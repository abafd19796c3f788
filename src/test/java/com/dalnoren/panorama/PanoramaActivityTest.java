/*
 * Tests PanoramaActivity under Robolectric by playing the device's part: it dispatches built touch
 * events to the view, feeds rotation-vector sensor events, draws frames by hand and advances the
 * main looper. The view's and renderer's private fields are read by reflection to check the pitch,
 * yaw, field of view, matrices and menu state. The first five frames after a head-tracker start
 * calibrate the heading, so tests draw those before turning. Gaze selection needs the gaze held
 * for over 3 s, which Host.gaze supplies.
 */
package com.dalnoren.panorama;

import android.hardware.Sensor;
import android.opengl.Matrix;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dalnoren.example.Example;
import com.dalnoren.panorama.menu.MenuRenderer;
import com.dalnoren.panorama.model.MenuItem;
import com.dalnoren.panorama.model.MenuItem$$Parcelable;
import com.dalnoren.panorama.view.PanoramaRenderer;
import com.dalnoren.panorama.view.PanoramaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PanoramaActivityTest {

    /**
     * Each x, y pair makes one finger pointer, with ids 0, 1 and so on in argument order.
     */
    static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            // Pressure and size of 1 give each pointer a nonzero contact.
            coords[i].pressure = coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // The trailing arguments are metaState, buttonState, x and y precision of 1, deviceId,
        // edgeFlags, source and flags, all 0 except the precisions.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Drags one finger from (x0, y0) to (x1, y1). */
    static void drag(PanoramaView view, float x0, float y0, float x1, float y1) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x0, y0));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x1, y1));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x1, y1));
    }

    /** Two fingers on a horizontal line, their span going from start over begin to end. */
    static void pinch(PanoramaView view, float start, float begin, float end) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 200));
        // Puts pointer index 1 into the action's index bits, so the event marks the second finger
        // going down.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.dispatchTouchEvent(touch(pointerDown, 0, 200, start, 200));
        // Two moves: the span goes first to begin, then to end.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 200, begin, 200));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 200, end, 200));
        int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.dispatchTouchEvent(touch(pointerUp, 0, 200, end, 200));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 200));
    }

    /** Draws frames; the first five also calibrate the heading. */
    static float fieldOfViewAfterFrames(PanoramaView view, int frames) {
        // With zero frames nothing is drawn and the current field is read as is.
        for (int i = 0; i < frames; i++) view.onDrawFrame(null);
        return Host.field(view, "fieldOfView");
    }

    @Test
    public void imageLoadsOnNextFrameAndTouchTurnsAndZooms() {
        PanoramaView view = Host.view(Host.flat(Host.intent(PanoramaActivity.class, "url", "file:///android_asset/panorama.jpg")).get());
        PanoramaRenderer renderer = Host.field(view, "player");
        int staticTexture = Host.field(renderer, "imageTexture");
        view.onDrawFrame(null);
        // A different texture id after one frame shows the image replaced the starting texture,
        // and loading is cleared.
        assertNotEquals(staticTexture, (int) Host.field(renderer, "imageTexture"));
        assertEquals(false, Host.field(renderer, "loading"));

        // A drag of -80 x and +160 y on the 800 px wide view gives yaw 9° and pitch -18°, both
        // 0.1125° per pixel, which is a 90° field of view divided by 800 px.
        drag(view, 400, 200, 320, 360);
        assertEquals(-18f, (float) Host.field(view, "pitch"), 1e-4f);
        assertEquals(9f, (float) Host.field(view, "yaw"), 1e-4f);

        // Right after this pinch the field of view reads 40°.
        pinch(view, 200, 300, 3000);
        assertEquals(40f, fieldOfViewAfterFrames(view, 0), 1e-4f);
        // The same -80 px drag now turns 4°, that is 40° / 800 px = 0.05° per pixel, so the turn
        // rate follows the field of view.
        drag(view, 400, 200, 320, 200);
        assertEquals(9f + 4f, (float) Host.field(view, "yaw"), 1e-4f);
        // Over ten frames the field of view eases from 40° to about 69.9°.
        assertEquals(69.9f, fieldOfViewAfterFrames(view, 10), 0.1f);

        // Two shrinking pinches push the field of view to 165°, and six frames ease it back to
        // about 160.1°.
        pinch(view, 2000, 1900, 190);
        pinch(view, 2000, 1900, 190);
        assertEquals(165f, fieldOfViewAfterFrames(view, 0), 1e-4f);
        assertEquals(160.1f, fieldOfViewAfterFrames(view, 6), 0.1f);
    }

    @Test
    public void headTrackerRunsWhileResumedAndTurnsTheView() {
        // The sensor is added before the activity is built, so a single listener registers on it.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        ShadowSensorManager shadow = Host.sensors();
        shadow.addSensor(rotation);
        ActivityController<PanoramaActivity> controller = Host.flat(Host.intent(PanoramaActivity.class, "url", "menu:"));
        PanoramaView view = Host.view(controller.get());
        assertEquals(1, shadow.getListeners().size());

        // Facing north and upright; the five frames that follow complete the heading calibration.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, Host.upright(0, 0)).build());
        fieldOfViewAfterFrames(view, 5);
        assertEquals(5, (int) Host.field(Host.field(view, "player"), "calibrationSamples"));
        float[] north = ((float[]) Host.field(view, "modelViewMatrix")).clone();
        // Turning the phone 30° left must turn the model-view matrix 30° left from the north one.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, Host.upright(30, 0)).build());
        view.onDrawFrame(null);
        Host.assertTurned(north, Host.field(view, "modelViewMatrix"), 30);
        // Looking down, a drag tips the view about the same axis whichever way the phone faces.
        drag(view, 400, 200, 400, 360);
        // The transpose of the head rotation is its inverse, so the product strips the head's turn
        // and leaves the same drag tip for headings 135° and 315°.
        float[] head = new float[16];
        float[][] tipped = new float[2][16];
        for (int i = 0; i < 2; i++) {
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, Host.upright(135 + 180 * i, 80)).build());
            view.onDrawFrame(null);
            Matrix.transposeM(head, 0, Host.field(view, "headView"), 0);
            Matrix.multiplyMM(tipped[i], 0, head, 0, Host.field(view, "modelViewMatrix"), 0);
        }
        assertArrayEquals(tipped[0], tipped[1], 1e-4f);

        // Pausing the activity unregisters the sensor listener.
        controller.pause();
        assertTrue(shadow.getListeners().isEmpty());
    }

    @Test
    public void pauseAndResumeContinuesTheVideo() {
        // A 10 s duration keeps the video from ending during the test.
        Host host = new Host(10000);
        ActivityController<PanoramaActivity> controller = host.playing("sample.mp4");
        Host.idle(1000);
        controller.pause();
        assertFalse(host.player().isPlaying());
        controller.resume();
        assertTrue(host.player().isPlaying());
        // After resuming, the position still reads the 1000 ms where it was paused.
        Host.idle(0);
        assertEquals(1000, host.player().getCurrentPosition());
    }

    /**
     * Builds a menu entry with only its index and URL set.
     */
    static MenuItem item(int index, String url) {
        MenuItem item = new MenuItem();
        item.index = index;
        item.url = url;
        return item;
    }

    @Test
    public void gazeSelectsItemsAndGoesBackToMenu() {
        Host host = new Host(1000);
        // Items go in the intent as parcelable wrappers, which Host.intent stores as a Parcelable
        // array.
        Parcelable[] items = {new MenuItem$$Parcelable(item(0, "sample.mp4")),
                new MenuItem$$Parcelable(item(1, "file:///android_asset/panorama.jpg"))};
        PanoramaActivity activity = Host.flat(Host.intent(PanoramaActivity.class, "url", "menu:", "menuItems", items,
                "isS3D", true, "isSideBySide", true)).get();
        PanoramaView view = Host.view(activity);
        Runnable frame = () -> view.onDrawFrame(null);
        MenuRenderer menu = Host.field(Host.field(view, "player"), "overlay");
        // One thumbnail entry per menu item.
        assertEquals(2, ((int[][]) Host.field(menu, "thumbTextures")).length);

        // Five frames finish calibration; the gaze then rests on item 0.
        fieldOfViewAfterFrames(view, 5);
        assertEquals(0, (int) Host.field(menu, "hoveredIndex"));
        // Dragging 1600 px left and holding the gaze picks item 1, and the activity's URL becomes
        // the image.
        drag(view, 1800, 200, 200, 200);
        Host.gaze(frame);
        assertEquals("file:///android_asset/panorama.jpg", Host.field(activity, "url"));
        assertEquals(true, Host.field(menu, "videoSelected"));

        // Dragging up 700 px and holding the gaze goes back to the menu URL.
        drag(view, 200, 750, 200, 50);
        Host.gaze(frame);
        assertEquals("menu:", Host.field(activity, "url"));
        assertEquals(false, Host.field(menu, "videoSelected"));
        // Drawing a frame back in the menu creates no new player.
        int players = host.players.size();
        frame.run();
        Host.idle(0);
        assertEquals(players, host.players.size());

        // Dragging 1600 px right and 700 px down and holding the gaze picks item 0, the video.
        drag(view, 200, 50, 1800, 750);
        Host.gaze(frame);
        assertEquals("sample.mp4", Host.field(activity, "url"));
        // Once the size is reported, the side-by-side video samples half the width, so u's scale
        // is 0.5.
        Example.Run.videoSize(host.player(), 64, 32);
        view.onDrawFrame(null);
        float[] texture = Host.field(Host.field(view, "player"), "adjustedTexMatrix");
        assertEquals(0.5f, texture[0], 1e-6f);
        // 1100 ms passes the 1000 ms duration, so the end of the video returns to the menu.
        Host.idle(1100);
        assertEquals("menu:", Host.field(activity, "url"));
        assertEquals(false, Host.field(menu, "videoSelected"));
        // texture is the array object read before the video ended, not a fresh field read; after
        // this frame it shows u at full scale 1 and offset 0.
        view.onDrawFrame(null);
        assertEquals(1f, texture[0], 1e-6f);
        assertEquals(0f, texture[12], 1e-6f);
        // Unlike the flat video, a video picked from the menu does not finish the activity when it
        // ends.
        assertFalse(activity.isFinishing());
    }
}
