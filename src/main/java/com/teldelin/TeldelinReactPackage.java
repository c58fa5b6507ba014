/*
 * Builds the native modules and view managers that the React Native bridge exposes to JavaScript
 * for this app. Stock framework modules and view managers are created one by one alongside the
 * app's own. The activity given to the constructor is passed to each one whose constructor takes
 * it. For example, HeadImageCropperManager keeps it and passes it on to
 * HeadImagePickManager.cropImage. The package declares no JavaScript modules.
 */
package com.teldelin;

import android.support.v4.app.FragmentActivity;

import com.teldelin.AddressBookDiff.AddressBookManager;
import com.teldelin.ChatsPlayAudio.ChatsPlayAudioManager;
import com.teldelin.Common.ImageCompressManager;
import com.teldelin.Common.MediaUtilManager;
import com.teldelin.Common.SaveMediaToPhotosAlbum;
import com.teldelin.FullscreenViewVideos.FullscreenViewVideosManager;
import com.teldelin.GaodeMap.GaodeMapManager;
import com.teldelin.GaodeMap.GaodeMapViewManager;
import com.teldelin.ImageEditor.CombineImageManager;
import com.teldelin.ImageEditor.PhotoEditorManager;
import com.teldelin.KeyBoard.ChatKeyBoardViewManager;
import com.teldelin.KeyBoard.CommentKeyBoardViewManager;
import com.teldelin.PostTextView.PostTextViewManager;
import com.teldelin.PreviewFileView.PreviewFileViewManager;
import com.teldelin.RNBlur.BlurViewManager;
import com.teldelin.RNBlur.VibrancyViewManager;
import com.teldelin.RNOverlay.RNOverlayManager;
import com.teldelin.TagImage.TagImageViewManager;
import com.teldelin.TagImage.TagUserManager;
import com.teldelin.WebSocket.WSManager;
import com.teldelin.ZipArchive.EmojiPathManager;
import com.teldelin.ZipArchive.ZipArchiveManager;
import com.teldelin.ZoomImageView.ZoomImageViewManager;
import com.teldelin.duiba.DuiBaManager;
import com.teldelin.fresco.TeldelinImagePipelineConfig;
import com.teldelin.textinput.TextInputExtManager;
import com.teldelin.webRtc.AppRtc.RCTWebRTCManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.appstate.AppStateModule;
import com.facebook.react.modules.clipboard.ClipboardModule;
import com.facebook.react.modules.dialog.DialogModule;
import com.facebook.react.modules.fresco.FrescoModule;
import com.facebook.react.modules.intent.IntentModule;
import com.facebook.react.modules.location.LocationModule;
import com.facebook.react.modules.netinfo.NetInfoModule;
import com.facebook.react.modules.network.NetworkingModule;
import com.facebook.react.modules.storage.AsyncStorageModule;
import com.facebook.react.modules.toast.ToastModule;
import com.facebook.react.modules.vibration.VibrationModule;
import com.facebook.react.modules.websocket.WebSocketModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.drawer.ReactDrawerLayoutManager;
import com.facebook.react.views.image.ReactImageManager;
import com.facebook.react.views.modal.ReactModalHostManager;
import com.facebook.react.views.picker.ReactDialogPickerManager;
import com.facebook.react.views.picker.ReactDropdownPickerManager;
import com.facebook.react.views.progressbar.ReactProgressBarViewManager;
import com.facebook.react.views.scroll.ReactHorizontalScrollViewManager;
import com.facebook.react.views.scroll.ReactScrollViewManager;
import com.facebook.react.views.swiperefresh.SwipeRefreshLayoutManager;
import com.facebook.react.views.switchview.ReactSwitchManager;
import com.facebook.react.views.text.ReactRawTextManager;
import com.facebook.react.views.text.ReactTextViewManager;
import com.facebook.react.views.text.ReactVirtualTextViewManager;
import com.facebook.react.views.textfrescosupport.FrescoBasedReactTextInlineImageViewManager;
import com.facebook.react.views.textinput.ReactTextInputManager;
import com.facebook.react.views.toolbar.ReactToolbarManager;
import com.facebook.react.views.view.ReactViewManager;
import com.facebook.react.views.viewpager.ReactViewPagerManager;
import com.facebook.react.views.webview.ReactWebViewManager;
import com.slowpath.actionsheet.ActionSheetModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class TeldelinReactPackage implements ReactPackage {
    /**
     * The FragmentActivity given to the modules and view managers that take one. It is set once in
     * the constructor, and the same instance is shared by all of them.
     */
    FragmentActivity mActivity;

    public TeldelinReactPackage(FragmentActivity activity) {
        mActivity = activity;
    }

    /**
     * Builds a new list on each call, and each module is constructed against the reactContext
     * passed in. Only modules added here are provided by this package, so a stock module left out
     * cannot be reached from JavaScript through it.
     */
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();

        // The networking module takes its client from TeldelinOkHttpClientProvider, the same
        // provider TeldelinUpdateManager.download uses. JavaScript requests and update downloads
        // are therefore configured in one place.
        modules.add(new NetworkingModule(reactContext, TeldelinOkHttpClientProvider.getOkHttpClient()));
        modules.add(new RNI18N(reactContext));
        modules.add(new LocalizableManager(reactContext));
        modules.add(new AudioPlayerManager(reactContext));
        modules.add(new OssFileManager(reactContext));

        // Stock React Native modules, each built directly from the context.
        modules.add(new AsyncStorageModule(reactContext));
        modules.add(new ClipboardModule(reactContext));
        modules.add(new DialogModule(reactContext));
        modules.add(new IntentModule(reactContext));
        modules.add(new LocationModule(reactContext));
        // Fresco gets its image pipeline setup from TeldelinImagePipelineConfig.getDefaultConfig,
        // called with the context and two null arguments. The Fresco-based inline image view
        // manager in createViewManagers depends on this pipeline.
        modules.add(new FrescoModule(reactContext, TeldelinImagePipelineConfig.getDefaultConfig(reactContext, null, null)));
        modules.add(new NetInfoModule(reactContext));
        modules.add(new WebSocketModule(reactContext));
        modules.add(new ToastModule(reactContext));

        // App-specific modules. Those built with mActivity receive the shared FragmentActivity,
        // and the rest get only the React context.
        modules.add(new WebPageParser(reactContext));
        modules.add(new AliPay(reactContext, mActivity));
        modules.add(new GaodeMapManager(reactContext));
        modules.add(new DebugInfoManager(reactContext));
        modules.add(new WSManager(reactContext));
        modules.add(new AddressBookManager(reactContext, mActivity));
        modules.add(new CombineImageManager(reactContext));
        modules.add(new RCTLinkingManager(reactContext));
        modules.add(new QRCodeCreate(reactContext));
        modules.add(new PictureSelectManager(reactContext));
        // HeadImagePickManager is registered as a module and also receives the activity.
        // HeadImageCropperManager, added further down, calls its static getTempFilePath and
        // cropImage.
        modules.add(new HeadImagePickManager(reactContext, mActivity));
        modules.add(new ActionSheetModule(reactContext, mActivity));
        modules.add(new LocalStorageReferenceManager(reactContext));
        modules.add(new PhotoEditorManager(reactContext));
        modules.add(new MediaUtilManager(reactContext));
        modules.add(new PostFinishManager(reactContext));
        modules.add(new TagUserManager(reactContext));
        modules.add(new ImageCompressManager(reactContext));
        modules.add(new PreviewVideoManager(reactContext));
        modules.add(new RCTIFlyAudioManager(reactContext));
        modules.add(new StatusBarMessage(reactContext, mActivity));
        modules.add(new ZipArchiveManager(reactContext));
        modules.add(new EmojiPathManager(reactContext));
        modules.add(new SocialShareManager(reactContext));
        modules.add(new EngooAlertViewManager(reactContext, mActivity));
        modules.add(new PhotoPickSheetManager(reactContext));
        // The stock vibration module is built from the context alone, like the framework modules
        // above.
        modules.add(new VibrationModule(reactContext));

        // More app modules; the ones that take the activity get the same shared instance.
        modules.add(new SaveMediaToPhotosAlbum(reactContext));
        modules.add(new QRCodeFeature(reactContext));
        modules.add(new TeldelinNSUserDefaultsManager(reactContext));
        modules.add(new ShareMenuModule(reactContext));
        modules.add(new TeldelinApplicationManager(reactContext, mActivity));
        modules.add(new EenUMengManager(reactContext));
        modules.add(new EenDeviceManager(reactContext));
        modules.add(new WebViewRemoveCached(reactContext));
        // The cropper receives the FragmentActivity as a plain Activity and keeps it to launch the
        // crop.
        modules.add(new HeadImageCropperManager(reactContext,mActivity));
        modules.add(new RCTWebRTCManager(reactContext,mActivity));
        modules.add(new DuiBaManager(reactContext, mActivity));
        modules.add(new SoftInputModeManager(reactContext, mActivity));
        modules.add(new SplashScreenManager(reactContext));
        modules.add(new MoveToBackManager(reactContext));
        modules.add(new EenPlaySysSound(reactContext));
        modules.add(new OpenFileManager(reactContext));
        modules.add(new TeldelinActionSheetManager(reactContext));
        // The stock app-state module, built from the context like the other framework modules.
        modules.add(new AppStateModule(reactContext));
        modules.add(new EenDetectorManager(reactContext));
        // Registers the module that downloads an APK, checks its MD5 and opens the installer.
        modules.add(new TeldelinUpdateManager(reactContext));

        return modules;
    }

    /**
     * Required by ReactPackage; the empty list means this package adds no JavaScript modules.
     */
    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    /**
     * Builds a new list on each call. Stock view managers come first, then the app's own. Those
     * that take the context or the activity get reactContext and the shared mActivity.
     */
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        List<ViewManager> viewManagers = new ArrayList<>();

        // The map view manager is built with no arguments, unlike most app view managers further
        // down.
        viewManagers.add(new GaodeMapViewManager());
        // Stock view managers with no-argument constructors.
        viewManagers.add(new ReactDrawerLayoutManager());
        viewManagers.add(new ReactHorizontalScrollViewManager());
        viewManagers.add(new ReactImageManager());
        viewManagers.add(new ReactProgressBarViewManager());
        viewManagers.add(new ReactRawTextManager());
        viewManagers.add(new ReactScrollViewManager());
        viewManagers.add(new ReactSwitchManager());
        viewManagers.add(new ReactTextInputManager());
        viewManagers.add(new ReactTextViewManager());
        viewManagers.add(new ReactToolbarManager());
        viewManagers.add(new ReactViewManager());
        viewManagers.add(new ReactViewPagerManager());
        // Inline images in text are drawn through Fresco, which relies on the FrescoModule
        // configured in createNativeModules.
        viewManagers.add(new FrescoBasedReactTextInlineImageViewManager());
        viewManagers.add(new ReactVirtualTextViewManager());
        viewManagers.add(new SwipeRefreshLayoutManager());
        viewManagers.add(new ReactWebViewManager());
        // The two keyboard view managers take both the context and the activity.
        viewManagers.add(new CommentKeyBoardViewManager(reactContext,mActivity));
        viewManagers.add(new ChatKeyBoardViewManager(reactContext,mActivity));
        // App view managers that take only the context.
        viewManagers.add(new BlurViewManager(reactContext));
        viewManagers.add(new VibrancyViewManager(reactContext));
        // The tag image view also takes the shared activity.
        viewManagers.add(new TagImageViewManager(reactContext,mActivity));
        viewManagers.add(new PostTextViewManager(reactContext));
        viewManagers.add(new FullscreenViewVideosManager(reactContext));
        viewManagers.add(new ChatsPlayAudioManager(reactContext));
        // Both picker modes are registered: dialog and dropdown.
        viewManagers.add(new ReactDialogPickerManager());
        viewManagers.add(new ReactDropdownPickerManager());
        viewManagers.add(new RNOverlayManager(reactContext));
        viewManagers.add(new ZoomImageViewManager());
        // The stock modal host, followed by the remaining app view managers with no-argument
        // constructors.
        viewManagers.add(new ReactModalHostManager());
        viewManagers.add(new PreviewFileViewManager());
        viewManagers.add(new TextInputExtManager());
        return viewManagers;
    }
}
