/*
 * Hosts the whole React Native app. onCreate builds a ReactInstanceManager whose JS bundle comes
 * from CodePush, registers the native packages including TeldelinReactPackage, and mounts the root
 * component. Lifecycle events, the back and menu keys and activity results are forwarded to the
 * manager, so ActivityEventListeners registered through the React context, such as
 * HeadImagePickManager, receive them. It also reports pause and resume to analytics, clears image
 * caches when memory is trimmed, and resets the resource configuration on each getResources call.
 */
package com.teldelin;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import cn.jpush.reactnativejpush.JPushPackage;

import co.renvoria.wheel.WheelPackage;

import com.BV.LinearGradient.LinearGradientPackage;
import com.baoyz.actionsheet.ActionSheet;
import com.brentvatne.react.ReactVideoPackage;
import com.bumptech.glide.Glide;
import com.chirag.RNMail.RNMail;
import com.teldelin.KeyBoard.EmojiGroup;
import com.eguma.barcodescanner.BarcodeScannerPackage;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.LifecycleState;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.higo.zhangyp.segmented.AndroidSegmentedPackage;
import com.imagepicker.ImagePickerPackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.meedan.ShareMenuPackage;
import com.microsoft.codepush.react.CodePush;
import com.oblador.vectoricons.VectorIconsPackage;
import com.rnfs.RNFSPackage;
import com.rt2zz.reactnativecontacts.ReactNativeContacts;
import com.umeng.analytics.MobclickAgent;
import com.zyu.ReactNativeWheelPickerPackage;

import me.neo.react.StatusBarPackage;

/**
 * Implementing the back handler lets React hand an unhandled back press back to
 * invokeDefaultOnBackPressed.
 */
public class MainActivity extends FragmentActivity implements DefaultHardwareBackBtnHandler {

    private ReactInstanceManager mReactInstanceManager;

    public ReactInstanceManager getMainReactInstanceManager() {
        return mReactInstanceManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash screen is shown before the React instance is built, because building it takes
        // time.
        SplashScreen.show(this);
        DebugUtils.init(this);
        final ReactRootView reactRootView = new ReactRootView(this);
        MobclickAgent.setScenarioType(getApplicationContext(), MobclickAgent.EScenarioType.E_UM_NORMAL);
        // The bundle path comes from CodePush, which chooses between a downloaded update and the
        // bundled asset.
        CodePush codePush = new CodePush("YOUR_CODEPUSH_DEPLOYMENT_KEY", this, false);
        // Caps the AsyncStorage database at 12 × 1024 × 1024 = 12,582,912 bytes.
        ReactDatabaseSupplier.getInstance(getApplicationContext()).setMaximumSize(12L * 1024 * 1024);
        // With developer support off, the bundle is always read from the file above rather than a
        // development server.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setJSBundleFile(codePush.getBundleUrl("index.android.bundle"))
                .setJSMainModuleName("index.android")
                .addPackage(new BasicReactPackage())
                .addPackage(new TeldelinReactPackage(this))
                .addPackage(new RNDeviceInfo())
                .addPackage(new LinearGradientPackage())
                .addPackage(new ReactVideoPackage())
                .addPackage(new RNFSPackage())
                .addPackage(new StatusBarPackage(this))
                .addPackage(new VectorIconsPackage())
                .addPackage(new ReactNativeContacts())
                .addPackage(codePush.getReactPackage())
                .addPackage(new WheelPackage())
                .addPackage(new ShareMenuPackage())
                .addPackage(new AndroidSegmentedPackage())
                .addPackage(new BarcodeScannerPackage())
                .addPackage(new RNMail())
                .addPackage(new ImagePickerPackage())
                .addPackage(new ReactNativeWheelPickerPackage())
                .addPackage(new JPushPackage(true, true))
                .setUseDeveloperSupport(false)
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .build();

        // The component name must match the one the JS bundle registers.
        reactRootView.startReactApplication(mReactInstanceManager, "teldelin", null);

        // On Android 4.4 the root view is wrapped in a container that fits system windows
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            // The wrapper fills the window and pads its child away from the system bars; other
            // versions set the root view directly.
            FrameLayout parent = new FrameLayout(this);
            parent.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            parent.setFitsSystemWindows(true);
            parent.addView(reactRootView);
            setContentView(parent);
        } else {
            setContentView(reactRootView);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key is consumed here and opens React's developer options dialog.
        if (keyCode == KeyEvent.KEYCODE_MENU && mReactInstanceManager != null) {
            mReactInstanceManager.showDevOptionsDialog();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, React modules waiting on startActivityForResult would never
        // receive their results.
        mReactInstanceManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open ActionSheet tagged "actionSheet"; otherwise JS gets the press
        // and may return it through invokeDefaultOnBackPressed.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("actionSheet");
        if (fragment != null && fragment instanceof ActionSheet) {
            ((ActionSheet) fragment).dismiss();
        } else {
            if (mReactInstanceManager != null) {
                mReactInstanceManager.onBackPressed();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // Calls the framework default directly, bypassing the override above so the press is not
        // sent back to React again.
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Analytics and React are paused before the emoji state is flushed, and onResume reverses
        // the first two.
        MobclickAgent.onPause(getApplicationContext());
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostPause();
        }
        EmojiGroup.flush(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(getApplicationContext());
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostResume(this, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostDestroy();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Any exception from clearing the caches is swallowed so super.onTrimMemory always runs;
        // System.gc is only a request.
        try {
            Fresco.getImagePipeline().clearMemoryCaches();
            Glide.get(this).clearMemory();
            System.gc();
        } catch (Exception ex) {
        }
        super.onTrimMemory(level);
    }

    @Override
    public Resources getResources() {
        // Resets the shared Resources to a default configuration on every call, for example font
        // scale 1.0, so changes to the system font size do not resize text.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }
}
