/*
 * Shows one page of a three-page guide: a looping bundled video above a title, a description and
 * three indicator dots, chosen by the page number given to newInstance. onCreateView picks the
 * page's video URI and texts, registers the player listeners and posts the URI binding. Once the
 * player is prepared, fitVideo sizes the video to the frame's width. The prepared flag then lets
 * onResume and setMenuVisibility restart playback, while onPause, hidden menu visibility and
 * onDestroyView pause or stop it.
 */
package io.ixvabex.shield.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.ixvabex.shield.R;

public class PageFragment extends Fragment {

    /**
     * Key under which newInstance stores the page number in the arguments bundle, read back in
     * onCreateView.
     */
    private static final String ARG_PAGE_NUMBER = "page_number";

    /**
     * Video chosen in onCreateView and applied later by bindVideoIfNeeded.
     */
    private Uri pendingUri;
    /**
     * Set true by the prepared listener and cleared whenever a URI is bound. The start calls in
     * onResume and setMenuVisibility check it, so playback is never started on an unprepared
     * player.
     */
    private boolean prepared;
    private TextView titleTextView;
    private TextView descTextView;
    private FrameLayout videoFrame;
    private VideoView videoView;

    /**
     * Keeps the page number in the arguments so that it is available again when the fragment is
     * recreated.
     */
    public static PageFragment newInstance(int pageNumber) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_NUMBER, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.guide_page_b_pager_item, container, false);
        // Without arguments the page defaults to 0, the first page.
        int pageNumber = 0;
        if (getArguments() != null) {
            pageNumber = getArguments().getInt(ARG_PAGE_NUMBER);
        }
        videoFrame = rootView.findViewById(R.id.video_frame);
        videoView = rootView.findViewById(R.id.play_videoView);
        titleTextView = rootView.findViewById(R.id.text_title);
        descTextView = rootView.findViewById(R.id.text_desc);
        ImageView dotOne = rootView.findViewById(R.id.pager_one);
        ImageView dotTwo = rootView.findViewById(R.id.pager_two);
        ImageView dotThree = rootView.findViewById(R.id.pager_three);
        // Bundled raw resources serve as the guide videos
        String packageName = requireContext().getPackageName();
        Uri uri1 = Uri.parse("android.resource://" + packageName + "/" + R.raw.v1);
        Uri uri2 = Uri.parse("android.resource://" + packageName + "/" + R.raw.v2);
        Uri uri3 = Uri.parse("android.resource://" + packageName + "/" + R.raw.v3);
        // Page 0 gets v1 and a highlighted first dot, and page 1 gets v2 and a highlighted second
        // dot. Every other value, such as 2, 5 or -1, falls through to the third page.
        if (pageNumber == 0) {
            pendingUri = uri1;
            titleTextView.setText(R.string.guide_pager_one_title);
            descTextView.setText(R.string.guide_pager_one_content);
            dotOne.setImageResource(R.drawable.icon_indicator_point);
            dotTwo.setImageResource(R.drawable.ic_baseline_brightness);
            dotThree.setImageResource(R.drawable.ic_baseline_brightness);
        } else if (pageNumber == 1) {
            pendingUri = uri2;
            titleTextView.setText(R.string.guide_pager_two_title);
            descTextView.setText(R.string.guide_pager_two_content);
            dotOne.setImageResource(R.drawable.ic_baseline_brightness);
            dotTwo.setImageResource(R.drawable.icon_indicator_point);
            dotThree.setImageResource(R.drawable.ic_baseline_brightness);
        } else {
            pendingUri = uri3;
            titleTextView.setText(R.string.guide_pager_three_title);
            descTextView.setText(R.string.guide_pagerr_three_content);
            dotOne.setImageResource(R.drawable.ic_baseline_brightness);
            dotTwo.setImageResource(R.drawable.ic_baseline_brightness);
            dotThree.setImageResource(R.drawable.icon_indicator_point);
        }
        // Marks the player ready, loops it and sizes the video, but starts it only while the page
        // is visible or resumed, so pages prepared off screen stay still.
        videoView.setOnPreparedListener(mp -> {
            prepared = true;
            mp.setLooping(true);
            fitVideo(mp.getVideoWidth(), mp.getVideoHeight());
            if (getUserVisibleHint() || isResumed()) {
                mp.start();
            }
        });
        // Returning true reports the error as handled, so the player raises no error dialog; the
        // page simply shows no playback.
        videoView.setOnErrorListener((mp, what, extra) -> true);
        // Posting defers setting the URI until the view's message queue runs this, after
        // onCreateView has returned the view.
        videoView.post(this::bindVideoIfNeeded);
        return rootView;
    }

    private void bindVideoIfNeeded() {
        if (videoView != null && pendingUri != null) {
            // Clearing the flag first keeps onResume or a visibility change from starting playback
            // before the newly set URI is prepared.
            prepared = false;
            videoView.setVideoURI(pendingUri);
        }
    }

    private void fitVideo(int videoWidth, int videoHeight) {
        if (videoView == null || videoFrame == null || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        int frameWidth = videoFrame.getWidth();
        View parent = (View) videoFrame.getParent();
        // Falls back to the parent's width when the frame has not been measured yet.
        if (frameWidth <= 0 && parent != null) {
            frameWidth = parent.getWidth();
        }
        if (frameWidth <= 0) {
            // Not laid out yet; retry once the frame has a size
            videoFrame.post(() -> fitVideo(videoWidth, videoHeight));
            return;
        }
        // Example: a 1280x720 video in a 720-wide frame gives ratio 1.78 and height 405. A
        // 720x1280 video in that frame would be 1280 tall; with a 1200-high parent the cap is 696,
        // so height becomes 696 and width becomes round(696 × 0.5625) = 392.
        float ratio = (float) videoWidth / videoHeight;
        int height = Math.round(frameWidth / ratio);
        int width = frameWidth;
        // The 58% height cap applies only once the parent has a height.
        if (parent != null && parent.getHeight() > 0) {
            int maxHeight = Math.round(parent.getHeight() * 0.58f);
            if (height > maxHeight) {
                height = maxHeight;
                width = Math.round(height * ratio);
            }
        }

        // The video sits top-centred in the frame, and the frame fills the parent's width but
        // takes exactly the video's height.
        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(width, height);
        videoParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        videoView.setLayoutParams(videoParams);

        ViewGroup.LayoutParams frameParams = videoFrame.getLayoutParams();
        frameParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        frameParams.height = height;
        videoFrame.setLayoutParams(frameParams);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the player is not prepared yet, the prepared listener starts it instead, because
        // isResumed is then true.
        if (prepared && videoView != null) {
            videoView.start();
        }
    }

    @Override
    public void onPause() {
        if (videoView != null) {
            videoView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (videoView != null) {
            // Nulling the views makes any still-posted bindVideoIfNeeded or fitVideo retry return
            // early instead of touching a destroyed view.
            videoView.stopPlayback();
            videoView = null;
        }
        videoFrame = null;
        super.onDestroyView();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Covers calls that arrive before onCreateView or after onDestroyView, when there is no
        // player to control.
        if (videoView == null) {
            return;
        }
        if (!menuVisible) {
            videoView.pause();
        } else if (prepared) {
            videoView.start();
        }
    }
}
