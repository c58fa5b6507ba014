/*
 * A horizontally scrolling strip of tab icons, one per emoji group, kept in step with a ViewPager.
 * setTabItems builds the tabs once into the LinearLayout that must be the first child.
 * setViewPager then links page changes to tab highlighting and auto-scrolling. Tab taps look up
 * their current index, so they still point at the right page after deleteIndicator removes a tab.
 */
package com.teldelin.KeyBoard;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.teldelin.R;

import java.util.ArrayList;
import java.util.List;

public class EmojiViewIndicator extends HorizontalScrollView{

    /**
     * emoji group data
     */
    private List<EmojiGroup> mEmojiGroups;

    /**
     * tab content views
     */
    private List<View> mContentViews;

    /**
     * view pager
     */
    private ViewPager mViewPager;

    /**
     * indicator listener
     */
    interface EmojiIndicatorListener {
        void onClickTab(int position);
    }
    public EmojiViewIndicator(Context context)
    {
        this(context, null);
    }
    public EmojiViewIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setTabItems(List<EmojiGroup> emojiGroupList) {
        this.mEmojiGroups = emojiGroupList;
        initTabs();
    }

    /**
     * Removes the tab from both the list and its layout, so every later tab's index drops by one.
     * The ViewPager's pages are not touched here.
     */
    public void deleteIndicator(int position) {
        View recentUsedView = mContentViews.remove(position);
        ViewGroup parentViewGroup = (ViewGroup)recentUsedView.getParent();
        parentViewGroup.removeView(recentUsedView);
    }

    public void setViewPager(ViewPager viewPager, int position) {
        this.mViewPager = viewPager;

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                highLightTab(position);

                /**
                 * judge whether or not to scroll this scrollView.
                 */
                int scrollX = mContentViews.get(0).getLeft();
                for (int i = 0; i <= position; i++) {
                    scrollX += mContentViews.get(i).getWidth();
                }
                scrollX -= getScrollX();
                int sizeIndicator = mContentViews.get(0).getWidth();
                // Past the first tab, the strip scrolls by one tab width, and only if the right
                // edge lies beyond the display width. Otherwise it scrolls back to the start.
                if(scrollX > sizeIndicator) {
                    WindowManager windowManager = (WindowManager)getContext().getSystemService
                            (Context.WINDOW_SERVICE);
                    if(scrollX > windowManager.getDefaultDisplay().getWidth()) {
                        EmojiViewIndicator.this.scrollBy(sizeIndicator, 0);
                    }
                } else {
                    EmojiViewIndicator.this.scrollBy(-EmojiViewIndicator.this.getScrollX(),
                            0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        viewPager.setCurrentItem(position);
        // Highlights the tab directly, which covers the case where the ViewPager is already on
        // this page and fires no selection callback.
        highLightTab(position);
    }

    /**
     * The selected tab gets the first colour and every other tab gets the second.
     */
    private void highLightTab(int position) {
        for (int i = 0; i < mContentViews.size(); i++) {
            if (i == position) {
                mContentViews.get(i).setBackgroundColor(Color.argb(100,255,250,245));
            } else {
                mContentViews.get(i).setBackgroundColor(Color.argb(100,231,226,221));
            }
        }
    }

    private void initTabs() {
        if (mEmojiGroups == null|| mEmojiGroups.isEmpty()) {
            return;
        }
        // The tabs are built only once, so a later setTabItems call replaces mEmojiGroups without
        // rebuilding the icons.
        if(mContentViews != null) return;

        mContentViews = new ArrayList<>();
        LinearLayout tabLayout = (LinearLayout) getChildAt(0);

        for (int i = 0; i < mEmojiGroups.size(); i++) {
            final View view = LayoutInflater.from(this.getContext())
                    .inflate(R.layout.emoji_view_indicator_item, null);
            ImageView imageView = (ImageView)view.findViewById(
                    R.id.emoji_view_indicator_item);

            // The first tab always shows the recent icon. Other character groups share one
            // built-in icon, and image groups load their own icon path.
            if (i == 0) {
                imageView.setImageResource(R.drawable.recent_emoji);
            } else if (!mEmojiGroups.get(i).getIsImage()){
                imageView.setImageResource(R.drawable.icon_char_emoji);
            } else {
                Glide.with(this.getContext()).load(mEmojiGroups.get(i).getIconPath()).into(imageView);
            }

            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(mViewPager != null) {
                        // The index is looked up at click time instead of capturing i, so it stays
                        // correct after deleteIndicator removes earlier tabs.
                        int pos = mContentViews.indexOf(view);
                        mViewPager.setCurrentItem(pos);
                    }
                }
            });

            mContentViews.add(view);
            tabLayout.addView(view);
        }

    }
}
