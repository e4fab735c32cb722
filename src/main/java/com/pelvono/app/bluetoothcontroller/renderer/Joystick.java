/*
 * Draws a stick bitmap on a layout in response to touch events and turns each touch into pixel
 * offsets, a direction and a position value. A caller feeds every MotionEvent to either
 * drawDriveStick (vertical axis, measured from the layout's vertical centre) or drawSteerStick
 * (horizontal axis). Both update the shared positionX/positionY, distanceFromCentre and touchState
 * that the getters read, so the getters reflect the last event handled. The inner DrawCanvas view
 * holds the scaled bitmap and its drawing point, and draw() puts it back on the layout so it
 * repaints. ACTION_UP removes it and clears touchState, after which the getters report 0 or
 * neutral values.
 */
package com.pelvono.app.bluetoothcontroller.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelvono.app.R;

public class Joystick {

    public static final String TAG = "Joystick";

    //Stick Position identifiers
    public static final int STICK_NONE = 0;

    public static final int STICK_UP = 1;

    public static final int STICK_UP_RIGHT = 2;

    public static final int STICK_RIGHT = 3;

    public static final int STICK_DOWN_RIGHT = 4;

    public static final int STICK_DOWN = 5;

    public static final int STICK_DOWN_LEFT = 6;

    public static final int STICK_LEFT = 7;

    public static final int STICK_UP_LEFT = 8;
    //Stick variables
    private static final int NEUTRAL_STICK_POSITION_VALUE = 512;
    /**
     * getStickPosition reports one of these bounds: 1024 for up or right, 0 for down or left, and
     * 512 inside the dead zone or when released.
     */
    private static final int MAX_STICK_POSITION_VALUE = 1024;
    private static final int MIN_STICK_POSITION_VALUE = 0;
    /**
     * These sizes are in dp and are multiplied by screen density in the constructor. The edge
     * offset is the margin a touch must keep from the layout's edges, and the neutral offset is
     * the dead-zone radius around the centre.
     */
    private static final int BASE_EDGE_OFFSET = 24;
    private static final int BASE_NEUTRAL_OFFSET = 8;
    private static final int TABLET_BASE_EDGE_OFFSET = 32;
    private static final int TABLET_BASE_NEUTRAL_OFFSET = 12;
    private static final int STICK_BASE_SIZE = 48;
    private static final int STICK_TABLET_BASE_SIZE = 56;
    private static final int MAX_STICK_POSITION_OFFSET = 512;
    private ViewGroup mLayout;
    private ViewGroup.LayoutParams params;
    private DrawCanvas drawCanvas;
    private Paint paint;
    private Bitmap stick;
    private int stickWidth;
    private int stickHeight;
    private int positionX = 0;
    private int positionY = 0;
    private int neutralOffset = 0;
    private int distanceFromCentre = 0;
    private int edgeOffset = 0;
    private int xCoordinate = 0;
    private int yCoordinate = 0;
    /**
     * True only between an accepted ACTION_DOWN and the next ACTION_UP. While it is false, MOVE
     * events are ignored and the getters return 0 or neutral values.
     */
    private boolean touchState = false;

