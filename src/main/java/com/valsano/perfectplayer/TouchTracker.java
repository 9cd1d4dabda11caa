/*
 * Keeps one global, static record of the latest touch: where and when it went down, the latest
 * point and time, up to two pointer positions, and size, angle, distance, pressure and height
 * readings, plus lock, active and mode flags. Writers call the setters as events arrive, and
 * readers poll the getters. A global enabled switch and an optional excluded rectangle gate both
 * sides. While disabled, the touch fields stay unchanged. While the relevant point lies inside the
 * area, getters report -1 (or 0) instead of the stored value. All fields are plain statics with no
 * locking.
 */
package com.valsano.perfectplayer;

import android.graphics.RectF;

public class TouchTracker
{
    /**
     * In a coordinate field, -1 means no point. setDownPoint and setLastPoint stamp the time only
     * when both coordinates are non-negative.
     */
    private static float downX = -1;
    private static float downY = -1;
    private static long downTime = 0;

    private static float lastX = -1;
    private static float lastY = -1;
    private static long lastTime = 0;

    private static float pointerX = -1;
    private static float pointerY = -1;
    private static float pointer2X = -1;
    private static float touchSize = -1;
    private static float touchAngle = 0;
    private static float pointer2Y = -1;
    private static float touchDistance = -1;
    private static float touchPressure = 0;
    private static float touchHeight = 0;

    private static boolean locked = false;
    private static boolean active = false;
    private static int mode = 0;

    /**
     * While hasArea is true, points inside area do not count. clearArea only drops the flag and
     * leaves the rectangle values in place.
     */
    private static boolean hasArea = false;
    private static RectF area = new RectF();

    private static boolean enabled = true;

    public static void clearArea()
    {
        hasArea = false;
    }

    /**
     * Decides whether the down point (last false) or the latest point (last true) may be reported
     * or updated. When disabled it returns false. With no area anything passes, even -1
     * coordinates. With an area, the point must be set and lie outside it: for area 0,0,100,50 and
     * a latest point of (30,20) it returns false, so getLastX returns -1.
     */
    private static boolean isValidPoint(boolean last)
    {
        boolean valid = true;

        if(!enabled)
            valid = false;
        else if(hasArea)
            if(last)
                valid = lastX >= 0 && lastY >= 0 && !area.contains(lastX, lastY);
            else
                valid = downX >= 0 && downY >= 0 && !area.contains(downX, downY);

        return valid;
    }

    public static void setEnabled(boolean enabled)
    {
        TouchTracker.enabled = enabled;
    }

    /**
     * Clears the latest point and the per-touch readings through their setters, so each clear is
     * subject to the same enabled and area gates as a normal update.
     */
    public static void reset()
    {
        setLastPoint(-1,-1);
        setPointer(-1,-1);
        setPointer2(-1,-1);
        setTouchSize(-1);
        setTouchAngle(0);
        setTouchDistance(-1);
        setTouchPressure(0);
    }

    public static float getDownX()
    {
        return isValidPoint(false) ? downX : -1;
    }

    public static float getDownY()
    {
        return isValidPoint(false) ? downY : -1;
    }

    public static long getDownTime()
    {
        return downTime;
    }

    public static float getLastX()
    {
        return isValidPoint(true) ? lastX : -1;
    }

    public static float getLastY()
    {
        return isValidPoint(true) ? lastY : -1;
    }

    public static long getLastTime()
    {
        return lastTime;
    }

    /**
     * Pointer and touch readings are gated on the latest point, not the down point, so they read
     * as -1 or 0 once the latest point moves into the area.
     */
    public static float getPointerX()
    {
        return isValidPoint(true) ? pointerX : -1;
    }

    public static float getPointerY()
    {
        return isValidPoint(true) ? pointerY : -1;
    }

    public static float getPointer2X()
    {
        return isValidPoint(true) ? pointer2X : -1;
    }

    public static float getTouchSize()
    {
        return isValidPoint(true) ? touchSize : -1;
    }

    public static float getTouchAngle()
    {
        return isValidPoint(true) ? touchAngle : 0;
    }

    public static float getPointer2Y()
    {
        return isValidPoint(true) ? pointer2Y : -1;
    }

    public static float getTouchDistance()
    {
        return isValidPoint(true) ? touchDistance : -1;
    }

    public static float getTouchPressure()
    {
        return isValidPoint(true) ? touchPressure : 0;
    }

    /**
     * Height is gated only on enabled, not on the area, so it stays readable inside the excluded
     * rectangle.
     */
    public static float getTouchHeight()
    {
        return enabled ? touchHeight : 0;
    }

    /**
     * The coordinates are stored even when negative, so passing -1 clears the down point. Only the
     * timestamp requires both coordinates to be non-negative, so it keeps the time of the last
     * real press.
     */
    public static void setDownPoint(float x, float y)
    {
        if(enabled)
        {
            downX = x;
            downY = y;

            if (downX >= 0 && downY >= 0)
                downTime = System.currentTimeMillis();
        }
    }

    /**
     * Sets the rectangle excluded from tracking; this works even while tracking is disabled.
     */
    public static void setArea(float left, float top, float right, float bottom)
    {
        area.set(left, top, right, bottom);
        hasArea = true;
    }

    public static void setMode(int mode)
    {
        TouchTracker.mode = mode;
    }

    public static void setLastPoint(float x, float y)
    {
        if(enabled)
        {
            lastX = x;
            lastY = y;

            if (lastX >= 0 && lastY >= 0)
                lastTime = System.currentTimeMillis();
        }
    }

    public static void setLocked(boolean locked)
    {
        TouchTracker.locked = locked;
    }

    public static boolean isLocked()
    {
        return locked;
    }

    public static void setActive(boolean active)
    {
        TouchTracker.active = active;
    }

    /**
     * This and the other per-touch setters check the current latest point, so call setLastPoint
     * first when a new event arrives. A value for a point inside the area is dropped and the
     * previous one is kept.
     */
    public static void setTouchDistance(float touchDistance)
    {
        if(isValidPoint(true))
            TouchTracker.touchDistance = touchDistance;
    }

    public static void setPointer(float x, float y)
    {
        if(isValidPoint(true))
        {
            pointerX = x;
            pointerY = y;
        }
    }

    public static int getMode()
    {
        return mode;
    }

    public static void setTouchPressure(float touchPressure)
    {
        if(isValidPoint(true))
            TouchTracker.touchPressure = touchPressure;
    }

    public static void setPointer2(float x2, float y2)
    {
        if(isValidPoint(true))
        {
            pointer2X = x2;
            pointer2Y = y2;
        }
    }

    public static boolean isActive()
    {
        return active;
    }

    public static void setTouchHeight(float height)
    {
        if(enabled)
            touchHeight = height;
    }

    public static void setTouchSize(float touchSize)
    {
        if(isValidPoint(true))
            TouchTracker.touchSize = touchSize;
    }

    public static void setTouchAngle(float touchAngle)
    {
        if(isValidPoint(true))
            TouchTracker.touchAngle = touchAngle;
    }
}
