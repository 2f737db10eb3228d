/*
 * Shows the title menu, where each edition image stores its edition and then opens the next
 * screen. The layout is chosen by the fragment's own id. The static clientType and challengerId
 * fields, set by setChallenge, outlive any instance. While a challenge is pending, picking an
 * edition opens a MultiplayerSpinnerFragment as the acceptor instead of a MainFragment and clears
 * the challenge. Click handlers are registered with an OnClickManager that is shut down in
 * onDestroy.
 */
package com.telvevex.beanboozled;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvevex.beanboozled.net.WebRtcInterface;
import com.telvevex.beanboozled.ui.OnClickManager;
import com.telvevex.beanboozled.util.Log;

public class TitleFragment extends Fragment {

  /**
   * Static, so a challenge set before this fragment exists still applies; a non-NONE value marks
   * it pending.
   */
  private static WebRtcInterface.ClientType clientType = WebRtcInterface.ClientType.NONE;
  private static String challengerId = null;
  private OnClickManager onClickManager;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    Log.v(VersionDefinition.TAG, "Title Menu onCreateView()");

    View v;
    // The f6 and f5 fragment ids pick their own layouts; any other id gets the default title
    // layout.
    if (getId() == R.id.title_f6_fragment) {
      v = inflater.inflate(R.layout.fragment_title_f6, container, false);
    } else if (getId() == R.id.title_f5_fragment) {
      v = inflater.inflate(R.layout.fragment_title_f5, container, false);
    } else {
      v = inflater.inflate(R.layout.fragment_title, container, false);
    }

    onClickManager = new OnClickManager();

    View image;
    image = v.findViewById(R.id.title_me_button_image);
    // An image missing from the chosen layout gets no handler, so each layout offers only the
    // editions it contains.
    if (image != null) {
      onClickManager.addOnClickAction(image, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Clicks are dropped once another fragment occupies main_content_view, which stops a
          // double tap from stacking two transitions.
          if (!amTopFragment()) {
            return; // do nothing
          }
          Editions.setCurrentEditionId(getActivity(), R.id.edition_minions);
          if (!checkTransitionToMultiplayer()) {
            transitionToFragment(new MainFragment());
          }
        }
      });
    }
    image = v.findViewById(R.id.title_f5_button_image);
    if (image != null) {
      onClickManager.addOnClickAction(image, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (!amTopFragment()) {
            return; // do nothing
          }
          Editions.setCurrentEditionId(getActivity(), R.id.edition_fiery5);
          if (!checkTransitionToMultiplayer()) {
            transitionToFragment(new MainFragment());
          }
        }
      });
    }
    image = v.findViewById(R.id.title_sixth_button_image);
    if (image != null) {
      onClickManager.addOnClickAction(image, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (!amTopFragment()) {
            return; // do nothing
          }
          Editions.setCurrentEditionId(getActivity(), R.id.edition_sixth);
          if (!checkTransitionToMultiplayer()) {
            transitionToFragment(new MainFragment());
          }
        }
      });
    }

    return v;
  }

  @Override
  public void onDestroy() {
    if (onClickManager != null) {
      onClickManager.onDestroy();
    }
    // Destroying the title discards any pending challenge.
    clientType = WebRtcInterface.ClientType.NONE;
    challengerId = null;
    super.onDestroy();
  }

  /**
   * Static so a challenge can arrive before any title fragment exists; it is consumed by the next
   * edition pick.
   */
  public static void setChallenge(String peerId) {
    clientType = WebRtcInterface.ClientType.ACCEPTOR;
    challengerId = peerId;
  }

  private boolean checkTransitionToMultiplayer() {
    // Returns true only when a transaction was committed, and the caller then skips MainFragment.
    if (clientType != WebRtcInterface.ClientType.NONE) {
      FragmentManager fragmentManager = getFragmentManager();
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

      fragmentTransaction.setCustomAnimations(
          R.animator.page_enter, R.animator.page_exit,
          R.animator.page_back_enter, R.animator.page_back_exit);

      Fragment fragment;
      String tag;

      // Only the acceptor role is built here, and the fragment is tagged "Spinner".
      fragment = MultiplayerSpinnerFragment.newAcceptorInstance(challengerId);
      tag = "Spinner";
      fragmentTransaction.replace(R.id.main_content_view, fragment, tag);

      // adding to back stack means the back button makes sense
      fragmentTransaction.addToBackStack(null);

      // go
      fragmentTransaction.commit();

      // Cleared after commit, so a later pick opens MainFragment rather than a second acceptor.
      clientType = WebRtcInterface.ClientType.NONE;
      challengerId = null;

      return true;
    }

    return false;
  }

  private void transitionToFragment(Fragment fragment) {
    // Uses the activity's fragment manager, the same one amTopFragment queries.
    FragmentManager fragmentManager = getActivity().getFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

    fragmentTransaction.setCustomAnimations(
        R.animator.page_enter, R.animator.page_exit,
        R.animator.page_back_enter, R.animator.page_back_exit);

    fragmentTransaction.replace(R.id.main_content_view, fragment);
    fragmentTransaction.addToBackStack(null);
    fragmentTransaction.commit();
  }

  private boolean amTopFragment() {
    // True only while main_content_view holds no fragment; any replacement placed there makes the
    // title ignore clicks.
    return getActivity().getFragmentManager().findFragmentById(R.id.main_content_view) == null;
  }
}
