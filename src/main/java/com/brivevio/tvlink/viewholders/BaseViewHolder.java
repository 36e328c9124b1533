package com.brivevio.tvlink.viewholders;

import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brivevio.tvlink.data.MediaItem;
import com.brivevio.tvlink.hqcp.model.JsonMapper;
import com.brivevio.tvlink.util.LayoutUtils;

/**
 * Fundamental element class to support various RecyclerView.ViewHolder implementation
 * within the app.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder
{
    /**
     * A holder acts on clicks only in STATE_BOUND; the subclasses here reset to STATE_WAITING in
     * setInitialDisplay and set STATE_BOUND at the end of a successful bind.
     */
    protected static final byte STATE_WAITING = 0x00;
    protected static final byte STATE_BOUND = 0x01;
    protected byte currentState;
    protected static final byte IMAGE_PORTRAIT = 0x00;
    protected static final byte IMAGE_LANDSCAPE = 0x01;
    protected static final byte IMAGE_BOX = 0x02;

    /**
     * base interface to define single item types such as a video
     */
    public interface SingleViewHolderEventListener extends BaseViewHolderEventListener
    {
        /**
         * Positions passed to these callbacks are those captured in each holder's RefTag at bind
         * time.
         */
        void onItemClick(final int pos);
        void onItemClick(final int pos, final LayoutUtils.Bounds bounds);
        boolean onItemClick(final int pos, final LayoutUtils.Bounds bounds, final TransitionReadyListener readyListener);
        boolean onHandleItemClick(final int pos);
        void onOverflowStateChange(final boolean expanded, final int pos);
        void onActionClick(final byte m_StartRef, final int pos);
    }

    /**
     * base interface to define item types that contain sub items
     */
    public interface MultiViewHolderEventListener extends BaseViewHolderEventListener
    {
        void onItemClick(final int pos, final int subPos, final LayoutUtils.Bounds bounds);
        void onOverflowStateChange(final boolean expanded, final int pos, final int subPos);
        void onActionClick(final byte m_StartRef, final int pos, final int subPos);
        void onHeadClick(final int pos);
    }

    /**
     * base interface to define single item types specifically for the application header
     */
    public interface HeaderViewHolderEventListener extends BaseViewHolderEventListener
    {
        void onSignout();
        boolean onSubscriptionToggle();
    }

    /**
     * base event interface types
     */
    public interface BaseViewHolderEventListener{}

    /**
     * A simple listener for clicks on an item position.
     */
    public interface SimpleItemClickListener
    {
        void onClick(final int position);
    }

    /**
     * class constructor, applies the ripple effect if the derived ViewHolder uses one
     *
     * @param m_view : a view implementation to bind UI items to
     */
    protected BaseViewHolder(final View m_view)
    {
        super(m_view);
        // Runs during construction, before subclass fields are assigned, so overrides of useRipple
        // must return a constant and not read instance state.
        if(useRipple())
        {
            lollipopRipple(itemView);
        }
    }

    /**
     * @return : the image layout type (portrait, landscape or box) for the given dimensions
     */
    protected byte imageLayoutType(final int width, final int height)
    {
        byte result = IMAGE_PORTRAIT;
        boolean widthLarger = width > height;
        int diff = width > height ?
                width - height : height - width;
        // Within 10 percent of the longer side counts as a box: 1000x950 differs by 50, under 100,
        // giving IMAGE_BOX; 1000x800 differs by 200 and gives IMAGE_LANDSCAPE.
        if(widthLarger)
        {
            final int percentSize = Math.round(width * 0.1f);
            result = diff < percentSize ?
                    IMAGE_BOX : IMAGE_LANDSCAPE;
        }
        else
        {
            // Equal sides take this branch. Sides under 5 px round the 10 percent to 0, so even a
            // 4x4 image comes out IMAGE_PORTRAIT, as does 0x0.
            final int percentSize = Math.round(height * 0.1f);
            result = diff < percentSize ?
                    IMAGE_BOX : IMAGE_PORTRAIT;
        }
        return result;
    }

    /**
     * Sets a header text value. Does nothing by default.
     *
     * @param m_scope   sets the text scope header reference to which text is to be associated
     * @param m_text sets the text to the associated text scope header
     */
    public void setHeaderText(final int m_scope, final String m_text)
    {
    }

    /**
     * initialize current state details
     *
     * @param m_state : current integer representation of the state
     */
    public abstract void setInitialDisplay(final int m_state);

    /**
     * @return : true if derived ViewHolder contains a Ripple effect implementation.
     */
    protected abstract boolean useRipple();

    /**
     * applies a lollipop styled Ripple effect to the ViewHolders primary ambient view element (itemView)
     *
     * @param m_view : the view to apply the Ripple effect to.
     */
    private void lollipopRipple(View m_view)
    {
        // View.setForeground exists on every View only from API 23; earlier versions get no
        // ripple.
        if(m_view != null && Build.VERSION.SDK_INT >= 23)
        {
            // A single empty state set matches every state, so the one color applies whether
            // pressed or not.
            m_view.setForeground(new RippleDrawable(new ColorStateList(new int[][]{new int[0]}, new int[]{0xaa445566}), null, null));
        }
    }

    /**
     * release resources associated with a ViewHolder, helps alleviate possible memory leaks
     */
    public abstract void destroy();

    /**
     * Handles invalid dataSets attempting to be bound.
     */
    public abstract void bindInvalidDataSet();

    /**
     * Local class to implement a simple RefTag to a RecyclerView ViewHolder
     */
    public static final class RefTag
    {
        public final int pos;
        public final int subPos;

        /**
         * class constructor, allows setting reference values
         *
         * @param m_Pos : the integer value associated with the pos indicator.
         * @param m_SubRef : the integer value associated with the given type field.
         */
        public RefTag(final int m_Pos, final int m_SubRef)
        {
            this.pos = m_Pos;
            this.subPos = m_SubRef;
        }
    }


    /**
     * listener notified once a UI transition is ready
     */
    public interface TransitionReadyListener
    {
        void onReady();
    }

    /**
     * listener for clicks on a media item
     */
    public interface MediaRecordClickListener
    {
        void onClick(final MediaItem m_item);
    }

    /**
     * listener for clicks on an HQCP result item
     */
    public interface HQCPResultClickListener
    {
        void onClick(final JsonMapper.VideoItem m_item);
    }
}
