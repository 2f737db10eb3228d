/*
 * Builds the main menu screen and routes each menu button either to another fragment or to a web
 * link. onCreateView picks a layout for the current edition and registers every active button with
 * one OnClickManager. It hides buttons whose URL string is empty, and hides the Snapchat button
 * once its end date has passed. The invite and camera buttons ask for any runtime permissions
 * still missing, set requestingPermission and finish in onRequestPermissionsResult. That flag is
 * saved across recreation and blocks both transition methods while it is set. show and hide,
 * called through PreloadFragment.setShown, animate the content layout.
 */
package com.telvevex.beanboozled;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.telvevex.beanboozled.ui.MainMenuButton;
import com.telvevex.beanboozled.ui.OnClickManager;
import com.telvevex.beanboozled.ui.SlideableRelativeLayout;
import com.telvevex.beanboozled.util.Log;
import com.telvevex.beanboozled.util.UrlLauncher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MainFragment extends PreloadFragment {
    /**
     * Bundle key for requestingPermission; it sits in the same bundle as the shown flag that
     * PreloadFragment saves.
     */
    private static final String SAVE_REQUESTING_PERMISSION = "SaveRequestingPermission";

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult, so the invite
     * flow (102) and the camera roll flow (103) can be told apart.
     */
    private static final int REQUEST_CODE_MULTIPLAYER_PERMISSION = 102;
    private static final int REQUEST_CODE_CAMERA_ROLL_PERMISSION = 103;

    /**
     * True from the moment a permission request is sent until its result is handled. While it is
     * set, the invite and camera handlers return early and both transition methods do nothing.
     */
    private boolean requestingPermission = false;

    /**
     * Holds every click action registered in onCreateView and is released in onDestroy.
     */
    private OnClickManager onClickManager;
    /**
     * Target of the show and hide animators; it is assigned only in onCreateView, so show and hide
     * rely on the view already existing.
     */
    private SlideableRelativeLayout slideableRelativeLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // savedInstanceState is null on first creation, so the flag keeps its false default then.
        if (savedInstanceState != null) {
            requestingPermission = savedInstanceState.getBoolean(SAVE_REQUESTING_PERMISSION, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(VersionDefinition.TAG, "Main Menu onCreateView()");

        View rootView;
        // The order of the tests decides the layout: the Minions and Fiery5 checks come before the
        // edition id comparisons, and any other edition falls through to the default layout.
        if (Editions.isMinionsEditionCurrent(getActivity()))
            rootView = inflater.inflate(R.layout.fragment_main_minions, container, false);
        else if (Editions.isFiery5EditionCurrent(getActivity()))
            rootView = inflater.inflate(R.layout.fragment_main_f5, container, false);
        else if (Editions.getCurrentEditionId(getActivity()) == R.id.edition_fifth)
            rootView = inflater.inflate(R.layout.fragment_main_5e, container, false);
        else if (Editions.getCurrentEditionId(getActivity()) == R.id.edition_sixth)
            rootView = inflater.inflate(R.layout.fragment_main_6e, container, false);
        else
            rootView = inflater.inflate(R.layout.fragment_main, container, false);

        // Kept in a field so show and hide can animate it later.
        slideableRelativeLayout = (SlideableRelativeLayout)rootView.findViewById(R.id.content_main);

        // A new manager is built for each view creation, and every button below is wired through
        // it.
        onClickManager = new OnClickManager();

        MainMenuButton playButton = (MainMenuButton)rootView.findViewById(R.id.main_menu_button_play);
        onClickManager.addOnClickAction(playButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPlayButtonClick();
            }
        });

        MainMenuButton inviteButton = (MainMenuButton)rootView.findViewById(R.id.main_menu_button_invite);
        // This only changes visibility; the click action is still registered on the hidden button.
        inviteButton.setVisibility(VersionDefinition.MULTIPLAYER_ENABLED ? View.VISIBLE : View.GONE);
        onClickManager.addOnClickAction(inviteButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInviteButtonClick();
            }
        });

        MainMenuButton cameraButton = (MainMenuButton)rootView.findViewById(R.id.main_menu_button_camera);
        cameraButton.setVisibility(VersionDefinition.MULTIPLAYER_ENABLED ? View.VISIBLE : View.GONE);
        onClickManager.addOnClickAction(cameraButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCameraButtonClick();
            }
        });

        MainMenuButton flavorsButton = (MainMenuButton)rootView.findViewById(R.id.main_menu_button_flavors);
        onClickManager.addOnClickAction(flavorsButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFlavorsButtonClick();
            }
        });


        // These flags record whether a store button got a destination, because the website button
        // below is wired only when neither did.
        boolean hasStoreLocatorDestination = false;
        MainMenuButton storeLocatorButton = (MainMenuButton)rootView.findViewById(R.id.main_menu_button_store_locator);
        // An empty URL string hides the button and registers no click action for it.
        if (TextUtils.isEmpty(getString(R.string.store_locator_url))) {
            storeLocatorButton.setVisibility(View.GONE);
        }
        else {
            onClickManager.addOnClickAction(storeLocatorButton, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onStoreLocatorButtonClick();
                }
            });
            storeLocatorButton.setVisibility(View.VISIBLE);
            hasStoreLocatorDestination = true;
        }

        boolean hasOnlineStoreDestination = false;
        MainMenuButton onlineStoreButton = (MainMenuButton)rootView.findViewById(R.id.main_menu_button_online_store);
        // This makes the same edition choice as onOnlineStoreButtonClick, so the button appears
        // only when the URL that click will open is non-empty.
        String onlineStoreUrl =
                Editions.isFiery5EditionCurrent(getActivity()) ? getString(R.string.f5_online_store_url) : getString(R.string.online_store_url);
        if (TextUtils.isEmpty(onlineStoreUrl)) {
            onlineStoreButton.setVisibility(View.GONE);
        }
        else {
            onClickManager.addOnClickAction(onlineStoreButton, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOnlineStoreButtonClick();
                }
            });
            onlineStoreButton.setVisibility(View.VISIBLE);
            hasOnlineStoreDestination = true;
        }


        MainMenuButton websiteButton = (MainMenuButton)rootView.findViewById(R.id.main_menu_button_website);
        // When website_url is set but a store button is shown, neither branch touches this button,
        // so it keeps the layout's visibility and gets no click action.
        if (TextUtils.isEmpty(getString(R.string.website_url)))
            websiteButton.setVisibility(View.GONE);
        else {
            // If we have no other website-linking buttons, just display the Website button
            if (!hasStoreLocatorDestination && !hasOnlineStoreDestination) {
                onClickManager.addOnClickAction(websiteButton, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onWebsiteButtonClick();
                    }
                });
                websiteButton.setVisibility(View.VISIBLE);
            }
        }


        MainMenuButton snapchatButton = (MainMenuButton)rootView.findViewById(R.id.main_menu_button_snapchat);
        String snapchatUrl = getString(R.string.snapchat_url);

        // If the end date string is missing or cannot be parsed, this stays null and the Snapchat
        // button never expires.
        Date snapchatEndDate = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // The resource string must match the pattern above, or parse throws and the exception
            // is dropped.
            snapchatEndDate = sdf.parse(getString(R.string.snapchat_end_date));
        } catch (Exception e) {
            // ignore
        }

        // The button is hidden when the URL is empty or the current time is not before the end
        // date, so a time exactly equal to the end date already counts as expired.
        if (TextUtils.isEmpty(snapchatUrl) ||
                (snapchatEndDate != null && !Calendar.getInstance().getTime().before(snapchatEndDate))) {
            snapchatButton.setVisibility(View.GONE);
        }
        else {
            // Visibility is not set here, so a shown Snapchat button relies on the visibility set
            // in the layout.
            onClickManager.addOnClickAction(snapchatButton, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSnapchatButtonClick();
                }
            });
        }


        MainMenuButton editionButton = (MainMenuButton)rootView.findViewById(R.id.main_menu_button_edition);
        // Shown when at least one of the two editions exists; its click hands off to the
        // activity's back handling instead of starting a transaction here.
        if (Editions.hasMinionsEdition() || Editions.hasFiery5Edition()){
        	editionButton.setVisibility(View.VISIBLE);
        	onClickManager.addOnClickAction(editionButton, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
        }
        else{
        	editionButton.setVisibility(View.GONE);
        }
        
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The super call stores PreloadFragment's shown flag, and the pending-request flag is
        // added to the same bundle.
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVE_REQUESTING_PERMISSION, requestingPermission);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The manager is null when onCreateView never ran for this instance.
        if (onClickManager != null)
            onClickManager.onDestroy();
        super.onDestroy();
    }


    /**
     * Performs the actual show behavior.
     * @param instant When true, transitioning instantly, when false, slide transitioning
     */
    @Override
    protected void show(boolean instant) {
        // instant chooses between the instant and the sliding enter animator, which runs on the
        // content layout.
        Animator a = AnimatorInflater.loadAnimator(getActivity(), instant ? R.animator.page_enter_instant : R.animator.page_enter);
        a.setTarget(slideableRelativeLayout);
        a.start();
    }

    /**
     * Performs the actual hide behavior.
     * @param instant When true, transitioning instantly, when false, slide transitioning
     */
    @Override
    protected void hide(boolean instant) {
        // Mirrors show, using the exit animators.
        Animator a = AnimatorInflater.loadAnimator(getActivity(), instant ? R.animator.page_exit_instant : R.animator.page_exit);
        a.setTarget(slideableRelativeLayout);
        a.start();
    }

    private void onGlobalLayout() {
        setShown(true, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results are acted on only while the flag is set; a result that arrives with the flag
        // false is ignored.
        if (requestCode == REQUEST_CODE_MULTIPLAYER_PERMISSION && requestingPermission) {
            List<String> permissionsGranted = new ArrayList<String>();

            // Each permission is paired with its result by index. The i < grantResults.length
            // check means a shorter or empty result array leaves the rest counted as not granted
            // instead of throwing.
            for (int i = 0; i < permissions.length; i++) {
                if (i < grantResults.length) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        permissionsGranted.add(permissions[i]);
                }
            }

            // Each of the four must either be granted in this result or already be held. For
            // example, CAMERA granted now plus the other three granted earlier gives true. The two
            // storage permissions that onInviteButtonClick also requests are not checked here.
            boolean permissionsOK =
                    (permissionsGranted.contains(Manifest.permission.CAMERA) ||
                            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) &&
                    (permissionsGranted.contains(Manifest.permission.RECORD_AUDIO) ||
                            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) &&
                    (permissionsGranted.contains(Manifest.permission.MODIFY_AUDIO_SETTINGS) ||
                            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED) &&
                    (permissionsGranted.contains(Manifest.permission.ACCESS_NETWORK_STATE) ||
                            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED);

            // The flag is cleared before the transition because transitionToFragment returns early
            // while it is true. It is cleared on denial too, so a later tap can ask again.
            requestingPermission = false;

            if (permissionsOK) {
                // Transition into the multiplayer challenger fragment
                transitionToFragment(MultiplayerSpinnerFragment.newChallengerInstance());
            }
        }
        else if (requestCode == REQUEST_CODE_CAMERA_ROLL_PERMISSION && requestingPermission) {
            // Same index pairing as the multiplayer branch, this time for the two storage
            // permissions.
            List<String> permissionsGranted = new ArrayList<String>();

            for (int i = 0; i < permissions.length; i++) {
                if (i < grantResults.length) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        permissionsGranted.add(permissions[i]);
                }
            }

            boolean permissionsOK =
                    (permissionsGranted.contains(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                    (permissionsGranted.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

            // Cleared before the transition for the same reason as above. After a grant this path
            // uses transitionToFragment with the page_enter animation, while onCameraButtonClick
            // with permissions already held uses transitionToFlavorsFragment with no enter
            // animation.
            requestingPermission = false;

            if (permissionsOK) {
                // Transition into the CameraRoll fragment
                transitionToFragment(new CameraRollFragment());
            }
        }
    }

    private void onPlayButtonClick() {
        // The single-player spinner needs no permissions, so it transitions directly.
        transitionToFragment(new SpinnerFragment());
    }

    private void onInviteButtonClick() {
        // Taps are ignored while a request is outstanding, so only one request is in flight at a
        // time.
        if (requestingPermission)
            return;

        // Only permissions not yet held go into the request. For example, if only CAMERA and
        // RECORD_AUDIO are missing, a two-element array is requested.
        List<String> permissionsRequired = new ArrayList<String>();

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            permissionsRequired.add(Manifest.permission.CAMERA);
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            permissionsRequired.add(Manifest.permission.RECORD_AUDIO);
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED)
            permissionsRequired.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
            permissionsRequired.add(Manifest.permission.ACCESS_NETWORK_STATE);
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            permissionsRequired.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            permissionsRequired.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The flag is set before requesting so the result handler will accept the reply; when
        // nothing is missing, the challenger screen opens at once.
        if (permissionsRequired.size() > 0) {
            requestingPermission = true;
            this.requestPermissions(permissionsRequired.toArray(new String[permissionsRequired.size()]), REQUEST_CODE_MULTIPLAYER_PERMISSION);
        }
        else
            transitionToFragment(MultiplayerSpinnerFragment.newChallengerInstance());
    }

    private void onCameraButtonClick() {
		// Same single-request guard as the invite button.
		if (requestingPermission)
			return;

        // Collects whichever of the two storage permissions are missing; the request completes in
        // the camera roll branch of onRequestPermissionsResult.
        List<String> permissionsRequired = new ArrayList<String>();

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            permissionsRequired.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            permissionsRequired.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);


        if (permissionsRequired.size() > 0) {
            requestingPermission = true;
            this.requestPermissions(permissionsRequired.toArray(new String[permissionsRequired.size()]), REQUEST_CODE_CAMERA_ROLL_PERMISSION);
        }
        else
		    transitionToFlavorsFragment(new CameraRollFragment());
    }

    private void onFlavorsButtonClick() {
        // The flavors screen opens through the variant that has no enter animation.
        transitionToFlavorsFragment(new FlavorsFragment());
    }

    private void onStoreLocatorButtonClick() {
        // The button is wired only when this string is non-empty, as checked in onCreateView.
        UrlLauncher.launch(getActivity(), R.string.store_locator_url);
    }

    private void onOnlineStoreButtonClick() {
        // Repeats the edition choice made in onCreateView when deciding whether to show this
        // button.
        if (Editions.isFiery5EditionCurrent(getActivity()))
            UrlLauncher.launch(getActivity(), R.string.f5_online_store_url);
        else
            UrlLauncher.launch(getActivity(), R.string.online_store_url);
    }

    private void onWebsiteButtonClick() {
        UrlLauncher.launch(getActivity(), R.string.website_url);
    }

    private void onSnapchatButtonClick() {
        UrlLauncher.launch(getActivity(), R.string.snapchat_url);
    }


    /**
     * Replaces whatever occupies main_content_view and adds the change to the back stack, so Back
     * returns to this menu with the page_back animators. It does nothing while a permission
     * request is pending.
     */
    private void transitionToFragment(Fragment cameraRollFragment) {
		if (requestingPermission)
			return;
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.page_enter, R.animator.page_exit, R.animator.page_back_enter, R.animator.page_back_exit);
        transaction.replace(R.id.main_content_view, cameraRollFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void transitionToFlavorsFragment(Fragment flavorsFragment) {
		if (requestingPermission)
			return;
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        // Zero for the enter and pop-enter animations means the incoming fragment appears without
        // animation, while the outgoing one still plays page_exit.
        transaction.setCustomAnimations(0, R.animator.page_exit, 0, R.animator.page_back_exit);
        transaction.replace(R.id.main_content_view, flavorsFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

}
