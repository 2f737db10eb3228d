/*
 * Runs the spinner game screen. onCreateView builds a Spinner model and wraps it in a
 * SpinnerRenderer, which a RendererSurfaceView draws. It also wires the spin, out and reset
 * buttons to that model. The fragment registers itself as the spinner's flavor listener: each
 * change sets the volatile uiDirty flag, and only the first change in a burst posts uiUpdate to
 * the UI thread, where updateUi syncs the widgets. Lifecycle callbacks pass create, resume, pause
 * and destroy on to the surface view, while the wheel sound lives from onActivityCreated to
 * onDestroy.
 */
package com.telvevex.beanboozled;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;

import com.telvevex.beanboozled.ui.BeanView;
import com.telvevex.beanboozled.ui.CornerButton;
import com.telvevex.beanboozled.ui.SpinnerRenderer;

import valrarix._engine30.RendererSurfaceView;

/**
 * A fragment with the spinner. This class implements most of the spinner game UI and logic.
 */
public class SpinnerFragment extends Fragment implements Spinner.OnFlavorChangedListener {

  /**
   * Fraction of the spinner area's shorter side added to the arrow's negative margin; a 1000 px
   * short side adds round(40.0) = 40 px.
   */
  protected static final float SPINNER_ARROW_OVERLAP_PCT = 0.04f;
  protected RendererSurfaceView spinnerSurfaceView = null;
  protected MediaPlayer spinnerSound = null;
  protected Spinner spinner;
  protected BeanView beanView;
  protected View spinnerArea;
  protected CornerButton flavorExhaustedButton;
  protected CornerButton resetFlavorsButton;
  /**
   * Defaults read by onCreateView; layoutResId may be overwritten there with the Fiery5 layout.
   */
  protected SpinnerRenderer.Configuration spinnerConfiguration = SpinnerRenderer.Configuration.LOCAL;
  protected int layoutResId = R.layout.fragment_spinner;
  /**
   * Set by onFlavorChanged and cleared at the start of updateUi, so a burst of changes queues a
   * single uiUpdate; volatile makes the flag visible across threads.
   */
  protected volatile boolean uiDirty = false;
  protected Runnable uiUpdate = new Runnable() {
    @Override
    public void run() {
      updateUi();
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // use the Fiery5 layout unless a Sixth or Fiery5 specific layout applies
    if (!Editions.isSixthEditionCurrent(getActivity()) ||
        layoutResId == R.layout.fragment_multiplayer_spinner_sixth) {
      // Reached when the sixth edition isn't current or the sixth multiplayer layout is already
      // chosen; Fiery5 then swaps in fragment_spinner_f5 unless its multiplayer layout is set.
      if (Editions.isFiery5EditionCurrent(getActivity()) &&
          layoutResId != R.layout.fragment_multiplayer_spinner_f5) {
        layoutResId = R.layout.fragment_spinner_f5;
      }
    }
    View v = inflater.inflate(layoutResId, container, false);

    // Editions are checked in priority order, Minions first, then Fiery5, then Sixth, falling back
    // to BEANBOOZLED.
    SpinnerRenderer.Edition edition = SpinnerRenderer.Edition.BEANBOOZLED;
    if (Editions.isMinionsEditionCurrent(getActivity())) {
      edition = SpinnerRenderer.Edition.MINIONS;
    } else if (Editions.isFiery5EditionCurrent(getActivity())) {
      edition = SpinnerRenderer.Edition.FIERY5;
    } else if (Editions.isSixthEditionCurrent(getActivity())) {
      edition = SpinnerRenderer.Edition.SIXTH;
    }
    // A view recreated for the same fragment instance drops the previous spinner and surface view.
    if (spinner != null) {
      spinner.removeOnFlavorChangedListener(this);
    }
    if (spinnerSurfaceView != null) {
      spinnerSurfaceView.onDestroy();
      spinnerSurfaceView = null;
    }
    // The saved bundle is handed to the new spinner, the same bundle onSaveInstanceState lets it
    // write into.
    spinner = new Spinner(inflater.getContext(), Editions.getCurrentEditionId(getActivity()),
        savedInstanceState);
    spinner.addOnFlavorChangedListener(this);
    // Any orientation other than portrait, including an undefined one, renders as landscape.
    SpinnerRenderer.Orientation orientation = SpinnerRenderer.Orientation.LANDSCAPE;
    if (getActivity().getResources().getConfiguration().orientation ==
        Configuration.ORIENTATION_PORTRAIT) {
      orientation = SpinnerRenderer.Orientation.PORTRAIT;
    }
    SpinnerRenderer renderer = new SpinnerRenderer(spinner, orientation, spinnerConfiguration,
        edition);
    // Only constructed here; it is started later by onCreate in onActivityCreated and onResume in
    // onStart.
    spinnerSurfaceView = new RendererSurfaceView(inflater.getContext(), renderer);
    final FrameLayout frameLayout = (FrameLayout) v.findViewById(R.id.spinner_frame);
    frameLayout.addView(spinnerSurfaceView);

    beanView = (BeanView) v.findViewById(R.id.spinner_flavor);
    beanView.setFlavorId(spinner.getFlavorId());

    spinnerArea = v.findViewById(R.id.spinner_area);
    // The listener removes itself after the first pass, so the arrow margins are set once per
    // view, when spinnerArea first has its real size.
    spinnerArea.getViewTreeObserver().addOnGlobalLayoutListener(new
        ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            SpinnerFragment.this.onGlobalLayout();
            spinnerArea.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          }
        }
    );

