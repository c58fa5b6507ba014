/*
 * Hosts a screen where the user places user tags on an image. It checks the launching intent's
 * extras and passes the image path, users, existing tags, face rectangles and the pre-tag
 * deletable flag to the TagLayout. It then returns the edited tag list. Done sends the layout's
 * tags back with RESULT_OK, while back finishes without setting a result, so the caller sees a
 * cancel. A hint label fades out by itself a few seconds after the screen opens.
 */
package com.teldelin.tagusers;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TagUsersActivity extends Activity implements View.OnClickListener {
    public static final String USERS = "users";
    public static final String TAGS = "tags";
    public static final String IMG_PATH = "img_path";
    public static final String FACES = "faces";
    public static final String PRE_TAG_DELETABLE = "pre_tag_deletable";

    private TagLayout mTagLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_users);

        Intent intent = getIntent();
        String path = intent.getStringExtra(IMG_PATH);
        // TextUtils.isEmpty covers both null and "", so a missing extra, a blank path or a path
        // with no file on disk all close the screen before any view setup.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            finish();
            return;
        }
        // At least one taggable user is required; tags and faces below may be null and are passed
        // to the layout unchanged.
        List<TagLayout.User> users = intent.getParcelableArrayListExtra(USERS);
        if (users == null || users.isEmpty()) {
            finish();
            return;
        }
        List<TagLayout.Tag> tags = intent.getParcelableArrayListExtra(TAGS);
        List<RectF> faces = intent.getParcelableArrayListExtra(FACES);
        boolean preTagDeletable = intent.getBooleanExtra(PRE_TAG_DELETABLE, false);

        mTagLayout = (TagLayout) findViewById(R.id.tag_users_tag_layout);
        mTagLayout.setFragmentManager(getFragmentManager());
        mTagLayout.setImagePath(path);
        mTagLayout.setUsers(users);
        mTagLayout.setTags(tags);
        mTagLayout.setFaceRects(faces);
        mTagLayout.setPreTagDeletable(preTagDeletable);


        initBtns();
        initHint();
    }

    private void initHint() {
        final TextView tvHint = (TextView) findViewById(R.id.tag_users_tv_hint);

        ObjectAnimator animator = ObjectAnimator.ofFloat(tvHint, "alpha", 1f, 0f);
        // The hint stays fully visible for 5000 ms, then fades from alpha 1 to 0 over 500 ms.
        animator.setStartDelay(1000 * 5);
        animator.setDuration(500);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Once the fade ends, the hint is removed from layout, so it stops taking space
                // instead of staying as an invisible view.
                tvHint.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    private void initBtns() {
        ImageButton btnBack = (ImageButton) findViewById(R.id.tag_users_btn_back);
        btnBack.setOnClickListener(this);

        Button btnDone = (Button) findViewById(R.id.tag_users_btn_done);
        btnDone.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tag_users_btn_back) {
            finish();
        } else if (id == R.id.tag_users_btn_done) {
            // putParcelableArrayListExtra needs an ArrayList, so the layout's tags are copied into
            // one.
            ArrayList<TagLayout.Tag> tags = new ArrayList<>(mTagLayout.getTags());
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra(TAGS, tags);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
