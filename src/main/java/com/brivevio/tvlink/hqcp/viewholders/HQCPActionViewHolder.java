package com.brivevio.tvlink.hqcp.viewholders;

import android.view.View;
import android.widget.RelativeLayout;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.ui.ActionButton;
import com.brivevio.tvlink.ui.Animations;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.viewholders.BaseViewHolder;

/**
 * Specifies the action buttons display,e.g., layout, click, state etc.,
 * and binds Views/data.
 * All subclasses should extend this class to gain access to shared action/overflow state.
 * (up to 3 action targets can be managed at a time).
 *
 */
public abstract class HQCPActionViewHolder extends BaseViewHolder {

    // this manages all animations
    private ExtendedApp.AnimationConfig ANIM;

    // used to listen for gui events
    private BaseViewHolderEventListener eventListener;

    // maximum amount of actions that can be targeted
    private final int actionCount;

    // state of overflow actions, true = expanded otherwise false
    private final boolean[] isOverflowing;

    // specifies if overflow buttons should show or not
    private boolean useOverflow = true;

    // tracks action icon states independently of the views
    private boolean isFavourite1 = false;
    /**
     * These flags decide whether each favourite button is assigned action 0 or 1. The button's
     * action only changes when actionClickAssignments runs.
     */
    private boolean isFavourite2 = false;
    private boolean isFavourite3 = false;

    // tracks whether the overflow icon is animating or not
    private boolean isRotating = false;

    // sub option buttons
    private final RelativeLayout subDetails1;
    private final ActionButton overflow1;
    private final ActionButton addToPlaylist1;
    private final ActionButton addToQueue1;
    private final ActionButton favourite1;

    // overflow container for sub options buttons
    private final RelativeLayout overflowContainer1;

    // additional views required to target up to 3 items
    private RelativeLayout subDetails2;
    private ActionButton overflow2;
    private ActionButton addToPlaylist2;
    private ActionButton addToQueue2;
    private ActionButton favourite2;
    private RelativeLayout overflowContainer2;

    private RelativeLayout subDetails3;
    private ActionButton overflow3;
    private ActionButton addToPlaylist3;
    private ActionButton addToQueue3;
    private ActionButton favourite3;
    private RelativeLayout overflowContainer3;

    @Override
    public void destroy() {
        // With ANIM null, overflow changes apply instantly. With the listener null, every click is
        // ignored.
        ANIM = null;
        eventListener = null;
    }

    /**
     *
     * @param view item view
     * @param actionsMax the number of action targets (1 to 3)
     * @param useOverflow false disables the overflow option buttons
     */
    HQCPActionViewHolder(View view, int actionsMax, final boolean useOverflow) {
        super(view);

        actionCount = actionsMax;
        this.useOverflow = useOverflow; // false, will not allow overflow sub options to display
        // One entry per slot. For example, actionsMax 2 gives entries for refs 0 and 1.
        isOverflowing = new boolean[actionsMax]; // init new boolean array of available overflow states

        overflow1 = (ActionButton) view.findViewById(R.id.hqcp_overflow_button_1);
        addToPlaylist1 = (ActionButton) view.findViewById(R.id.hqcp_add_to_playlist_1);
        addToQueue1 = (ActionButton) view.findViewById(R.id.hqcp_add_to_queue_1);
        favourite1 = (ActionButton) view.findViewById(R.id.hqcp_favourite_1);
        subDetails1 = (RelativeLayout) view.findViewById(R.id.hqcp_sub_details_container_1);
        overflowContainer1 = (RelativeLayout) view.findViewById(R.id.hqcp_overflow_container_1);

        // check if overflow is disabled
        if(this.useOverflow) {

            // global view listener to manage all click events
            final View.OnClickListener actionClick = new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // check if item is shown and the listener is set
                    if (currentState == 1 && eventListener != null && v != null && v instanceof ActionButton) {

                        // get view reference for click type and position assigned
                        ActionButton btn = (ActionButton) v;
                        byte action = btn.getAction();
                        int pos = btn.getIndex();
                        int ref = btn.getRef();

                        // Action codes come from actionClickAssignments: 5 toggles overflow, 4 is
                        // add to playlist, 2 is add to queue, 0 marks a favourite and 1 unmarks
                        // it.
                        if (action == 5) {

                            // overflow icon clicked
                            setOverflowState(ref, !isOverflowing[ref], true);

                            // notify listener
                            if(eventListener instanceof SingleViewHolderEventListener) {
                                ((SingleViewHolderEventListener) eventListener).onOverflowStateChange(isOverflowing[ref], pos);
                            } else {
                                ((MultiViewHolderEventListener)eventListener).onOverflowStateChange(isOverflowing[ref], pos, ref);
                            }
                        } else {

                            // check for favourite button state change
                            if (action == 0) {
                                // The flag below makes the next actionClickAssignments give this
                                // button action 1, so the next tap after a rebind unmarks.
                                setFavouriteDrawable(ref, R.drawable.favourite_marked_dark);

                                if(ref == 0) {
                                    setIsFavourite1();
                                } else if(ref == 1) {
                                    setIsFavourite2();
                                } else if(ref == 2) {
                                    setIsFavourite3();
                                }
                            } else if (action == 1) {
                                setFavouriteDrawable(ref, R.drawable.favourite_dark);

                                if(ref == 0) {
                                    isFavourite1 = false;
                                } else if(ref == 1) {
                                    isFavourite2 = false;
                                } else if(ref == 2) {
                                    isFavourite3 = false;
                                }
                            }

                            // notify listener
                            if(eventListener instanceof SingleViewHolderEventListener) {
                                ((SingleViewHolderEventListener) eventListener).onActionClick(action, pos);
                            } else {
                                ((MultiViewHolderEventListener)eventListener).onActionClick(action, pos, ref);
                            }

                            // remove overlay
                            setOverflowState(ref, false, true);
                        }

                    }
                }
            };

