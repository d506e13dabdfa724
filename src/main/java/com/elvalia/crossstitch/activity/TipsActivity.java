/*
 * Tutorial pager with one page per Pages constant, each showing a title, a message and a looping
 * raw video, with a dot marking the current page. initViews binds the dots into the Pages
 * constants, and the adapter stores each page's VideoView there too, so the page-change, lifecycle
 * and media callbacks all reach the views through that shared enum. The selected page plays while
 * the others pause; after any playback error, a fallback mode reloads the selected video and stops
 * the rest. Next and skip finish this screen and open CrossStitchActivity with the same extras.
 */
package com.elvalia.crossstitch.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.Settings;

public class TipsActivity extends BaseActivity implements ViewPager.OnPageChangeListener,View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  private ViewPager viewPager;
  private Pages[] pages;
  private View nextButton, skipButton;
  private PagerAdapter pagerAdapter;
  private boolean firstLaunch;

  /**
   * Set by onError; once true, page changes reload and restart the selected video from its URI and
   * stop the others, rather than pausing them.
   */
  private boolean videoFallback = false;

  @Override protected int getLayoutId() {
    return R.layout.activity_tips;
  }

  @Override protected void setupToolbarTitle() {
    toolbar.setTitle("");
  }

  @Override
  public boolean hasToolbar() {
    return true;
  }

  @Override protected void initViews() {
    viewPager = (ViewPager) findViewById(R.id.view_pager);
    pages = Pages.values();
    for (Pages p : pages) {
      p.setPoint(findViewById(p.getPointId()));
    }
    // The first page starts selected by hand, since onPageSelected is not called for the initial
    // item.
    pages[0].getPoint().setSelected(true);
    nextButton = findViewById(R.id.next);
    skipButton = findViewById(R.id.skip);
    nextButton.setOnClickListener(this);
    skipButton.setOnClickListener(this);
  }

  @Override protected void initData() {
    Settings.firstTip = false;
    firstLaunch = getIntent().getBooleanExtra("first", false);
    // With "first" true the up arrow is hidden, so the user leaves through next or skip; otherwise
    // both buttons are hidden.
    if (firstLaunch) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    } else {
      skipButton.setVisibility(View.INVISIBLE);
      nextButton.setVisibility(View.INVISIBLE);
    }
    // A limit of 5 is more than the four pages, so every page stays instantiated and each Pages
    // entry keeps a live VideoView for onPageSelected and onError.
    viewPager.setOffscreenPageLimit(5);
    pagerAdapter = new PagerAdapter() {
      @Override
      public boolean isViewFromObject(View objView, Object obj) {
        return objView == obj;
      }

      @Override
      public int getCount() {
        return pages.length;
      }

      @Override
      public Object instantiateItem(ViewGroup container, int position) {
        View layout = inflater.inflate(R.layout.tips_item, container, false);

        VideoView videoView = (VideoView) layout.findViewById(R.id.video_view);
        videoView.setVideoURI(Uri.parse("android.resource://" + AppSettings.packageName + "/" + pages[position].getRaw()));
        videoView.setOnCompletionListener(TipsActivity.this);
        videoView.setOnErrorListener(TipsActivity.this);
        pages[position].setVideoView(videoView);

        TextView titleView = (TextView) layout.findViewById(R.id.title);
        titleView.setText(pages[position].getTitle());
        TextView messageView = (TextView) layout.findViewById(R.id.message);
        messageView.setText(pages[position].getMessage());
        // Only the first page plays on creation; the others start when they are selected.
        if (position == 0) {
          videoView.start();
        }
        container.addView(layout);
        return layout;
      }
    };
    viewPager.setAdapter(pagerAdapter);
    viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
    viewPager.addOnPageChangeListener(this);
    if (pages[0].getVideoView() != null) {
      pages[0].getVideoView().start();
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  /**
   * Walks every page so that exactly one dot is selected and only the chosen page's video runs. In
   * normal mode videos are paused and resumed in place; in fallback mode they are stopped and
   * reloaded from their URI.
   */
  @Override
  public void onPageSelected(int position) {
    for (int i = 0; i < pages.length; i++) {
      Pages page = pages[i];
      if (i == position) {
        page.getPoint().setSelected(true);
        if (page.getVideoView() != null) {
          if (videoFallback) {
            pages[i].getVideoView().setVideoURI(Uri.parse("android.resource://" + AppSettings.packageName + "/" + pages[i].getRaw()));
            pages[i].getVideoView().start();
          } else {
            page.getVideoView().start();
          }
        }
      } else {
        page.getPoint().setSelected(false);
        if (page.getVideoView() != null) {
          if (videoFallback) {
            page.getVideoView().stopPlayback();
          } else {
            page.getVideoView().pause();
          }
        }
      }
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  @Override
  protected void onResume() {
    super.onResume();
    // Keeps only the current page's video in step with the activity lifecycle, resuming here and
    // pausing in onPause.
    if (pages[viewPager.getCurrentItem()].getVideoView() != null) {
      pages[viewPager.getCurrentItem()].getVideoView().start();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (pages[viewPager.getCurrentItem()].getVideoView() != null) {
      pages[viewPager.getCurrentItem()].getVideoView().pause();
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(0, R.anim.activity_bottom_out);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    for (Pages p : pages) {
      if (p.getVideoView() != null) {
        p.getVideoView().stopPlayback();
      }
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.next:
        // On the last page, index pages.length - 1 (3 of four), next opens the editor; otherwise
        // it scrolls smoothly to the following page.
        if (viewPager.getCurrentItem() == pages.length - 1) {
          openEditor();
        } else {
          viewPager.setCurrentItem(viewPager.getCurrentItem()+1, true);
        }
        break;
      case R.id.skip:
        openEditor();
        break;
    }
  }

  private void openEditor() {
    // Finishing first takes this screen off the back stack, so back from the editor does not
    // return here.
    finish();
    Intent intent = new Intent(TipsActivity.this, CrossStitchActivity.class);
    // Forwards the launch extras, including "first", to the editor.
    intent.putExtras(getIntent().getExtras());
    startActivity(intent);
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    // After the first play ends, the video restarts and looping is turned on, so later plays
    // repeat without more completion callbacks.
    mediaPlayer.start();
    mediaPlayer.setLooping(true);
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    // Returning true marks the error as handled, so the completion listener is not called for it.
    // The current page is reloaded and played, and the others are stopped.
    videoFallback = true;
    for (int j = 0; j < pages.length; j++) {
      if (j != viewPager.getCurrentItem()) {
        pages[j].getVideoView().stopPlayback();
      } else {
        pages[j].getVideoView().setVideoURI(Uri.parse("android.resource://" + AppSettings.packageName + "/" + pages[j].getRaw()));
        pages[j].getVideoView().start();
      }
    }
    return true;
  }

  /**
   * One constant per tutorial page, in display order, pairing title, message, raw video and dot id
   * with views bound at run time; all four pass null for point and videoView.
   */
  private enum Pages {
    PAGER_1(R.string.tip_title_1, R.string.tip_message_1, R.raw.click, R.id.point1, null, null),
    PAGER_2(R.string.tip_title_2, R.string.tip_message_2, R.raw.move, R.id.point2, null, null),
    PAGER_3(R.string.tip_title_3, R.string.tip_message_3, R.raw.fill, R.id.point3, null, null),
    PAGER_4(R.string.tip_title_4, R.string.tip_message_4, R.raw.unpick, R.id.point4, null, null);

    /**
     * Enum constants are single shared instances, so point and videoView hold the views of the
     * latest TipsActivity and are reassigned by each new one.
     */
    private int title;
    private int message;
    private int pointId;
    private VideoView videoView;
    private View point;
    private int raw;

    Pages(int title, int message, int raw, int pointId, View point, VideoView videoView) {
      this.title = title;
      this.message = message;
      this.raw = raw;
      this.pointId = pointId;
      this.point = point;
      this.videoView = videoView;
    }

    public View getPoint() {
      return point;
    }

    public void setPoint(View point) {
      this.point = point;
    }

    public VideoView getVideoView() {
      return videoView;
    }

    public void setVideoView(VideoView videoView) {
      this.videoView = videoView;
    }

    public int getTitle() {
      return title;
    }

    public int getMessage() {
      return message;
    }

    public int getRaw() {
      return raw;
    }

    public int getPointId() {
      return pointId;
    }
  }
}
