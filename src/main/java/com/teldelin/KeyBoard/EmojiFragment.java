/*
 * Builds the emoji keyboard panel: one EmojiViewFragment page per EmojiGroup inside a ViewPager,
 * an indicator bound to that pager, and a shop button that emits an event to JavaScript. The
 * setters must run before the view is created, because onCreateView copies the context, event
 * name, tag and listener into each page. showEmojiGroup can run before or after the view exists,
 * with mCurrentItem carrying the choice across, and getHeight reads resources without any view.
 */
package com.teldelin.KeyBoard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.teldelin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情面板：每个表情组一页，下方为组的指示器和表情商店按钮
 */
public class EmojiFragment extends Fragment {
    private String mUserID;
    private ReactApplicationContext mContext;
    private String mEventName;
    /**
     * -1 stands for no tag; the shop event includes the tag only when it is positive.
     */
    private int mReactTag = -1;
    private EmojiViewFragment.OnCharEmojiClickListener mOnCharEmojiClickListener;
    /**
     * Filled by onCreateView, or earlier by showEmojiGroup if that runs first; each new view
     * reloads it.
     */
    private List<EmojiGroup> mEmojiGroups;
    private ViewPager mViewPager;
    /**
     * Index of the group to show, kept so that a selection made before the pager exists is applied
     * once it is built.
     */
    private int mCurrentItem;

    public void setUserID(String userID) {
        mUserID = userID;
    }

    public void setContext(ReactApplicationContext context) {
        mContext = context;
    }

    public void setEventName(String eventName) {
        mEventName = eventName;
    }

    public void setReactTag(int reactTag) {
        mReactTag = reactTag;
    }

    public void setOnCharEmojiClickListener(EmojiViewFragment.OnCharEmojiClickListener listener) {
        mOnCharEmojiClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_keyboard_emoji, container, false);
        mEmojiGroups = EmojiGroup.load(mContext, mUserID);
        final List<EmojiViewFragment> pages = new ArrayList<>();
        for (EmojiGroup group : mEmojiGroups) {
            EmojiViewFragment page = new EmojiViewFragment();
            page.setEmojiGroup(group);
            page.setEventName(mEventName);
            page.setReactContext(mContext);
            page.setReactTag(mReactTag);
            page.setOnCharEmojiClickListener(mOnCharEmojiClickListener);
            // The first page receives itself, and every later page receives the first page.
            page.setRecentUsedFragment(pages.isEmpty() ? page : pages.get(0));
            pages.add(page);
        }
        mViewPager = (ViewPager) view.findViewById(R.id.fragment_keyboard_emoji_vp);
        // The pages are built up front and getItem hands them out from the list instead of
        // creating new ones; the child fragment manager keeps them under this fragment.
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
        EmojiViewIndicator indicator = (EmojiViewIndicator) view.findViewById(R.id.fragment_keyboard_emoji_indicator);
        indicator.setTabItems(mEmojiGroups);
        // Passing mCurrentItem opens the pager on a group chosen earlier through showEmojiGroup.
        indicator.setViewPager(mViewPager, mCurrentItem);
        view.findViewById(R.id.fragment_keyboard_emoji_iv_emoji_shop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // 通知JS端打开emoji商店
                WritableMap param = Arguments.createMap();
                param.putString("cat", "shop");
                if (mReactTag > 0) {
                    param.putInt("reactTag", mReactTag);
                }
                // The shop press goes out as a device event named mEventName with cat = shop, the
                // same event name each page is given.
                mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(mEventName, param);
            }
        });
        return view;
    }

    /**
     * 切换到指定名字的表情组
     */
    public void showEmojiGroup(String groupName) {
        // Before onCreateView has run, the list is still null, so it is loaded here to find the
        // index.
        if (mEmojiGroups == null) {
            mEmojiGroups = EmojiGroup.load(mContext, mUserID);
        }
        // Only the first group whose name matches is chosen; an unknown or null name leaves the
        // current page unchanged.
        for (int i = 0; i < mEmojiGroups.size(); i++) {
            if (mEmojiGroups.get(i).getName().equals(groupName)) {
                mCurrentItem = i;
                if (mViewPager != null) {
                    // Without a pager yet, only mCurrentItem is stored, and onCreateView applies
                    // it.
                    mViewPager.setCurrentItem(i);
                }
                break;
            }
        }
    }

    /**
     * 表情面板的高度（显示之前就需要知道）
     */
    public int getHeight() {
        // Needs only mContext, so setContext must already have been called; no view is involved.
        return mContext.getResources().getDimensionPixelSize(R.dimen.emoji_panel_height);
    }
}