    /**
     * Picks tablet or phone sizes from the isTablet boolean resource; for example, a phone at
     * density 2.0 gets a 96x96 px stick, a 16 px dead zone and a 48 px edge margin. The layout's
     * LayoutParams are cached here, and the centre is later computed from params.width/height, so
     * these need to hold pixel sizes rather than MATCH_PARENT or WRAP_CONTENT.
     */
    public Joystick(Context context, ViewGroup layout, int stickResId) {
        this.stick = BitmapFactory.decodeResource(context.getResources(), stickResId);
        final float densityMultiplier = context.getResources().getDisplayMetrics().density;
        if (context.getResources().getBoolean(R.bool.isTablet)) {
            this.stickWidth = (int) (Joystick.STICK_TABLET_BASE_SIZE * densityMultiplier);
            this.stickHeight = this.stickWidth;
            this.neutralOffset = (int) (Joystick.TABLET_BASE_NEUTRAL_OFFSET * densityMultiplier);
            this.edgeOffset = (int) (Joystick.TABLET_BASE_EDGE_OFFSET * densityMultiplier);
        } else {
            this.stickWidth = (int) (Joystick.STICK_BASE_SIZE * densityMultiplier);
            this.stickHeight = this.stickWidth;
            this.neutralOffset = (int) (Joystick.BASE_NEUTRAL_OFFSET * densityMultiplier);
            this.edgeOffset = (int) (Joystick.BASE_EDGE_OFFSET * densityMultiplier);

        }
        this.stick = Bitmap.createScaledBitmap(this.stick, this.stickWidth, this.stickHeight, true);
        this.paint = new Paint();
        // DrawCanvas draws with this same Paint, so setStickAlpha changes how the stick looks on
        // the next draw.
        this.drawCanvas = new DrawCanvas(context, this.stick, this.paint);
        this.mLayout = layout;
        this.params = this.mLayout.getLayoutParams();

    }

    /**
     * Vertical-only stick: positionY is the touch offset from the layout's vertical centre
     * (negative above it), and positionX is forced to 0. Example: with height 400 and edgeOffset
     * 48, a touch at y 100 gives positionY -100, and 100 <= 152, so the stick is drawn and
     * yCoordinate becomes -100. A touch at y 10 gives a distance of 190 and is ignored.
     */
    public void drawDriveStick(MotionEvent event) {
        this.positionY = (int) (event.getY() - this.params.height / 2);
        this.positionX = 0;
        this.distanceFromCentre = Math.abs(this.positionY);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.distanceFromCentre <= this.params.height / 2 - this.edgeOffset) {
                this.drawCanvas.setDriveStickPosition(event.getY());
                this.setYCoordinate(this.positionY);
                this.draw();
                this.touchState = true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && this.touchState) {
            // A MOVE outside the band keeps the last drawn position and coordinate. positionY and
            // distanceFromCentre are still updated above, though, so getStickDirection follows the
            // finger.
            if (this.distanceFromCentre <= this.params.height / 2 - this.edgeOffset) {
                this.drawCanvas.setDriveStickPosition(event.getY());
                this.setYCoordinate(this.positionY);
                this.draw();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Removing the view hides the stick, and clearing touchState makes the getters fall
            // back to 0 and neutral values.
            this.mLayout.removeView(this.drawCanvas);
            this.touchState = false;
        }

    }

    /**
     * Horizontal mirror of drawDriveStick: positionX is the touch offset from the horizontal
     * centre (negative to the left), and positionY is forced to 0.
     */
    public void drawSteerStick(MotionEvent event) {
        this.positionX = (int) (event.getX() - this.params.width / 2);
        this.positionY = 0;
        this.distanceFromCentre = Math.abs(this.positionX);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.distanceFromCentre <= this.params.width / 2 - this.edgeOffset) {
                this.drawCanvas.setSteerStickPosition(event.getX());
                this.setXCoordinate(this.positionX);
                this.draw();
                this.touchState = true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && this.touchState) {
            if (this.distanceFromCentre <= this.params.width / 2 - this.edgeOffset) {
                this.drawCanvas.setSteerStickPosition(event.getX());
                this.setXCoordinate(this.positionX);
                this.draw();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            this.mLayout.removeView(this.drawCanvas);
            this.touchState = false;
        }

    }

    public void setXCoordinate(int x) {
        this.xCoordinate = x;
    }

    public void setYCoordinate(int y) {
        this.yCoordinate = y;
    }

    /**
     * Returns the last accepted pixel offset only while touched, otherwise 0, so a released stick
     * reads as centred.
     */
    public int getXCoordinate() {
        if (this.touchState) {
            return this.xCoordinate;
        } else {
            return 0;
        }

    }

    public int getYCoordinate() {
        if (this.touchState) {
            return this.yCoordinate;
        } else {
            return 0;
        }
    }

