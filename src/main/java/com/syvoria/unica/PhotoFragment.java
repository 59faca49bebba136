/*
 * Shows a pager with one page per AppState.photoCount. Each page draws its image from a base64
 * text file on disk, or shows a spinner, progress text or a decode error. Selecting a page whose
 * file is missing while connected locks paging, asks AppState.connection for that image and
 * records it in requestedPhoto. The public methods startDownload, updateDownloadProgress,
 * refreshCurrentPage and showDecodeError then update the page as data arrives, and
 * refreshCurrentPage or a failed decode unlocks paging. updateImagePath sets imagePath and
 * imageExists, which handleImageLoad and the other callers read, so it must run before them;
 * photoView and progressText are repointed to whichever page is being worked on.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syvoria.common.CustomPageTransformer;
import com.syvoria.common.DisableViewPager;
import com.syvoria.common.TouchImageView;
import com.syvoria.mymes.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Shows one photo page per AppState.photoCount. Each image is a base64 text file under
 * filesPath. Page views are tagged with the 1-based index that AppState.selectedIndex
 * uses, so findViewWithTag(selectedIndex) finds the current page.
 */
public class PhotoFragment extends Fragment {

	private DisableViewPager viewPager;
	private TouchImageView photoView;
	private TextView titleView;
	private View titleDivider;
	private TextView progressText;
	private Handler handler;
	private OnPhotoListener listener;

	public DisableViewPager getViewPager(){
		return viewPager;
	}

	/**
	 * Adds the bytes just received to downloadReceived and shows the share of downloadTotal. Example:
	 * downloadTotal 4000 and downloadReceived 1000 show 25%. Integer division truncates, so 999 of 4000
	 * shows 24%.
	 */
	public void updateDownloadProgress(int chunkLength){
		// The downloadTotal > 0 check keeps the division from dividing by zero before startDownload
		// has set a total.
		if (AppState.downloadTotal > 0) {
			// downloadReceived builds up across calls; startDownload resets it to 0 for each
			// image.
			AppState.downloadReceived += chunkLength;
			int percentage = AppState.downloadReceived * 100 / AppState.downloadTotal;
			String progress = getString(R.string.downloadImage) + " " + percentage + "%";
			// progressText stays null until a page has been made primary, or until error or
			// waiting text has set it.
			if (progressText != null) {
				progressText.setText(progress);
			}
		}
	}

	/**
	 * Sets ignorePageChange before moving to page 0, so the resulting onPageSelected only records
	 * the position and sends no request; selectedIndex -1 matches no page tag.
	 */
	public void clearImage(){
		listener.resetPhotoView();
		ignorePageChange = true;
		AppState.selectedIndex = -1;
		viewPager.setCurrentItem(0);
	}

	/**
	 * True while a decode error is being shown: showDecodeError sets it, and a successful load or
	 * startDownload clears it. Pages built while it is true show the error instead of the spinner.
	 */
	private boolean imageAvailable;
	private String imagePath;
	/**
	 * Result of the last updateImagePath: whether imagePath names a file that exists on disk.
	 */
	private boolean imageExists;
	/**
	 * The 0-based position from the last onPageSelected, reset to 0 in onCreateView.
	 */
	private int currentPosition;
	/**
	 * While true, onPageSelected records the position and returns without touching the selection,
	 * the title or any request.
	 */
	private boolean ignorePageChange;
	/**
	 * Saved and restored with instance state; refreshCurrentPage sets it and a new image request
	 * clears it.
	 */
	private boolean zoomVisible;


	/**
	 * Always clears imageExists first, so a stale true from another page never survives. With no
	 * zone (photoEventId < 0) the name comes from photoZone and pos is ignored. Otherwise it is
	 * pos_zone, e.g. pos 2 and zone 3 give "2_3_base64.bin".
	 */
	private void updateImagePath(int pos){
		imageExists = false;
		if (AppState.photoEventId < 0)
			imagePath = AppState.filesPath + AppState.photoZone + "_base64.bin";
		else
			imagePath = AppState.filesPath + pos + "_" + AppState.photoEventId + "_base64.bin";
		if (fileExists(imagePath)) {
			imageExists = true;
		}
	}

