/*
 * A grid picker for images and videos. onCreateView starts an AlbumHelper scan, and its callback
 * passes albums keyed by folder path to onFetchData, which picks a default album and feeds that
 * album's items to AlbumImagesAdaptor. Tapping a cell toggles its item in mSelectedItems, an
 * ordered selection shared across albums, where a badge shows each item's index plus one. Done
 * splits the selection into image paths and video paths for the listener. The setters and
 * setPreSelectedData take effect only if they run before onCreateView, which reads them.
 */
package com.teldelin.pictureselect;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlbumFragment extends BaseFragment implements View.OnClickListener {
	private Button mBtnDone;
	private TextView mBtnChangeAlbum;
	private TextView mTvAlbumName;
	private AlbumImagesAdaptor mAdaptor;

	/**
	 * Folder path to that folder's items as delivered by the scan; it stays null until onFetchData
	 * runs.
	 */
	Map<String, List<AlbumHelper.Item>> mAllAlbums;
	/**
	 * Order matters: an item's badge number is its index here plus one, and the lists sent on Done
	 * keep this order.
	 */
	List<AlbumHelper.Item> mSelectedItems = new ArrayList<>();

	private String mSelectedAlBumPath;
	private int mOldBtnDoneColor;
	private PictureSelectActivity.SelectImagesListener mSelectImagesListener;
	/**
	 * Upper limit on selected items; a value of 1 switches taps to replace the current choice.
	 */
	private int mMaxNum = 30;
	private boolean mShowVideo = true;
	private boolean mAllowBothImageAndVideo = false;

	public void setSelectImagesListener(PictureSelectActivity.SelectImagesListener listener) {
		mSelectImagesListener = listener;
	}

	public void setMaxNum(int maxNum) {
		this.mMaxNum = maxNum;
	}

	public void setShowVideo(boolean val) {
		mShowVideo = val;
	}

	public void setAllowBothImageAndVideo(boolean val) {
		mAllowBothImageAndVideo = val;
	}

	/**
	 * Video paths take precedence; if any are present, image paths are ignored. Only paths whose
	 * files exist are added.
	 */
	public void setPreSelectedData(Intent intent) {
		ArrayList<String> videosTmp = intent.getStringArrayListExtra("videoPaths");
		if (videosTmp != null && !videosTmp.isEmpty()) {
			for (String path : videosTmp) {
				File file = new File(path);
				if (file.exists()) {
					mSelectedItems.add(new AlbumHelper.Item(path, true));
				}
			}
		} else {
			ArrayList<String> imagesTmp = intent.getStringArrayListExtra("imagePaths");
			if (imagesTmp != null && !imagesTmp.isEmpty()) {
				for (String path : imagesTmp) {
					File file = new File(path);
					if (file.exists()) {
						mSelectedItems.add(new AlbumHelper.Item(path, false));
					}
				}
			}
		}
	}

	private int mSelectedBtnDoneColor = Color.parseColor("#E62116");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((PictureSelectActivity) getActivity()).setBottomTabColor(Color.parseColor("#F5F0EB"));

		View view = inflater.inflate(R.layout.fragment_album, container, false);
		initBtns(view);
		mTvAlbumName = (TextView) view.findViewById(R.id.album_album_name);
		mTvAlbumName.setOnClickListener(this);
		initGridView(view);


		AlbumHelper helper = new AlbumHelper();
		helper.scanAllImages(getActivity(), getLoaderManager(), mShowVideo,
				new AlbumHelper.ScanImageListener() {
					@Override
					public void onFinish(Map<String, List<AlbumHelper.Item>> allAlbums) {
						onFetchData(allAlbums);
					}
				});
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		((PictureSelectActivity) getActivity()).setBottomTabColor(Color.parseColor("#5e2e2e2e"));
	}

	private void onFetchData(Map<String, List<AlbumHelper.Item>> allAlbums) {
		mAllAlbums = allAlbums;
		if (mAllAlbums == null || mAllAlbums.isEmpty()) {
			return;
		}
		// Prefers DCIM/Camera, then DCIM/100ANDRO, and otherwise the first key in the map's
		// iteration order.
		File DCIMFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File tmpFile = new File(DCIMFolder, "Camera");
		String defaultFolderPath = tmpFile.getAbsolutePath();
		tmpFile = new File(DCIMFolder, "100ANDRO");
		String defaultFolderPath2 = tmpFile.getAbsolutePath();


		if (mAllAlbums.containsKey(defaultFolderPath)) {
			setCurrentAlbum(defaultFolderPath);
		} else if (mAllAlbums.containsKey(defaultFolderPath2)) {
			setCurrentAlbum(defaultFolderPath2);
		} else {
			Set<String> folderPaths = mAllAlbums.keySet();
			setCurrentAlbum(folderPaths.iterator().next());
		}
	}

	private void initGridView(View view) {
		GridView gvImages = (GridView) view.findViewById(R.id.album_gv_images);
		mAdaptor = new AlbumImagesAdaptor();
		gvImages.setAdapter(mAdaptor);
	}

	private void initBtns(View view) {
		Button btnCancel = (Button) view.findViewById(R.id.album_btn_cancel);
		btnCancel.setOnClickListener(this);
		mBtnDone = (Button) view.findViewById(R.id.album_btn_done);
		mBtnDone.setOnClickListener(this);
		// Keeps the layout's own colour so Done can return to it when the selection becomes empty.
		mOldBtnDoneColor = mBtnDone.getCurrentTextColor();
		if (!mSelectedItems.isEmpty()) {
			mBtnDone.setTextColor(mSelectedBtnDoneColor);
		}
		mBtnChangeAlbum = (TextView) view.findViewById(R.id.album_btn_change_album);
		mBtnChangeAlbum.setOnClickListener(this);
	}

	private void setCurrentAlbum(String folderPath) {
		if (mAllAlbums == null || mAllAlbums.isEmpty()) {
			return;
		}
		mSelectedAlBumPath = folderPath;
		String folderName = AlbumHelper.getAlbumName(folderPath);
		mTvAlbumName.setText(folderName);
		// Cell references from the previous album are dropped; getView rebuilds them for the new
		// data.
		mAdaptor.setData(mAllAlbums.get(folderPath));
		mAdaptor.clearSelectedViews();
		mAdaptor.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.album_btn_done) {
			postSelectedImages();
		} else if (id == R.id.album_btn_cancel) {
			getActivity().finish();
		} else if (id == R.id.album_btn_change_album || id == R.id.album_album_name) {
			showAllAlbumDialog();
		}
	}

	private void showAllAlbumDialog() {
		if (mAllAlbums == null || mAllAlbums.isEmpty()) {
			return;
		}
		AllAlbumsDialogFragment dialog = new AllAlbumsDialogFragment();
		dialog.setAllAlbums(mAllAlbums, 0);
		dialog.setSelectedAlbumPath(mSelectedAlBumPath);
		dialog.setOnItemClickListener(new AllAlbumsDialogFragment.OnItemClickListener() {
			@Override
			public void onItemClick(String albumPath) {
				setCurrentAlbum(albumPath);
			}
		});

		// The change-album button's window y-position is passed on so the dialog can be placed
		// relative to it.
		int[] locaton = new int[2];
		mBtnChangeAlbum.getLocationInWindow(locaton);
		dialog.setLocationY(locaton[1]);
		dialog.show(getFragmentManager(), "AllAlbumsDialog");
	}

	/**
	 * Does nothing without a listener; each path list follows the selection order.
	 */
	private void postSelectedImages() {
		if (mSelectImagesListener != null) {
			ArrayList<String> selectedImages = new ArrayList<>();
			ArrayList<String> selectedVideos = new ArrayList<>();
			for (AlbumHelper.Item item : mSelectedItems) {
				if (item.isVideo) {
					selectedVideos.add(item.path);
				} else {
					selectedImages.add(item.path);
				}
			}
			mSelectImagesListener.onSelectImages(selectedImages, selectedVideos);
		}
	}

	static class ViewHolder {
		/**
		 * The adapter position this recycled cell currently shows; the click handler and
		 * updateNumMarks look up the item through it.
		 */
		int mPosition;
		ImageView mImageView;
		ImageView mVideoIcon;
		NumMarkView mNumMarkView;
		TextView mTvDuration;

		/**
		 * Calls setVisibility only when the value actually changes.
		 */
		void setNumMarkViewVisibility(int val) {
			if (mNumMarkView.getVisibility() != val) {
				mNumMarkView.setVisibility(val);
			}
		}
	}

	class AlbumImagesAdaptor extends BaseAdapter {
		private List<AlbumHelper.Item> mData;
		/**
		 * Cells that currently show a selected item, so their badges can be renumbered or hidden
		 * without a full refresh.
		 */
		private List<View> mSelectedViews;

		public void setData(List<AlbumHelper.Item> data) {
			mData = data;
		}

		public void clearSelectedViews() {
			if (mSelectedViews != null && !mSelectedViews.isEmpty()) {
				mSelectedViews.clear();
			}
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(parent.getContext(), R.layout.item_album_image, null);
				convertView.setTag(viewHolder);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewHolder holder = (ViewHolder) v.getTag();
						AlbumHelper.Item item = mData.get(holder.mPosition);
						// Deselecting hides this cell's badge and renumbers the others; for
						// example, removing item 1 of three makes the badges that read 2 and 3
						// read 1 and 2.
						if (mSelectedItems.contains(item)) {
							mSelectedItems.remove(item);
							holder.setNumMarkViewVisibility(View.GONE);
							if (mSelectedViews.contains(v)) {
								mSelectedViews.remove(v);
							}
							updateNumMarks();
						} else {
							// In single-choice mode, a tap on a different item clears the current
							// one, both its badge and the lists, before the new item is added.
							if (mMaxNum == 1 && mSelectedItems.size() == 1) {
								for (View tmpView : mSelectedViews) {
									ViewHolder tmpHolder = (ViewHolder) tmpView.getTag();
									tmpHolder.setNumMarkViewVisibility(View.GONE);
								}
								mSelectedItems.clear();
								mSelectedViews.clear();
							}

							// Checked after the single-choice reset, so with mMaxNum 1 a new tap
							// always gets through.
							if (mSelectedItems.size() >= mMaxNum) {
								Toast.makeText(v.getContext(), "超出可选图片张数", Toast.LENGTH_SHORT).show();
								return;
							}
							// When mixing is off, a video can be added only to an empty selection.
							if (!mAllowBothImageAndVideo && item.isVideo && !mSelectedItems.isEmpty()) {
								Toast.makeText(v.getContext(), "不能同时选择照片和视频", Toast.LENGTH_SHORT).show();
								return;
							}
							mSelectedItems.add(item);
							holder.setNumMarkViewVisibility(View.VISIBLE);
							holder.mNumMarkView.setNum(mSelectedItems.indexOf(item) + 1);
							if (!mSelectedViews.contains(v)) {
								mSelectedViews.add(v);
							}

							// When mixing is off, a selected video is delivered immediately,
							// without waiting for Done.
							if (!mAllowBothImageAndVideo && item.isVideo) {
								postSelectedImages();
							}
						}
						// The Done text colour shows whether anything is selected.
						mBtnDone.setTextColor(mSelectedItems.isEmpty() ?
								mOldBtnDoneColor : mSelectedBtnDoneColor);
					}
				});
				viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.item_album_image);
				viewHolder.mVideoIcon = (ImageView) convertView.findViewById(R.id.item_album_video_icon);
				viewHolder.mNumMarkView = (NumMarkView) convertView.findViewById(R.id.item_album_num_mark);
				viewHolder.mTvDuration = (TextView) convertView.findViewById(R.id.item_album_tv_duration);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.mPosition = position;
			AlbumHelper.Item item = mData.get(position);
			String imagePath = item.path;
			// Glide loads the file at this path into the cell, with the load bound to the
			// fragment.
			Glide.with(AlbumFragment.this).load(imagePath).into(viewHolder.mImageView);

			if (item.isVideo) {
				viewHolder.mVideoIcon.setVisibility(View.VISIBLE);
				viewHolder.mTvDuration.setVisibility(View.VISIBLE);
				viewHolder.mTvDuration.setText(AlbumHelper.formatDuration(item.duration));
			} else {
				viewHolder.mVideoIcon.setVisibility(View.GONE);
				viewHolder.mTvDuration.setVisibility(View.GONE);
			}


			// Created on the first getView call, which comes before any click handler can read the
			// list.
			if (mSelectedViews == null) {
				mSelectedViews = new ArrayList<>();
			}
			// A recycled cell may have shown another item before, so its badge is set or hidden
			// again and its entry in mSelectedViews is kept in step.
			int index = mSelectedItems.indexOf(item);
			if (index >= 0) {
				viewHolder.setNumMarkViewVisibility(View.VISIBLE);
				viewHolder.mNumMarkView.setNum(index + 1);
				if (!mSelectedViews.contains(convertView)) {
					mSelectedViews.add(convertView);
				}
			} else {
				viewHolder.setNumMarkViewVisibility(View.GONE);
				if (mSelectedViews.contains(convertView)) {
					mSelectedViews.remove(convertView);
				}

			}

			return convertView;
		}

		/**
		 * Skips cells whose stored position falls outside the current data.
		 */
		private void updateNumMarks() {
			for (View v : mSelectedViews) {
				ViewHolder holder = (ViewHolder) v.getTag();
				if (holder.mPosition < mData.size()) {
					AlbumHelper.Item item = mData.get(holder.mPosition);
					holder.setNumMarkViewVisibility(View.VISIBLE);
					holder.mNumMarkView.setNum(mSelectedItems.indexOf(item) + 1);
				}
			}
		}
	}
}
