package com.brivevio.tvlink.maps;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for managing map interaction(more specifically the panning, scrolling, and tapping) for the map fragment.
 */
public class MapPanController {

    //horizontal scroll offset
    private float offsetX = 0;
    //vertical scroll offset
    private float offsetY = 0;
    //record of last motion time on the positive x axis
    private long lastPositiveXTime = 0;
    //record of last motion time on the negative x axis
    private long lastNegativeXTime = 0;
    //record of last motion time on the positive y axis
    private long lastPositiveYTime = 0;
    //record of last motion time on the negative y axis
    private long lastNegativeYTime = 0;
    //positive x axis current velocity
    private float positiveXVelocity = 0;
    //negative x axis current velocity
    private float negativeXVelocity = 0;
    //positive y axis current velocity
    private float positiveYVelocity = 0;
    //negative y axis current velocity
    private float negativeYVelocity = 0;
    //scroll scale factor, used to adjust how much scroll is applied to ensure the camera
    //feels like it is properly panning
    private float scrollScale = -1.4f;
    //multiplier applied to the decayed velocity.  Deceleration is used to simulate
    //drag on the map when panning
    private float decayFactor = 0.5f;

    //listener reference
    private MapPanListener panListener;
    //helper class which detects different types of motion such as scrolling, flinging, etc along
    //with single and double taps.  Used to scroll around the map.
    private final GestureDetector gestureDetector;
    //lock used during scrolling actions by the GestureDetector, used to keep the ui in sync
    private final Object scrollLock = new Object();
    //position notification frame previous record time, used to decimate the position callbacks to
    //no more than once every 100ms
    private long lastNotifyMillis = 0;

    //constructor, sets up our gesture detector
    public MapPanController(Context context) {

        //set up the gesture detector callbacks
        GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(final MotionEvent event) {
                //left empty
                return false;
            }

            @Override
            public boolean onFling(final MotionEvent event1, final MotionEvent event2,
                                   final float velocityX, final float velocityY) {

                //any fling event triggers a pan notification
                notifyPan(Math.floor(velocityX / 100.0f), Math.floor(velocityY / 100.0f));
                return false;
            }

            @Override
            public void onLongPress(final MotionEvent event) {
                //left empty
            }

            @Override
            public boolean onScroll(final MotionEvent event1, final MotionEvent event2,
                                    final float distanceX, float distanceY) {

                //apply updated offsets
                applyOffset(scrollScale * distanceX, scrollScale * distanceY);

                //help out with syncing scroll motions
                synchronized(scrollLock) {
                    scrollLock.notify();
                }
                return true;
            }

            @Override
            public void onShowPress(final MotionEvent event) {
                //left empty
            }

            @Override
            public boolean onSingleTapUp(final MotionEvent event) {
                //notify of the tap
                notifyTap();
                return true;
            }

            @Override
            public boolean onDoubleTap(final MotionEvent event) {
                //we just act like a single tap
                return onSingleTapUp(event);
            }
        };
        gestureDetector = new GestureDetector(context, listener);
        gestureDetector.setIsLongpressEnabled(true);