    Button btn = (Button) v.findViewById(R.id.spinner_button);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onSpinButtonClick();
      }
    });

    flavorExhaustedButton = (CornerButton) v.findViewById(R.id.spinner_out_button);
    flavorExhaustedButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onFlavorExhaustedButtonClick();
      }
    });
    if (Editions.isFiery5EditionCurrent(getActivity())) {
      flavorExhaustedButton.setImageResource(spinner.isFlavorInStock() ?
          R.drawable.f5_button_out_off : R.drawable.f5_button_out_on);
    } else {
      flavorExhaustedButton.setImageResource(spinner.isFlavorInStock() ?
          R.drawable.button_out_off : R.drawable.button_out_on);
    }
    // Image and enabled state start in step, because updateUi detects a change by comparing
    // against isEnabled().
    flavorExhaustedButton.setEnabled(spinner.isFlavorInStock());

    resetFlavorsButton = (CornerButton) v.findViewById(R.id.spinner_reset_flavors);
    resetFlavorsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onResetFlavorsButtonClick();
      }
    });
    resetFlavorsButton.setVisibility(spinner.isAnyFlavorExhausted() ? View.VISIBLE : View.GONE);

    // Also clears uiDirty before any flavor change arrives.
    updateUi();

    return v;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (spinner != null) {
      // Lets the spinner add its own state to the same bundle that onCreateView later passes back
      // to its constructor.
      spinner.onSaveInstanceState(outState);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (spinnerSurfaceView != null) {
      spinnerSurfaceView.onCreate();
    }
    // Created only once per fragment instance; MediaPlayer.create may return null, which is why
    // every later use checks for null.
    if (spinnerSound == null) {
      spinnerSound = MediaPlayer.create(getActivity().getApplicationContext(), R.raw.wheel);
      if (spinnerSound != null) {
        spinnerSound.setVolume(0.1f, 0.1f);
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    if (spinnerSurfaceView != null) {
      // The surface view is resumed and paused with start and stop, not with resume and pause.
      spinnerSurfaceView.onResume();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (spinnerSurfaceView != null) {
      spinnerSurfaceView.onPause();
    }
  }

  @Override
  public void onDestroy() {
    // The listener is removed before the reference is dropped, so a late flavor change can't reach
    // a destroyed fragment.
    if (spinner != null) {
      spinner.removeOnFlavorChangedListener(this);
      spinner = null;
    }
    if (spinnerSurfaceView != null) {
      spinnerSurfaceView.onDestroy();
      spinnerSurfaceView = null;
    }
    if (spinnerSound != null) {
      // Stopped before release, and then nulled, so onSpinButtonClick skips the sound.
      spinnerSound.stop();
      spinnerSound.release();
      spinnerSound = null;
    }
    super.onDestroy();
  }

  protected void onGlobalLayout() {
    Configuration configuration = getActivity().getResources().getConfiguration();
    int orientation = configuration.orientation;
    int width = spinnerArea.getWidth();
    int height = spinnerArea.getHeight();
    // Portrait example: width 1000 and height 1600 give bottomPad = 600 + round(40.0) = 640, so
    // the arrow's bottom margin becomes -640 and it sits 640 px lower.
    if (Configuration.ORIENTATION_PORTRAIT == orientation) {
      // we'll move the spinner closer to the bottom of the screen
      int bottomPad = Math.max(0, height - width) +
          Math.round(Math.min(width, height) * SPINNER_ARROW_OVERLAP_PCT);
      View v = getView();
      if (v != null) {
        View spinnerArrow = v.findViewById(R.id.spinner_arrow);
        if (spinnerArrow != null) {
          // Assumes the arrow's parent supplies margin layout params; the existing left, top and
          // right margins are kept.
          ViewGroup.MarginLayoutParams params =
              (ViewGroup.MarginLayoutParams) spinnerArrow.getLayoutParams();
          int leftMargin = params.leftMargin;
          int topMargin = params.topMargin;
          int rightMargin = params.rightMargin;
          int bottomMargin = -bottomPad;
          params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
          spinnerArrow.requestLayout();
        }
      }
    } else if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
      // we'll move the spinner closer to the right of the screen
      int rightPad = Math.max(0, width - height) +
          Math.round(Math.min(width, height) * SPINNER_ARROW_OVERLAP_PCT);
      if (Build.VERSION.SDK_INT >= 17) {
        // compensate for padding
        float padding = 2 * getResources().getDimension(R.dimen.activity_horizontal_margin);
        rightPad += (int) padding;
      }

      View v = getView();
      if (v != null) {
        View spinnerArrow = v.findViewById(R.id.spinner_arrow);
        if (spinnerArrow != null) {
          ViewGroup.MarginLayoutParams params =
              (ViewGroup.MarginLayoutParams) spinnerArrow.getLayoutParams();
          int leftMargin = params.leftMargin;
          int topMargin = params.topMargin;
          int rightMargin = -rightPad;
          int bottomMargin = params.bottomMargin;
          params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
          if (Build.VERSION.SDK_INT >= 17) {
            // On API 17 and up the end margin is set to the same negative value, because a set end
            // margin overrides the right margin in layouts that resolve start and end.
            params.setMarginEnd(rightMargin);
          }
          spinnerArrow.requestLayout();
        }
      }
    }
  }

  @Override
  public void onFlavorChanged(int index, int flavorId) {
    // Only the first change since the last updateUi posts uiUpdate, so any number of changes lead
    // to one UI pass.
    if (!uiDirty) {
      uiDirty = true;
      Activity activity = getActivity();
      activity.runOnUiThread(uiUpdate);
    }
  }

  /**
   * Runs on the UI thread; it clears the flag first, so a change arriving during the pass queues a
   * fresh update.
   */
  private void updateUi() {
    uiDirty = false;
    if (spinner == null) {
      return;
    }

    if (beanView != null) {
      beanView.setFlavorId(spinner.getFlavorId(), spinner.isFlavorInStock());
    }

    if (resetFlavorsButton != null) {
      boolean anyExhausted = spinner.isAnyFlavorExhausted();
      // Visibility is written only when it differs from what is shown.
      if (anyExhausted != (resetFlavorsButton.getVisibility() == View.VISIBLE)) {
        resetFlavorsButton.setVisibility(anyExhausted ? View.VISIBLE : View.GONE);
      }
    }

    if (flavorExhaustedButton != null) {
      boolean enabled = spinner.isFlavorInStock(spinner.getFlavorIndex());
      // The image is swapped only when the enabled state actually changes.
      if (enabled != flavorExhaustedButton.isEnabled()) {
        if (Editions.isFiery5EditionCurrent(getActivity())) {
          flavorExhaustedButton.setImageResource(enabled ?
              R.drawable.f5_button_out_off : R.drawable.f5_button_out_on);
        } else {
          flavorExhaustedButton.setImageResource(enabled ?
              R.drawable.button_out_off : R.drawable.button_out_on);
        }
        flavorExhaustedButton.setEnabled(enabled);
      }
    }
  }

  private void onSpinButtonClick() {
    // If any flavor is left after the spin, the out button is re-enabled with its off image, even
    // when the previous flavor was marked out.
    spinner.spin();
    if (!spinner.isAllFlavorsExhausted()) {
      if (Editions.isFiery5EditionCurrent(getActivity())) {
        flavorExhaustedButton.setImageResource(R.drawable.f5_button_out_off);
      } else {
        flavorExhaustedButton.setImageResource(R.drawable.button_out_off);
      }
      flavorExhaustedButton.setEnabled(true);
    }
    if (spinner.isSpinning() && spinnerSound != null) {
      // The clip is rewound and started only when it isn't already playing, so repeated taps never
      // restart a sound in progress.
      if (!spinnerSound.isPlaying()) {
        // rewind, then play
        try {
          // Player errors are swallowed, so a failing sound never blocks the spin.
          spinnerSound.seekTo(0);
        } catch (Exception e) {
          // not a big deal
        }
        try {
          spinnerSound.start();
        } catch (Exception e) {
          // not a big deal
        }
      }
    }
  }

  private void onFlavorExhaustedButtonClick() {
    // Ignored while the wheel spins; setFlavorExhausted itself doesn't check this.
    if (spinner.isSpinning()) {
      return;
    }

    setFlavorExhausted();
  }

  /**
   * Sets the current flavor as exhausted (the equivalent of pressing the "OUT" button).
   */
  protected void setFlavorExhausted() {
    // Widgets are updated directly rather than through updateUi; the button and bean fields are
    // set in onCreateView, so call this only after the view exists.
    spinner.setCurrentFlavorExhausted();
    if (Editions.isFiery5EditionCurrent(getActivity())) {
      flavorExhaustedButton.setImageResource(R.drawable.f5_button_out_on);
    } else {
      flavorExhaustedButton.setImageResource(R.drawable.button_out_on);
    }
    flavorExhaustedButton.setEnabled(false);
    resetFlavorsButton.setVisibility(View.VISIBLE);
    beanView.setInStock(false);
  }

  private void onResetFlavorsButtonClick() {
    resetFlavors();
  }

  /**
   * Resets all flavors to in-stock state.
   */
  protected void resetFlavors() {
    // Mirrors setFlavorExhausted: the reset button hides, and the out button and bean return to
    // their in-stock look.
    spinner.resetFlavors();
    resetFlavorsButton.setVisibility(View.GONE);
    if (Editions.isFiery5EditionCurrent(getActivity())) {
      flavorExhaustedButton.setImageResource(R.drawable.f5_button_out_off);
    } else {
      flavorExhaustedButton.setImageResource(R.drawable.button_out_off);
    }
    flavorExhaustedButton.setEnabled(true);
    beanView.setInStock(true);
  }
}
