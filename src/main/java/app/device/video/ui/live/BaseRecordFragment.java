/*
 * Gives the video fragments a shared base. On attach it hands the context to MediaStorage, and on
 * each orientation (the first one through initPlayback, later ones through onConfigurationChanged)
 * it hides or shows the action bar and the fullscreen flag. Subclasses fill playWindows,
 * windowContainer, windowListener and playMessageView. prepareStream and updateChannel then clear
 * and show a stream's stop message over the video, or use a toast instead. onDestroyView restores
 * the bars and frees the orientation.
 */
package app.device.video.ui.live;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.device.video.util.media.MediaStorage;

import com.lechange.opensdk.listener.LCOpenSDK_EventListener;
import com.lechange.opensdk.media.LCOpenSDK_PlayWindow;

import java.util.ArrayList;

/**
 * What the live view and the playback share: their play windows and the view that holds them, the
 * player's listener, a handler on the main thread, the toasts, the message shown over the video and
 * the switch between portrait and full screen landscape.
 */
public class BaseRecordFragment extends Fragment {
    protected ArrayList<LCOpenSDK_PlayWindow> playWindows = new ArrayList<>();
    /** Holds the play windows; each fragment sizes it to the screen. */
    protected ViewGroup windowContainer;
    protected LCOpenSDK_EventListener windowListener;
    /**
     * Bound to the main looper, so whatever is posted to it runs on the UI thread, whichever
     * thread posts it.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /** Over the video: why a stream stopped. */
    protected TextView playMessageView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // MediaStorage keeps only the application context, so this activity is not held by it.
        MediaStorage.init(context);
    }

    /** The windows start in the screen's orientation. */
    protected void initPlayback() {
        // Needed at setup because onConfigurationChanged fires only on a change, not for the
        // orientation the screen starts in.
        onOrientationChanged(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onOrientationChanged(newConfig);
    }

    /** Landscape is full screen. */
    protected void onOrientationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            onLandscapeMode();
        else
            onPortraitMode();
    }

    /** Full screen: no action bar and no status bar. */
    protected void onLandscapeMode() {
        // The cast requires an AppCompatActivity host; the bar is null under a theme without one.
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (bar != null)
            bar.hide();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected void onPortraitMode() {
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (bar != null)
            bar.show();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Leaving the video gives the other screens back their bars and orientation. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Called directly, not through onOrientationChanged, so the bars come back even while the
        // phone is still in landscape.
        onPortraitMode();
        // Drops any orientation the activity was asked to keep while this view was shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** Clears the message of the last stream before a new one opens. */
    protected void prepareStream() {
        playMessageView.setVisibility(View.GONE);
    }

    /** Shows why the channel's stream stopped over the video, or as a toast where there is no message view. */
    protected void updateChannel(int resId) {
        // Without an overlay, the same string resource becomes a short toast.
        if (playMessageView == null) {
            toast(resId);
            return;
        }
        playMessageView.setText(resId);
        playMessageView.setVisibility(View.VISIBLE);
    }

    protected void toast(int resId) {
        toast(getString(resId));
    }

    protected void toast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /** A toast with the image of the job it tells of beside its text. */
    protected void toastWithImg(String text, int imageResId) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.DKGRAY);
        view.setCompoundDrawablesWithIntrinsicBounds(imageResId, 0, 0, 0);
        // These paddings are raw pixels, not dp.
        view.setCompoundDrawablePadding(8);
        view.setPadding(16, 16, 16, 16);
        // Built with a custom view instead of makeText, so the image can sit left of the text.
        Toast toast = new Toast(getContext());
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