        //scale the scroll and decay factors
        scrollScale = ((50 / 50.0f) * scrollScale);
        decayFactor = ((50 / 50.0f) * decayFactor);
    }

    //parse out address information
    public AddressResult[] parseAddresses(final String rawJson) {

        AddressResult[] addresses = null;

        try {

            JSONArray locationArray = new JSONArray(rawJson);
            int locationLength = locationArray.length();
            addresses = new AddressResult[locationLength];
            String formattedAddress;
            String[] addressParts;
            JSONObject location;
            String target;
            String locality;

            for (int i = 0; i < locationLength; i++) {

                // Entries are created in order, so every slot before a failing element is already
                // filled when null is returned.
                addresses[i] = new AddressResult();

                //grab address
                location = locationArray.getJSONObject(i);
                formattedAddress = location.getString("formatted_address");
                locality = "";

                //attempt to format the address
                try {

                    if (formattedAddress.indexOf(',') > -1) {

                        addressParts = formattedAddress.split(",");
                        target = addressParts[0];
                        final int addressPartLen = addressParts.length;

                        // Parts after the first are joined again with the commas that split
                        // removed; split has already dropped trailing empty parts.
                        for (int j = 1; j < addressPartLen; j++) {

                            //loop through the parts of the address to build the string
                            locality += addressParts[j];

                            if (j < (addressPartLen - 1)) {
                                //add a , delimiter as long as we haven't reached the end
                                locality += ",";
                            }
                        }

                    }
                    else {

                        //fallback case
                        target = formattedAddress;
                    }
                }
                catch(Exception e) {

                    //fallback case
                    target = formattedAddress;
                }

                addresses[i].street = target;
                addresses[i].locality = locality;
            }
        }
        catch(JSONException e) {

            addresses = null;
        }

        return addresses;
    }

    //record of a possible address
    public static final class AddressResult {

        //formatted street information
        public String street;
        //locality(city, state, zip) information
        public String locality;
    }

    //passthru to the gesture detection helper
    public void onTouchEvent(final MotionEvent event) {
        gestureDetector.onTouchEvent(event);
    }

    //apply our current transform based on the current pan/scroll offsets
    private synchronized void applyOffset(float offsetX, float offsetY) {

        long cTime = System.currentTimeMillis();

        //apply to our master offset
        if (offsetX > 0) {

            //moving right
            positiveXVelocity = decayVelocity(lastPositiveXTime, cTime, positiveXVelocity, offsetX);
            lastPositiveXTime = cTime;
            // The offset moves by the carried velocity plus the raw delta, so quick repeated
            // scrolls in one direction build up and travel further than their deltas.
            this.offsetX += positiveXVelocity + offsetX;
        }
        else {

            //moving left
            negativeXVelocity = decayVelocity(lastNegativeXTime, cTime, negativeXVelocity, Math.abs(offsetX));
            lastNegativeXTime = cTime;
            this.offsetX += (-1.0f * negativeXVelocity) + offsetX;
        }

        if (offsetY > 0) {

            //positive y motion
            positiveYVelocity = decayVelocity(lastPositiveYTime, cTime, positiveYVelocity, offsetY);
            lastPositiveYTime = cTime;
            this.offsetY += positiveYVelocity + offsetY;
        }
        else {

            //negative y motion
            negativeYVelocity = decayVelocity(lastNegativeYTime, cTime, negativeYVelocity, Math.abs(offsetY));
            lastNegativeYTime = cTime;
            this.offsetY += (-1.0f * negativeYVelocity) + offsetY;
        }

        //clamp results down to max/min detent
        if (this.offsetX < 0) {
            this.offsetX = 0;
        }
        if (this.offsetY < 0) {
            this.offsetY = 0;
        }
        if (this.offsetX > 1280) {
            this.offsetX = 1280;
        }
        if (this.offsetY > 720) {
            this.offsetY = 720;
        }

        //notify of the updated position
        notifyPosition();
    }

    //set the listener reference
    public void setPanListener(final MapPanListener panListener) {
        this.panListener = panListener;
    }

    //notify of an active pan event
    private void notifyPan(double velocityX, double velocityY) {

        if (panListener != null) {

            panListener.onPan(velocityX, velocityY);
        }
    }

    //notify of an active tap event
    private void notifyTap() {

        if (panListener != null) {

            panListener.onTap();
        }
    }

    //map current position
    private void notifyPosition() {

        //reset position record time if needed
        if (lastNotifyMillis == 0) {

            //reset record point
            lastNotifyMillis = System.currentTimeMillis();
        }

        //decimate our callbacks
        if ((System.currentTimeMillis() - lastNotifyMillis) > 100) {

            lastNotifyMillis = System.currentTimeMillis();
            if (panListener != null) {

                panListener.onPosition(offsetX, offsetY);
            }
        }
    }

    //helper method used to model drag(or deceleration) to the current pan velocity
    private float decayVelocity(final long lastTime, final long currentTime,
                                final float currentVelocity, final float targetVelocityChange) {

        float newVelocity;

        //compute how much velocity we are "losing" using a decay/drag component
        newVelocity = currentVelocity - (0.1f * (currentTime - lastTime)) + targetVelocityChange;
        if (newVelocity < 0) {

            //sanity check
            newVelocity = 0;
        }

        //apply decay factor
        newVelocity = decayFactor * newVelocity;

        return newVelocity;
    }

    //interface implemented by whoever wants to be notified of map motion events
    public interface MapPanListener {

        void onPan(double offsetX, double offsetY);
        void onTap();
        void onPosition(double x, double y);
    }
}