    /**
     * Either draw method sets one of positionX/positionY to 0, so only the four axis directions
     * can be returned here, never the diagonal constants. Inside the dead zone, or when not
     * touched, the result is STICK_NONE.
     */
    public int getStickDirection() {
        if ((this.distanceFromCentre > this.neutralOffset) && this.touchState) {
            if (this.positionY < 0) {
                return Joystick.STICK_UP;
            } else if (this.positionY > 0) {
                return Joystick.STICK_DOWN;
            } else if (this.positionX < 0) {
                return Joystick.STICK_LEFT;
            } else if (this.positionX > 0) {
                return Joystick.STICK_RIGHT;
            }
        } else if ((this.distanceFromCentre <= this.neutralOffset) && this.touchState) {
            return Joystick.STICK_NONE;
        }
        return Joystick.STICK_NONE;
    }

    /**
     * Past the dead zone, up or right maps to 1024 and down or left maps to 0; otherwise the
     * result is 512. Example: a drive stick with positionY -30 and neutralOffset 16 returns 1024.
     */
    public int getStickPosition() {
        if ((this.distanceFromCentre > this.neutralOffset) && this.touchState) {
            if (this.positionY < 0 || this.positionX > 0) {
                return Joystick.MAX_STICK_POSITION_VALUE;
            } else if (this.positionY > 0 || this.positionX < 0) {
                return Joystick.MIN_STICK_POSITION_VALUE;
            }
            return Joystick.NEUTRAL_STICK_POSITION_VALUE;
        } else if ((this.distanceFromCentre <= this.neutralOffset) && this.touchState) {
            return Joystick.MAX_STICK_POSITION_OFFSET;
        }
        return Joystick.MAX_STICK_POSITION_OFFSET;

    }

    /**
     * Sets alpha (0 to 255) on the shared Paint, which takes effect the next time onDraw runs.
     */
    public void setStickAlpha(int val) {
        this.paint.setAlpha(val);
    }

    public void setLayoutAlpha(int val) {
        // Changes the alpha of the layout's background drawable, so the layout must have a
        // background set.
        this.mLayout.getBackground().setAlpha(val);
    }

    // This is a pure canvas class, for drawing and updating the stick whenever needed
    private class DrawCanvas extends View {
        Bitmap stick = null;
        Paint paint = null;
        /**
         * Top-left corner, in layout pixels, where the bitmap is drawn. The two setters choose it
         * so that the bitmap is centred on the touch point.
         */
        float positionX = 0;
        float positionY = 0;

        private DrawCanvas(Context context, Bitmap stick, Paint paint) {
            super(context);
            this.stick = stick;
            this.paint = paint;

        }

        @Override
        public void onDraw(Canvas canvas) {
            canvas.drawBitmap(this.stick, this.positionX, this.positionY, this.paint);
        }

        /**
         * Keeps the stick horizontally centred in the layout and centres it vertically on y. For
         * example, width 200, a 96 px stick and y 100 give a top-left corner of (52, 52).
         */
        private void setDriveStickPosition(float y) {
            this.positionX = Joystick.this.params.width / 2 - this.stick.getWidth() / 2;
            this.positionY = y - this.stick.getHeight() / 2;
        }

        /**
         * Horizontal counterpart: the stick is centred vertically in the layout and centred on x
         * horizontally.
         */
        private void setSteerStickPosition(float x) {
            this.positionX = x - this.stick.getWidth() / 2;
            this.positionY = Joystick.this.params.height / 2 - this.stick.getHeight() / 2;
        }
    }

    /**
     * Removing the canvas first keeps addView from failing on a view that already has a parent,
     * and re-adding it redraws the stick at its new position. Any exception from the removal is
     * only logged, so the add still runs.
     */
    private void draw() {
        try {
            this.mLayout.removeView(this.drawCanvas);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        this.mLayout.addView(this.drawCanvas);
    }
}