            // assign for all cases (atleast 1, at times 2 and maybe 3)
            overflow1.setOnClickListener(actionClick);
            addToPlaylist1.setOnClickListener(actionClick);
            addToQueue1.setOnClickListener(actionClick);
            favourite1.setOnClickListener(actionClick);

            // optionally assign
            if (actionCount > 1) {
                overflow2 = (ActionButton) view.findViewById(R.id.hqcp_overflow_button_2);
                addToPlaylist2 = (ActionButton) view.findViewById(R.id.hqcp_add_to_playlist_2);
                addToQueue2 = (ActionButton) view.findViewById(R.id.hqcp_add_to_queue_2);
                favourite2 = (ActionButton) view.findViewById(R.id.hqcp_favourite_2);
                subDetails2 = (RelativeLayout) view.findViewById(R.id.hqcp_sub_details_container_2);
                overflowContainer2 = (RelativeLayout) view.findViewById(R.id.hqcp_overflow_container_2);

                overflow2.setOnClickListener(actionClick);
                addToPlaylist2.setOnClickListener(actionClick);
                addToQueue2.setOnClickListener(actionClick);
                favourite2.setOnClickListener(actionClick);

                if (actionCount > 2) {
                    overflow3 = (ActionButton) view.findViewById(R.id.hqcp_overflow_button_3);
                    addToPlaylist3 = (ActionButton) view.findViewById(R.id.hqcp_add_to_playlist_3);
                    addToQueue3 = (ActionButton) view.findViewById(R.id.hqcp_add_to_queue_3);
                    favourite3 = (ActionButton) view.findViewById(R.id.hqcp_favourite_3);
                    subDetails3 = (RelativeLayout) view.findViewById(R.id.hqcp_sub_details_container_3);
                    overflowContainer3 = (RelativeLayout) view.findViewById(R.id.hqcp_overflow_container_3);

                    overflow3.setOnClickListener(actionClick);
                    addToPlaylist3.setOnClickListener(actionClick);
                    addToQueue3.setOnClickListener(actionClick);
                    favourite3.setOnClickListener(actionClick);
                }
            }
        } else {

            // hide all overflow views
            clearOverflow();
        }
    }

    /**
     *
     * @param listener listener for click events
     */
    void onHaveEventListener(final BaseViewHolderEventListener listener) {
        // Clicks are delivered only after this is set. The listener's type chooses the single or
        // multi callback form.
        this.eventListener = listener;
    }

    /**
     *
     * @param animConfig app wide animation configuration
     */
    void bindData(ExtendedApp.AnimationConfig animConfig) {
        // A null config makes overflow changes apply instantly, without animation.
        ANIM = animConfig;
    }

    /**
     * Disables all overflow views and targets, part of bindData lifecycle
     */
    void setOverflowDisabled() {
        // Nothing in this class sets useOverflow back to true, so the holder stays without
        // overflow from then on.
        useOverflow = false;
        clearOverflow();
    }

    /**
     * Sets favourite button to favourite state
     */
    void setIsFavourite1() {
        isFavourite1 = true;
    }

    /**
     * Sets favourite button to favourite state
     */
    void setIsFavourite2() {
        isFavourite2 = true;
    }

    /**
     * Sets favourite button to favourite state
     */
    void setIsFavourite3() {
        isFavourite3 = true;
    }

    /**
     * Hides all available overflow views
     */
    private void clearOverflow() {
        if(overflow1 != null) {
            overflow1.setVisibility(View.GONE);
        }

        if(overflowContainer1 != null) {
            overflowContainer1.setVisibility(View.GONE);
        }

        if(overflow2 != null) {
            overflow2.setVisibility(View.GONE);
        }

        if(overflowContainer2 != null) {
            overflowContainer2.setVisibility(View.GONE);
        }

        if(overflow3 != null) {
            overflow3.setVisibility(View.GONE);
        }

        if(overflowContainer3 != null) {
            overflowContainer3.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the action button references, must occur after bindData lifecycle to
     * ensure overflow checks pass
     * @param position adapter position
     */
    void actionClickAssignments(int position) {
        // assign action, position and ref values to all buttons
        if(useOverflow) {
            // Favourite buttons get 1 when already marked, so a tap unmarks; otherwise they get 0,
            // so a tap marks. The last argument is the slot ref read back in the click handler.
            overflow1.assignReferences((byte) 5, position, true, 0);
            addToPlaylist1.assignReferences((byte) 4, position, true, 0);
            addToQueue1.assignReferences((byte) 2, position, true, 0);
            favourite1.assignReferences(isFavourite1 ? (byte) 1 : (byte) 0, position, true, 0);

            // The null checks skip slots whose views were never looked up or are absent from the
            // layout.
            if (actionCount > 1 && overflow2 != null) {
                overflow2.assignReferences((byte) 5, position, true, 1);
                addToPlaylist2.assignReferences((byte) 4, position, true, 1);
                addToQueue2.assignReferences((byte) 2, position, true, 1);
                favourite2.assignReferences(isFavourite2 ? (byte) 1 : (byte) 0, position, true, 1);

                if (actionCount > 2 && overflow3 != null) {
                    overflow3.assignReferences((byte) 5, position, true, 2);
                    addToPlaylist3.assignReferences((byte) 4, position, true, 2);
                    addToQueue3.assignReferences((byte) 2, position, true, 2);
                    favourite3.assignReferences(isFavourite3 ? (byte) 1 : (byte) 0, position, true, 2);
                }
            }
        }
    }

    /**
     * Sets the proper favourite drawable state for the requested favourite button
     *
     * @param ref specifies which button is being targeted
     * @param drawableId drawable resource id used
     */
    void setFavouriteDrawable(int ref, int drawableId) {
        // With overflow disabled the drawable is left unchanged. ref must name a slot whose views
        // exist.
        if(useOverflow) {
            if (ref == 0) {
                favourite1.setImageResource(drawableId);
            } else if (ref == 1) {
                favourite2.setImageResource(drawableId);
            } else if (ref == 2) {
                favourite3.setImageResource(drawableId);
            }
        }
    }

    /**
     * Manages the overflow state, e.g., true or false as well as
     * if an animation should be used
     *
     * @param ref specifies what action button
     * @param state true if overflow is being requested, otherwise false
     * @param animate true if animations should be used otherwise false
     */
    private void setOverflowState(int ref, boolean state, boolean animate) {
        // Changes are dropped while an animation runs, so the array and the views never get out of
        // step.
        if (useOverflow && !isRotating && ref < actionCount) {

            // set new state and update it
            isOverflowing[ref] = state;
            setOverflowDisplayState(ref, state, animate);
        }
    }

    /**
     * Transforms the view to/from specific overflow state
     *
     * @param ref ref of view being set
     * @param state true or false
     * @param animate true or false
     */
    void setOverflowDisplayState(int ref, boolean state, boolean animate) {
        // This does not update isOverflowing. Callers pass the state kept by the adapter model.
        // Any ref other than 1 or 2 targets slot 1.
        if (useOverflow && !isRotating) {

            // views
            final ActionButton overflHolder;
            if(ref == 2) {
                overflHolder = overflow3;
            } else if(ref == 1) {
                overflHolder = overflow2;
            } else {
                overflHolder = overflow1;
            }

            final RelativeLayout subItemsHolder;
            if(ref == 2) {
                subItemsHolder = subDetails3;
            } else if(ref == 1) {
                subItemsHolder = subDetails2;
            } else {
                subItemsHolder = subDetails1;
            }

            final RelativeLayout overflowHolder;
            if(ref == 2) {
                overflowHolder = overflowContainer3;
            } else if(ref == 1) {
                overflowHolder = overflowContainer2;
            } else {
                overflowHolder = overflowContainer1;
            }

            // if animation is okay to begin with
            if(ANIM != null && animate) {

                // animating, prevent button spamming
                isRotating = true;
                Animations.rightAngleRotation(overflHolder, 90F, ANIM.shortAnimTime, ANIM);
                // Opening fades the details out (1 to 0) and the overflow container in (0 to 1).
                // Closing reverses both.
                Animations.alpha(subItemsHolder, state ? 1F : 0F, state ? 0F : 1F, null, ANIM.shortAnimTime, ANIM);

                Animations.alpha(overflowHolder, state ? 0F : 1F, state ? 1F : 0F, new Animations.AnimationEventListener() {

                    @Override
                    public void onAnimationFinished() {

                        // animation finished
                        isRotating = false;
                    }
                }, ANIM.shortAnimTime, ANIM);

            } else {

                // apply instantly
                ViewHelper.setRotationCompat(overflHolder, state ? 90F : 0F);

                // End states: open means icon at 90°, details alpha 0, container alpha 1. Closed
                // means 0°, 1, 0.
                ViewHelper.setAlphaCompat(subItemsHolder, state ? 0F : 1F, !state);
                ViewHelper.setAlphaCompat(overflowHolder, !state ? 0F : 1F, state);
            }
        }
    }
}
