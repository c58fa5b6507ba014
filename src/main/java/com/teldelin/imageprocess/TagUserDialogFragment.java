/*
 * Shows a frameless popup at the screen point of a touch, with an auto-complete field that lists
 * users, and reports the chosen user as a tag at that touch point. The caller must call setData
 * first, because show(MotionEvent) uses the stored fragment manager and onCreateView builds the
 * adapter from the stored user list. show records both the screen and the view-local coordinates
 * before the dialog is created. onCreateView places the window at the screen point, and the item
 * click wraps the selected user and the view-local point into a Tag for the listener, then
 * dismisses the popup. Filtering is a case-insensitive prefix match on user names.
 */
package com.teldelin.imageprocess;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class TagUserDialogFragment extends DialogFragment {
    /**
     * Screen coordinates of the touch, used as the window's x and y offset; with TOP|LEFT gravity
     * they put the popup's top-left corner at the touch point.
     */
    private int mRawX;
    private int mRawY;
    /**
     * Coordinates of the touch relative to the touched view, copied into the Tag so the receiver
     * can convert them to image coordinates.
     */
    private int mXInImageView;
    private int mYInImageView;
    private AutoCompleteTextView mActvUsers;

    private FragmentManager mFragmentManager;

    private List<TagUserFragment.User> mUsers;
    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setData(FragmentManager fragmentManager,List<TagUserFragment.User> users) {
        mFragmentManager = fragmentManager;
        mUsers = users;
    }

    /**
     * Call only after setData. The coordinates are stored here because onCreateView and the item
     * click read them later, after the event object is gone.
     */
    public void show(MotionEvent event) {
        mRawX = (int) event.getRawX();
        mRawY = (int) event.getRawY();
        mXInImageView = (int) event.getX();
        mYInImageView = (int) event.getY();
        show(mFragmentManager,"TagUserDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame and the default theme, so the window adds no decoration around the popup
        // layout.
        setStyle(STYLE_NO_FRAME,0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        Window window = getDialog().getWindow();
        // Keeps the keyboard hidden when the window opens and resizes the window when the keyboard
        // appears; the keyboard is shown explicitly from the focus listener instead.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                |WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setGravity(Gravity.TOP|Gravity.LEFT);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = mRawX;
        params.y = mRawY;
        window.setAttributes(params);
        View view = inflater.inflate(R.layout.tag_user_popup, container);
        // Built from the list passed to setData. The adapter copies that list once as its
        // unfiltered source, so later changes to the list do not reach the filter.
        final AutoCompleteTextViewAdaptor adaptor = new AutoCompleteTextViewAdaptor(mUsers,getActivity());
        mActvUsers = (AutoCompleteTextView)view.findViewById(R.id.tag_user_popup_actv);
        mActvUsers.setAdapter(adaptor);
        mActvUsers.setDropDownBackgroundDrawable(new ColorDrawable(0x00000000));
        mActvUsers.setDropDownVerticalOffset(0);
        mActvUsers.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Posting defers the keyboard and drop-down until focus handling has finished. The
                // runnable can run after the dialog is dismissed, which is why it checks for a
                // null activity.
                if (hasFocus && !mActvUsers.isPopupShowing()) {
                    mActvUsers.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) { // dismissed and detached meanwhile
                                return;
                            }
                            InputMethodManager imm = (InputMethodManager) getActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(mActvUsers,0);
                            mActvUsers.showDropDown();
                        }
                    });
                }
            }
        });
        mActvUsers.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Reopens the list on each press if it was closed. Returning false lets the text
                // view still handle the touch itself, for example placing the cursor and taking
                // focus.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!mActvUsers.isPopupShowing()) {
                        mActvUsers.showDropDown();
                    }
                }
                return false;
            }
        });
        mActvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's current, possibly filtered, list, so the item is
                // read through the adapter rather than from this fragment's mUsers.
                TagUserFragment.User user = (TagUserFragment.User) adaptor.getItem(position);
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(new TagUserFragment.Tag(user,mXInImageView,mYInImageView));
                }
                mActvUsers.setText("");
                mActvUsers.dismissDropDown();
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // getActivity is null once the fragment is detached, and then there is no window to hide
        // the keyboard from. The focused view's token is preferred, with the activity's decor view
        // as the fallback.
        Activity currentActivity = getActivity();
        if (currentActivity != null) {
            //Hide keyboard.
            View focusedView = currentActivity.getCurrentFocus();
            InputMethodManager imm = (InputMethodManager)getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (focusedView != null) {
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            } else {
                imm.hideSoftInputFromWindow(currentActivity.getWindow().getDecorView().getWindowToken(),0);
            }
        }
        super.onDismiss(dialog);
    }

    public interface OnItemClickListener {
        public void onItemClick(TagUserFragment.Tag tag);
    }


    /**
     * Caches the two child views of a row, so getView looks them up only once per inflated row.
     */
    static class ViewHolder {
        public ImageView iv;
        public TextView tv;
    }

    /**
     * mUsers is the list currently shown and is replaced by each filter result; mUnfilteredUsers
     * is the fixed copy that every filter run searches.
     */
    private static class AutoCompleteTextViewAdaptor extends BaseAdapter implements Filterable {
        private NameFilter mFilter;
        private Context mContext;
        private List<TagUserFragment.User> mUsers;
        private List<TagUserFragment.User> mUnfilteredUsers;

        public AutoCompleteTextViewAdaptor(List<TagUserFragment.User> users,Context context) {
            mUsers = users;
            mContext = context;
            mFilter = new NameFilter();
            mUnfilteredUsers = new ArrayList<>(mUsers);
        }

        @Override
        public int getCount() {
            return mUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return mUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses the recycled row and its holder when one is given; otherwise it inflates a
            // new row and attaches a holder through setTag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.tag_user_auto_comp_tv_item,null);
                holder = new ViewHolder();
                holder.iv = (ImageView) convertView.findViewById(R.id.tag_user_auto_comp_iv);
                holder.tv = (TextView) convertView.findViewById(R.id.tag_user_auto_comp_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            TagUserFragment.User user = mUsers.get(position);
            // The literal marker default_avatar, in any case, selects the bundled drawable; any
            // other value is passed to Glide as the image source to load.
            if (user.avatarPath.equalsIgnoreCase("default_avatar")) {
                Glide.with(mContext).load(R.drawable.default_avatar).into(holder.iv);
            } else {
                Glide.with(mContext).load(user.avatarPath).into(holder.iv);
            }
            holder.tv.setText(user.userName);
            return convertView;
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        class NameFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();

                if (prefix == null || prefix.length() == 0) {
                    results.values = mUnfilteredUsers;
                    results.count = mUnfilteredUsers.size();
                } else {
                    String filterString = prefix.toString().toLowerCase();

                    ArrayList<TagUserFragment.User> filteredUsers = new ArrayList<>();
                    for (int i = 0; i < mUnfilteredUsers.size(); i++) {
                        TagUserFragment.User user = mUnfilteredUsers.get(i);
                        if (user.userName.toLowerCase().startsWith(filterString)) {
                            filteredUsers.add(user);
                        }
                    }

                    results.values = filteredUsers;
                    results.count = filteredUsers.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. The shown list is replaced even when it is empty, but the
                // adapter is notified only when at least one user matched.
                mUsers = (List<TagUserFragment.User>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                }
            }
        }
    }
}
