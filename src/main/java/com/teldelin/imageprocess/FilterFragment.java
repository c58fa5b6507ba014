/*
 * Shows the activity's current image in a GPUImageView, with a horizontal strip of filter previews
 * below it; tapping a preview sets that filter on the view. initData renders the previews once,
 * from a copy shrunk to at most 256 px on its longer side. Confirming renders the full-size
 * filtered bitmap on a worker thread. It then hands the result to the activity on the UI thread,
 * resets the view to an identity filter and rebuilds the previews from the new image.
 * mSelectedPosition is shared by the click listener, adapter binding and done button, and index 0
 * (Original) means there is nothing to apply.
 */
package com.teldelin.imageprocess;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBoxBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageDilationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGlassSphereFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHazeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;
import jp.co.cyberagent.android.gpuimage.GPUImageSwirlFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class FilterFragment extends ImageProcessFragment {

    private RecyclerView mRvFilters;
    private List<FilterEffect> mFilterEffects;
    private FilterAdaptor mFilterAdaptor;
    /**
     * Index into mFilterEffects of the active filter, set by initData and the item click listener.
     */
    private int mSelectedPosition;
    private GPUImageView mGivImage;

    private static final int TEXT_VIEW_BG_COLOR_SELECTED = Color.parseColor("#29BBF1");
    private static final int TEXT_VIEW_TEXT_COLOR_SELECTED = 0xFFFFFFFF;
    private static final int TEXT_VIEW_BG_COLOR_NORMAL = 0;
    private static final int TEXT_VIEW_TEXT_COLOR_NORMAL = Color.parseColor("#929292");
    /**
     * Longest side in pixels allowed for preview bitmaps.
     */
    private static final float THUMBNAIL_SIZE = 256;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filter_fragment, container, false);

        mGivImage = (GPUImageView) view.findViewById(R.id.filter_img);
        mGivImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        mGivImage.setBackgroundColor(255, 255, 255);
        mGivImage.setImage(mImageProcessActivity.getImage());

        // Must run before the next line, which reads mFilterEffects.
        initData();
        mGivImage.setFilter(mFilterEffects.get(mSelectedPosition).getFilter());

        mRvFilters = (RecyclerView) view.findViewById(R.id.filter_rv_filters);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(OrientationHelper.HORIZONTAL);
        mRvFilters.setLayoutManager(layoutManager);
        mFilterAdaptor = new FilterAdaptor();
        mFilterAdaptor.setOnItemClickListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view) {
                int position = mRvFilters.getChildAdapterPosition(view);
                // Tapping the already selected item does nothing.
                if (position != mSelectedPosition) {
                    FilterViewHolder viewHolder = (FilterViewHolder) mRvFilters.getChildViewHolder(view);
                    viewHolder.tv.setBackgroundColor(TEXT_VIEW_BG_COLOR_SELECTED);
                    mSelectedPosition = position;

                    mGivImage.setBackgroundColor(255, 255, 255);
                    mGivImage.setFilter(mFilterEffects.get(mSelectedPosition).getFilter());
                    // Rebinding every item moves the highlight: the old item falls back to the
                    // normal colours and the new one gets the selected text colour.
                    mFilterAdaptor.notifyDataSetChanged();
                }
            }
        });
        mRvFilters.setAdapter(mFilterAdaptor);
        // A 20 px gap between items.
        mRvFilters.addItemDecoration(new SpaceItemDecoration(20));
        return view;
    }

    private void initData() {
        mSelectedPosition = 0;
        Bitmap img = mImageProcessActivity.getImage();
        // A 1024x768 image gives max(4,3)=4 and a 256x192 preview; a 200x100 image gives 0.78, so
        // it is used unscaled.
        float scale = Math.max(img.getWidth() / THUMBNAIL_SIZE, img.getHeight() / THUMBNAIL_SIZE);
        if (scale > 1) {
            img = Bitmap.createScaledBitmap(img, (int) (img.getWidth() / scale), (int) (img.getHeight() / scale), true);
        }
        mFilterEffects = new ArrayList<>();
        // The order of adds sets the list order, and Original must stay first because index 0
        // means no change; Hue, Dilation, GlassSphere and Swirl are not offered.
        mFilterEffects.add(new FilterEffect(img, FilterType.Original));
        mFilterEffects.add(new FilterEffect(img, FilterType.Brightness));
        mFilterEffects.add(new FilterEffect(img, FilterType.ColorInvert));
        mFilterEffects.add(new FilterEffect(img, FilterType.GaussianBlur));
        mFilterEffects.add(new FilterEffect(img, FilterType.BoxBlur));
        mFilterEffects.add(new FilterEffect(img, FilterType.Sepia));
        mFilterEffects.add(new FilterEffect(img, FilterType.Sketch));
        mFilterEffects.add(new FilterEffect(img, FilterType.Toon));
        mFilterEffects.add(new FilterEffect(img, FilterType.Grayscale));
        mFilterEffects.add(new FilterEffect(img, FilterType.Contrast));
        mFilterEffects.add(new FilterEffect(img, FilterType.Gamma));
        mFilterEffects.add(new FilterEffect(img, FilterType.Sharpen));
        mFilterEffects.add(new FilterEffect(img, FilterType.SobelEdgeDetection));
        mFilterEffects.add(new FilterEffect(img, FilterType.Emboss));
        mFilterEffects.add(new FilterEffect(img, FilterType.Posterize));
        mFilterEffects.add(new FilterEffect(img, FilterType.Haze));

        // Only the scaled copy is recycled, never the activity's bitmap; each preview is a
        // separate rendered bitmap.
        if (scale > 1) {
            img.recycle();
        }
    }

    @Override
    public String getTitle() {
        return "预览";
    }

    @Override
    public boolean onBtnDoneClicked() {
        // false means nothing to apply; true means processing has started and finishes
        // asynchronously.
        if (mSelectedPosition == 0) {
            return false;
        } else {
            mImageProcessActivity.showProgressDialog();
            new Thread() {
                @Override
                public void run() {
                    // Full-size rendering runs off the UI thread, and the result is then used on
                    // the UI thread.
                    final Bitmap newImg = mGivImage.getGPUImage().getBitmapWithFilterApplied();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mGivImage.setBackgroundColor(255, 255, 255);
                            mGivImage.setImage(newImg);

                            mImageProcessActivity.setImage(newImg);
                            // The filtered bitmap is now the base image, so an identity filter
                            // keeps the effect from being applied twice.
                            mGivImage.setFilter(new GPUImageFilter());
                            // Resets mSelectedPosition to 0 and rebuilds the previews from the new
                            // image, so the scroll goes back to Original.
                            initData();
                            mFilterAdaptor.notifyDataSetChanged();
                            mRvFilters.scrollToPosition(mSelectedPosition);
                            System.gc();
                            mImageProcessActivity.dismissProgressDialog();
                        }
                    });
                }
            }.start();
        }
        return true;
    }

    /**
     * Receives the clicked item view; the listener works out the adapter position itself.
     */
    interface OnRecyclerViewItemClickListener {
        void onItemClick(View view);
    }

    /**
     * Acts as the single click listener for every item view and forwards clicks to the fragment's
     * listener.
     */
    class FilterAdaptor extends RecyclerView.Adapter<FilterViewHolder> implements View.OnClickListener {

        private OnRecyclerViewItemClickListener mOnItemClickListener = null;

        public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
            mOnItemClickListener = listener;
        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_filter_list, parent, false);
            view.setOnClickListener(this);
            return new FilterViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FilterViewHolder holder, int position) {
            FilterEffect filter = mFilterEffects.get(position);
            holder.iv.setImageBitmap(filter.getFilteredImg());
            holder.tv.setText(filter.getTitle());
            // Binding sets both colours either way, because recycled holders keep the previous
            // item's styling.
            if (position == mSelectedPosition) {
                holder.tv.setBackgroundColor(TEXT_VIEW_BG_COLOR_SELECTED);
                holder.tv.setTextColor(TEXT_VIEW_TEXT_COLOR_SELECTED);
            } else {
                holder.tv.setBackgroundColor(TEXT_VIEW_BG_COLOR_NORMAL);
                holder.tv.setTextColor(TEXT_VIEW_TEXT_COLOR_NORMAL);
            }
        }

        @Override
        public int getItemCount() {
            return mFilterEffects.size();
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(v);
            }
        }
    }

    class FilterViewHolder extends RecyclerView.ViewHolder {
        public ImageView iv;
        public TextView tv;

        public FilterViewHolder(View itemView) {
            super(itemView);
            iv = (ImageView) itemView.findViewById(R.id.item_filter_list_iv);
            tv = (TextView) itemView.findViewById(R.id.item_filter_list_tv);
        }
    }

    class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpaceItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Adds right spacing after every item except the last.
            if (parent.getChildAdapterPosition(view) != mFilterEffects.size() - 1) {
                outRect.right = space;
            }
        }
    }

    /**
     * Each constant carries the title shown under its preview; the declaration order has no effect
     * on the list order.
     */
    enum FilterType {
        Original("原始"),
        Contrast("对比度"),
        Gamma("伽玛线"),
        ColorInvert("反色"),
        Hue("色度"),
        Brightness("明亮"),
        Sharpen("锐化"),
        SobelEdgeDetection("Sobel边缘"),
        Emboss("浮雕"),
        Posterize("色调分离"),
        Dilation("边缘模糊"),
        Sketch("素描"),
        Toon("卡通"),
        GlassSphere("水晶球"),
        Haze("朦胧加暗"),
        Swirl("漩涡"),
        BoxBlur("盒状模糊"),
        GaussianBlur("高斯模糊"),
        Sepia("怀旧"),
        Grayscale("黑白");

        String name;

        FilterType(String name) {
            this.name = name;
        }

        String getName() {
            return name;
        }
    }

    /**
     * Renders its preview once, in the constructor; the filter is created lazily and cached, so
     * the preview and the live view share one instance.
     */
    class FilterEffect {
        private Bitmap mFilteredImg;
        private GPUImageFilter filter;
        private FilterType filterType;

        public FilterEffect(Bitmap img, FilterType type) {
            filterType = type;
            init(img);
        }

        private void init(Bitmap img) {
            GPUImage gpuImage = new GPUImage(getActivity());
            // getFilter creates and caches the filter here, before the image is set and rendered.
            gpuImage.setFilter(getFilter());
            gpuImage.setImage(img);
            mFilteredImg = gpuImage.getBitmapWithFilterApplied();
        }

        public Bitmap getFilteredImg() {
            return mFilteredImg;
        }

        public String getTitle() {
            return filterType.getName();
        }

        /**
         * Returns the cached filter if there is one; otherwise it builds it from filterType, using
         * explicit strengths for Contrast 2.0, Hue 90, Brightness 0.2 and Sharpen 2.0 and library
         * defaults for the rest.
         */
        public GPUImageFilter getFilter() {
            if (filter != null) {
                return filter;
            }
            switch (filterType) {
                case Original:
                    filter = new GPUImageFilter();
                    break;
                case Contrast:        //对比度
                    filter = new GPUImageContrastFilter(2.0f);
                    break;
                case Gamma:        //伽玛线
                    filter = new GPUImageGammaFilter();
                    break;
                case ColorInvert:        //反色
                    filter = new GPUImageColorInvertFilter();
                    break;
                case Hue:        //色度
                    filter = new GPUImageHueFilter(90.0f);
                    break;
                case Brightness:        //明亮
                    filter = new GPUImageBrightnessFilter(0.2f);
                    break;
                case Grayscale:        //黑白
                    filter = new GPUImageGrayscaleFilter();
                    break;
                case Sharpen:        //锐化
                    filter = new GPUImageSharpenFilter(2.0f);
                    break;
                case SobelEdgeDetection:        //Sobel边缘
                    filter = new GPUImageSobelEdgeDetection();
                    break;
                case Emboss:        //浮雕
                    filter = new GPUImageEmbossFilter();
                    break;
                case Posterize:        //色调分离
                    filter = new GPUImagePosterizeFilter();
                    break;
                case Dilation:        //边缘模糊
                    filter = new GPUImageDilationFilter();
                    break;
                case Sketch:        //素描
                    filter = new GPUImageSketchFilter();
                    break;
                case Toon:        //卡通
                    filter = new GPUImageToonFilter();
                    break;
                case GlassSphere:        //水晶球
                    filter = new GPUImageGlassSphereFilter();
                    break;
                case Haze:        //朦胧加暗
                    filter = new GPUImageHazeFilter();
                    break;
                case Swirl:        //漩涡
                    filter = new GPUImageSwirlFilter();
                    break;
                case BoxBlur:        //盒状模糊
                    filter = new GPUImageBoxBlurFilter();
                    break;
                case Sepia:        //怀旧
                    filter = new GPUImageSepiaFilter();
                    break;
                case GaussianBlur:        //高斯模糊
                    filter = new GPUImageGaussianBlurFilter();
                    break;
                // Every constant has its own case, so this identity fallback only covers values
                // added to the enum later without a case.
                default:
                    filter = new GPUImageFilter();
            }
            return filter;
        }
    }
}
