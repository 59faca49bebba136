// Stand-in for the video maker's player SDK (not served by any registry): a play window. It draws no
// video: its view stays black and names the stream it plays. A stream asked for with a session token
// begins (onPlayBegan); one without is refused with result source 99. A recording of a device's SD
// card plays in real time from its offset, telling the time once a second (onPlayerTime), and ends
// (onPlayFinished). A snapshot writes a black JPEG frame; a recording writes an MP4 file that holds
// no track, only the length recorded. Taps, double taps, swipes and pinches on the view go to the
// listener once openTouchListener is called. Every report comes later, on the main thread.
package com.lechange.opensdk.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lechange.opensdk.listener.LCOpenSDK_EventListener;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class LCOpenSDK_PlayWindow {
    /** The source of the results the stand-in reports itself: the stream could not be asked for. */
    static final int SOURCE_REFUSED = 99;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LCOpenSDK_EventListener listener = new LCOpenSDK_EventListener();
    private TextView surface;
    private int index;
    private float scale = 1;
    private boolean streaming;
    // the recording played: its span, the position in it (ms) and the speed
    private LCOpenSDK_ParamDeviceRecord record;
    private long position;
    private int speed = 1;
    // the file being recorded, and when it began
    private String recordPath;
    private long recordStart;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            position += 1000;
            long now = record.beginTime + position;
            if (now >= record.endTime) {
                stopRtspPlayback(false);
                listener.onPlayFinished(index);
                return;
            }
            listener.onPlayerTime(index, now / 1000);
            handler.postDelayed(this, 1000 / speed);
        }
    };

    public void initPlayWindow(Context context, ViewGroup parent, int index, boolean isOpt) {
        this.index = index;
        surface = new TextView(context);
        surface.setBackgroundColor(Color.BLACK);
        surface.setTextColor(Color.WHITE);
        surface.setGravity(Gravity.CENTER);
        parent.addView(surface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void uninitPlayWindow() {
        stopRtspReal(true);
        if (surface.getParent() != null)
            ((ViewGroup) surface.getParent()).removeView(surface);
    }

    public void setWindowListener(LCOpenSDK_EventListener windowListener) {
        listener = windowListener;
    }

    /** Taps, double taps and swipes of one finger and pinches of two go to the listener. */
    public void openTouchListener() {
        final GestureDetector gestures = new GestureDetector(surface.getContext(), new GestureDetector.SimpleOnGestureListener() {
            private LCOpenSDK_EventListener.Direction slip;

            @Override
            public boolean onDown(MotionEvent e) {
                slip = null;
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                listener.onControlClick(index, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                listener.onWindowDBClick(index, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent start, MotionEvent e, float dx, float dy) {
                if (slip == null) {
                    float x = e.getX() - start.getX(), y = e.getY() - start.getY();
                    slip = Math.abs(x) > Math.abs(y) ? (x < 0 ? LCOpenSDK_EventListener.Direction.Left : LCOpenSDK_EventListener.Direction.Right)
                            : (y < 0 ? LCOpenSDK_EventListener.Direction.Up : LCOpenSDK_EventListener.Direction.Down);
                    listener.onSlipBegin(index, slip, start.getX(), start.getY());
                } else {
                    listener.onSlipping(index, slip, start.getX(), start.getY(), e.getX(), e.getY());
                }
                return true;
            }
        });
        final ScaleGestureDetector pinch = new ScaleGestureDetector(surface.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                listener.onZooming(index, detector.getScaleFactor());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                listener.onZoomEnd(index, scale > 1 ? LCOpenSDK_EventListener.ZoomType.ZoomIn : LCOpenSDK_EventListener.ZoomType.ZoomOut);
            }
        });
        surface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                pinch.onTouchEvent(event);
                if (!pinch.isInProgress())
                    gestures.onTouchEvent(event);
                return true;
            }
        });
    }

    public float getScale() {
        return scale;
    }

    public void doScale(float factor) {
        scale = Math.max(1, scale * factor);
    }

    /** There is no picture to move. */
    public void doTranslate(float x, float y) {
    }

    private boolean begin(String accessToken, String shown) {
        // Only a null or empty token is refused, and nothing is asked of a server, so any other
        // token, device or channel begins, where the SDK fails a stream it cannot reach.
        if (accessToken == null || accessToken.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPlayerResult(index, "-1", SOURCE_REFUSED);
                }
            });
            return false;
        }
        streaming = true;
        surface.setText(shown);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPlayBegan(index);
            }
        });
        return true;
    }

    private void end() {
        handler.removeCallbacksAndMessages(null);
        streaming = false;
        record = null;
        surface.setText("");
    }

    public void playRtspReal(LCOpenSDK_ParamReal param) {
        end();
        begin(param.accessToken, param.deviceId + "/" + param.channel + (param.bateMode == 0 ? " HD" : " SD"));
    }

    public int stopRtspReal(boolean release) {
        if (recordPath != null)
            stopRecord();
        end();
        return 0;
    }

    public void playRtspPlayback(LCOpenSDK_ParamDeviceRecord param) {
        end();
        if (begin(param.accessToken, param.deviceId + "/" + param.channel + " " + param.recordId)) {
            record = param;
            position = param.offsetTime * 1000L;
            handler.postDelayed(tick, 1000 / speed);
        }
    }

    public int stopRtspPlayback(boolean release) {
        end();
        return 0;
    }

    public void pause() {
        handler.removeCallbacks(tick);
    }

    public void resume() {
        if (record != null) {
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, 1000 / speed);
        }
    }

    /** Seconds into the recording played. */
    public void seek(int seconds) {
        position = seconds * 1000L;
    }

    public void setPlaySpeed(int playSpeed) {
        speed = playSpeed;
    }

    /** The stand-in hands on no stream data. */
    public void setStreamCallback(int enable) {
    }

    /** Sound needs a stream; there is none to hear. */
    public int playAudio() {
        return streaming ? 0 : -1;
    }

    public int stopAudio() {
        return streaming ? 0 : -1;
    }

    /** A black frame as a JPEG file. */
    public int snapShot(String path) {
        if (!streaming)
            return -1;
        // The frame is a fixed 320 by 240 black image, where the SDK's snapshot saves the picture
        // the window shows.
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(path)) {
            return frame.compress(Bitmap.CompressFormat.JPEG, 80, out) ? 0 : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Starts an MP4 file (its ftyp box); stopRecord adds the length recorded. */
    public int startRecord(String path, int type, long maxSize) {
        if (!streaming)
            return -1;
        // type and maxSize are ignored and no stream data is ever written, where the SDK records
        // the stream into the file.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
            out.writeInt(24);
            out.writeBytes("ftypisom");
            out.writeInt(0x200);
            out.writeBytes("isommp41");
        } catch (IOException e) {
            return -1;
        }
        recordPath = path;
        recordStart = SystemClock.uptimeMillis();
        return 0;
    }

    /** Ends the MP4 file with its movie header (moov/mvhd): time scale 1000, the length in ms. */
    public int stopRecord() {
        if (recordPath == null)
            return -1;
        long length = SystemClock.uptimeMillis() - recordStart;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(recordPath, true))) {
            out.writeInt(116);
            out.writeBytes("moov");
            out.writeInt(108);
            out.writeBytes("mvhd");
            out.writeInt(0);  // version, flags
            out.writeInt(0);  // created
            out.writeInt(0);  // modified
            out.writeInt(1000);
            out.writeInt((int) length);
            out.writeInt(0x10000);  // rate 1.0
            out.writeShort(0x100);  // volume 1.0
            out.write(new byte[10]);
            for (int m : new int[] {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000})
                out.writeInt(m);
            out.write(new byte[24]);
            out.writeInt(1);  // next track id
        } catch (IOException e) {
            return -1;
        } finally {
            recordPath = null;
        }
        return 0;
    }
}