	private boolean fileExists(String path) {
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Joins the lines with no separator, so any line breaks in the base64 text are dropped before
	 * decoding.
	 */
	public static String readFileText(String path) throws IOException{
		BufferedReader br = new BufferedReader(new FileReader(path));
		String line;

		String returnStr = "";
		while ((line = br.readLine()) != null) {
			returnStr += line;
		}
		br.close();
		return returnStr;
	}

	/**
	 * Returns false when the file cannot be read, when its text is not base64 (e.g. a download cut
	 * short), or when the decoded bytes are not an image BitmapFactory can read. On success
	 * photoView shows the bitmap.
	 */
	private boolean loadImage(String path) {
		try {
			String encodedBitmap = readFileText(path);
			byte[] decodedBytes = Base64.decode(encodedBitmap, android.util.Base64.DEFAULT);
			if (decodedBytes == null)
				throw new IOException("error Base64.decode");
			Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
			if (bitmap == null)
				throw new IOException("error BitmapFactory.decodeByteArray");
			photoView.setImageBitmap(bitmap);
			return true;
		} catch (IOException | IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * With show true the image is hidden and the progress area is shown with its spinner; with
	 * false the image is shown and the whole area is hidden.
	 */
	private void setLoadingState(View slideView, boolean show){
		ImageView mainImage = (TouchImageView) slideView.findViewById(R.id.idPhotoToDisplay);
		LinearLayout progressArea = ((LinearLayout) slideView.findViewById(R.id.llPhotoProgress));
		ProgressBar progressBar = (ProgressBar) slideView.findViewById(R.id.pbPhotoProgress);
		if (!show){
			mainImage.setVisibility(View.VISIBLE);
			progressArea.setVisibility(View.GONE);
		}else{
			mainImage.setVisibility(View.GONE);
			progressArea.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	private void showWaitingText(){
		if (progressText != null)
			progressText.setText(getString(R.string.waitingCapturing));
	}

	private void updateTitle() {
		String title = getString(R.string.barPhoto) + " - " + AppState.selectedName;
		titleView.setText(title);
	}

	/**
	 * Leaves the loading state first and points photoView at this page's image view, because
	 * loadImage draws into photoView. A file that fails to load is deleted, so the next
	 * updateImagePath finds it missing and a later selection requests it again; the page then
	 * shows the decode error and paging is unlocked.
	 */
	private void handleImageLoad(View slideView){
		setLoadingState(slideView, false);
		photoView = (TouchImageView) slideView.findViewById(R.id.idPhotoToDisplay);
		boolean photoFound = loadImage(imagePath);
		if (!photoFound) {
			File file = new File(imagePath);
			if (file.delete()==false)
				Toast.makeText(getActivity().getApplicationContext(), "Error: cannot delete image file", Toast.LENGTH_SHORT).show();
			showDecodeError(slideView);
			viewPager.setPagingEnabled(true);
		} else{
			// A good image clears the error flag, so pages built afterwards no longer show the
			// decode error.
			imageAvailable = false;
		}
	}


	/**
	 * Sets imageAvailable and clears requestedPhoto even when no page view is found. With a null
	 * slideView the page tagged selectedIndex is used. The spinner is hidden but the progress area
	 * stays to show the error text, and progressText now points at that page.
	 */
	public void showDecodeError(View slideView){
		imageAvailable = true;
		AppState.connection.requestedPhoto = 0;
		if (slideView == null)
			slideView = viewPager.findViewWithTag(AppState.selectedIndex);
		if (slideView == null)
			return;
		ProgressBar progressBar = (ProgressBar) slideView.findViewById(R.id.pbPhotoProgress);
		progressText = (TextView) slideView.findViewById(R.id.pbPhotoProgressPercentage);
		ImageView mainImage = (TouchImageView) slideView.findViewById(R.id.idPhotoToDisplay);
		LinearLayout progressArea = ((LinearLayout) slideView.findViewById(R.id.llPhotoProgress));
		mainImage.setVisibility(View.GONE);
		progressArea.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		progressText.setVisibility(View.VISIBLE);
		String errorText = getString(R.string.decodingImageError);
		progressText.setText(errorText);
	}


	/**
	 * total is the size used as the divisor in updateDownloadProgress. A value of 0 is
	 * reported as a decode error. downloadReceived is reset before any progress arrives.
	 */
	public void startDownload(int total){
		// progressText is pointed at the current page before the total check, so both the error
		// and the later percentages appear there.
		progressText = (TextView) viewPager.findViewWithTag(AppState.selectedIndex).findViewById(R.id.pbPhotoProgressPercentage);
		if (total == 0) {
			showDecodeError(null);
			return;
		}
		imageAvailable = false;
		AppState.downloadReceived = 0;
		AppState.downloadTotal = total;
	}

	/**
	 * Reloads the selected page from its file and turns page-change handling back on. When the
	 * page view is not built it returns early, leaving zoomVisible and paging as they were. A
	 * failed load goes through showDecodeError, which sets requestedPhoto to 0, so zoomVisible
	 * then ends up true.
	 */
	public void refreshCurrentPage(){
		ignorePageChange = false;
		imageExists = false;
		View slideView = viewPager.findViewWithTag(AppState.selectedIndex);
		if (slideView == null)
			return;

		updateImagePath(AppState.selectedIndex);
		handleImageLoad(slideView);


		if (AppState.connection.requestedPhoto == 0) {
			zoomVisible = true;
		} else {
			zoomVisible = false;
		}
		viewPager.setPagingEnabled(true);
	}


	/**
	 * Both onAttach overloads make the same cast; whichever one runs sets listener.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnPhotoListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnPhotoListener");
		}

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Activity a;
		if (context instanceof Activity){
			a = (Activity) context;
			try {
				listener = (OnPhotoListener) a;
			} catch (ClassCastException e) {
				throw new ClassCastException(a.toString() + " must implement OnPhotoListener");
			}
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int visibility;
		// Title and divider are hidden in landscape and shown otherwise, going by the current
		// configuration.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			visibility =  View.GONE;
		}else{
			visibility =  View.VISIBLE;
		}
		titleView.setVisibility(visibility);
		titleDivider.setVisibility(visibility);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Any user-chosen orientation is allowed while this screen exists; onDestroy locks
		// portrait again when portrait_only is set.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
		handler = new Handler();
		View view = inflater.inflate(R.layout.photo_fragment, container, false);

		viewPager = (DisableViewPager) view.findViewById(R.id.view_pager_photo_slide);
		// After a restore, paging is unlocked only when connected and no photo request is
		// outstanding, meaning requestedPhoto is 0.
		if (savedInstanceState != null){
			imageAvailable = savedInstanceState.getBoolean("avail", false);
			zoomVisible = savedInstanceState.getBoolean("zoom_vis", false);
			ignorePageChange = false;
			if (listener.getConnectionStatus() == ConnectionState.isConnected && AppState.connection.requestedPhoto == 0){
				viewPager.setPagingEnabled(true);
			}else {
				viewPager.setPagingEnabled(false);
			}
		} else {
			// On a fresh start, page changes are ignored and paging stays locked until
			// refreshCurrentPage runs or a decode fails.
			zoomVisible = false;
			ignorePageChange = true;
			imageAvailable = false;
			viewPager.setPagingEnabled(false);
		}
		// Cleared before the adapter builds pages, and each page calls updateImagePath.
		imageExists = false;
		PhotoPagerAdapter adapter = new PhotoPagerAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setPageTransformer(true, new CustomPageTransformer());
		CirclePageIndicator indicator = (CirclePageIndicator) view
				.findViewById(R.id.titlesphoto);

		indicator.setViewPager(viewPager);

		final PageChangeListener pageListener = new PageChangeListener();
		// The listener goes on the indicator, which setViewPager has tied to the pager, and it
		// receives page changes through the indicator.
		indicator.setOnPageChangeListener(pageListener);

		Resources res = getResources();
		float density = res.getDisplayMetrics().density;
		indicator.setFillColor(getResources().getColor(R.color.light_blue));
		indicator.setStrokeColor(Color.WHITE);
		indicator.setStrokeWidth(1.0F);
		// A radius of 6 dp converted to pixels; for example, density 2.0 gives 12 px.
		indicator.setRadius(6.0F * density);
		// A single zone photo (photoEventId < 0) hides the indicator.
		if (AppState.photoEventId < 0)
			indicator.setVisibility(View.GONE);
		else
			indicator.setVisibility(View.VISIBLE);

		titleView = (TextView) view.findViewById(R.id.photoTitle);
		titleDivider = view.findViewById(R.id.photoTitleDiv);
		currentPosition = 0;

		// Needs titleView, which is found just above.
		updateTitle();

		view.post(new Runnable() {
			@Override
			public void run() {
			}
		});

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (getResources().getBoolean(R.bool.portrait_only)){
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppState.currentScreen = Screen.PHOTO;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys match the ones read back in onCreateView.
		outState.putBoolean("avail", imageAvailable);
		outState.putBoolean("zoom_vis", zoomVisible);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}


	private class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The page count is read from AppState on every call.
			return AppState.photoCount;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			View sheetView = (View) object;
			// progressText follows the page the pager treats as current, so percentage updates
			// land on the visible page.
			progressText = (TextView) sheetView.findViewById(R.id.pbPhotoProgressPercentage);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View slideView = inflater.inflate(R.layout.photo_slide_pager, container, false);
			// Tags are 1-based to match selectedIndex and the photo part of the file names.
			int photoIndex = position + 1;
			slideView.setTag(photoIndex);
			updateImagePath(photoIndex);
			// A page loads its file only when the file exists and is not the photo still being
			// requested. For example, with requestedPhoto 1, position 0 (tag 1) shows the loading
			// state even if its file is present.
			if (imageExists && AppState.connection.requestedPhoto != photoIndex){
				handleImageLoad(slideView);
			} else if (imageAvailable)
				showDecodeError(slideView);
			else {
				setLoadingState(slideView, true);
				// For a zone photo the waiting text takes the place of the percentage.
				if (AppState.photoEventId < 0){
					progressText = (TextView) slideView.findViewById(R.id.pbPhotoProgressPercentage);
					showWaitingText();
				}
			}

			container.addView(slideView);
			return slideView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key object.
			return object == view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
	private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

		// This method will be invoked when a new page becomes selected.
		@Override
		public void onPageSelected(int position) {
			// The position is recorded even when the change is ignored.
			currentPosition = position;
			if (ignorePageChange) return;
			// Converts the 0-based position to a 1-based index: position 2 gives selectedIndex 3
			// and, with event 7, the file "3_7_base64.bin".
			AppState.selectedIndex = position + 1;
			updateImagePath(AppState.selectedIndex);
			updateTitle();

			// instantiateItem has already drawn pages whose file exists, so only a missing file
			// leads to a request.
			if (!imageExists) {
				if (listener.getConnectionStatus() == ConnectionState.isConnected) {
					// Paging stays locked while the request is pending.
					viewPager.setPagingEnabled(false);
					// The request fields are filled before historyRequestImageIndex and
					// requestedPhoto is set after it; FilePathImage uses the same name pattern as
					// updateImagePath.
					AppState.connection.ReqOrder = Integer.toString(AppState.selectedIndex);
					AppState.connection.ReqValue = "";
					AppState.connection.FilePathImage = AppState.filesPath + AppState.selectedIndex + "_" + AppState.photoEventId + "_base64.bin";
					AppState.connection.historyRequestImageIndex();
					AppState.connection.requestedPhoto = AppState.selectedIndex;
					zoomVisible = false;

				} else {
					Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	public interface OnPhotoListener {
		public ConnectionState getConnectionStatus();
		public void resetPhotoView();
	}
}
