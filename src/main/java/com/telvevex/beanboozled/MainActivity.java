/*
 * Hosts the app's content container and picks its starting layout by which editions exist. It also
 * accepts multiplayer invitations whose call ID is the path of the intent's data URI. handleCallID
 * ignores empty IDs, IDs already used and any ID that arrives while a permission request is
 * pending. Otherwise it records the ID, requests missing permissions, and then either hands the ID
 * to TitleFragment or opens an acceptor MultiplayerSpinnerFragment. The persistWebRtcInterface
 * flag, set in onSaveInstanceState and cleared in onResume, decides whether onDestroy tears down
 * WebRtcInterface.
 */
package com.telvevex.beanboozled;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.telvevex.beanboozled.net.WebRtcInterface;
import com.telvevex.beanboozled.util.Log;

import valrarix._engine30.AppContext;
import valrarix._engine30.SysLog;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity
{
	private static final int REQUEST_CODE_PERMISSION = 101;
	private static final String SAVE_REQUESTING_PERMISSION = "SaveRequestingPermission";
	private static final String SAVE_CURRENT_CALLID = "SaveCurrentCallID";
	private static final String SAVE_USED_CALLIDS = "SaveUsedCallIDs";

	private boolean persistWebRtcInterface = false;
	private boolean requestingPermission = false;
	private String currentCallID;
	private ArrayList<String> usedCallIDs;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// This static setup runs before super.onCreate, so it is in place before the framework
		// restores any saved fragments.
		SysLog.writeToSD = VersionDefinition.WRITE_LOG_TO_SD;
		AppContext.setContext(this);
		Flavors.initialize();
		Editions.initialize(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);


		ViewGroup layout = findViewById(R.id.main_content_view);
		// Layout priority is Minions, then 6th edition, then Fiery 5, then the default main
		// content.
		layout.addView(Editions.hasMinionsEdition() ?
				getLayoutInflater().inflate(R.layout.content_title, layout, false) :
				Editions.has6thEdition() ?
						getLayoutInflater().inflate(R.layout.content_title_sixth, layout, false) :
						Editions.hasFiery5Edition() ?
						getLayoutInflater().inflate(R.layout.content_title_f5, layout, false) :
						getLayoutInflater().inflate(R.layout.content_main, layout, false));

		// The permission flag and current ID are restored even when multiplayer is off;
		// usedCallIDs is restored only when it is on.
		if(savedInstanceState != null)
		{
			requestingPermission = savedInstanceState.getBoolean(SAVE_REQUESTING_PERMISSION, false);
			currentCallID = savedInstanceState.getString(SAVE_CURRENT_CALLID);
		}

		if(VersionDefinition.MULTIPLAYER_ENABLED)
		{
			Log.v(VersionDefinition.TAG, "MainActivity.OnCreate()");
			if(savedInstanceState != null)
			{
				usedCallIDs = savedInstanceState.getStringArrayList(SAVE_USED_CALLIDS);
			}
			// After recreation, the activity sees the same intent again. The restored usedCallIDs,
			// or a pending request, makes handleCallID skip it instead of starting a second
			// session.
			handleCallID(idFromIntent(getIntent()));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		Log.v(VersionDefinition.TAG, "MainActivity.onSaveInstanceState()");
		// State is being saved for recreation, so onDestroy keeps the WebRtcInterface alive unless
		// onResume clears this first.
		persistWebRtcInterface = true;
		bundle.putBoolean(SAVE_REQUESTING_PERMISSION, requestingPermission);
		// A null ID is saved as "". TextUtils.isEmpty treats "" and null alike, so behavior is
		// unchanged after restore.
		bundle.putString(SAVE_CURRENT_CALLID, currentCallID != null ? currentCallID : "");
		if(usedCallIDs != null)
		{
			bundle.putStringArrayList(SAVE_USED_CALLIDS, usedCallIDs);
		}
		super.onSaveInstanceState(bundle);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// This instance is back in use, so a real finish destroys the WebRtcInterface.
		persistWebRtcInterface = false;
	}

	@Override
	protected void onDestroy()
	{
		Log.v(VersionDefinition.TAG, "MainActivity.onDestroy()");
		if(!persistWebRtcInterface)
		{
			WebRtcInterface.destroy();
		}
		SysLog.shutdown();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The requestingPermission check drops results that do not answer a request made by
		// handleCallID.
		if(requestCode == REQUEST_CODE_PERMISSION && requestingPermission)
		{
			List<String> grantedPermissions = new ArrayList<>();
			// The bounds check guards against grantResults being shorter than permissions; for
			// example, both arrays come back empty when the request is interrupted.
			for(int i = 0; i < permissions.length; i++)
			{
				if(i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED)
				{
					grantedPermissions.add(permissions[i]);
				}
			}

			// Each permission counts if it was granted in this result or is already held. The
			// storage permissions are requested too, but they are not required to proceed.
			boolean camera = grantedPermissions.contains(Manifest.permission.CAMERA) ||
					ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
					PackageManager.PERMISSION_GRANTED;
			boolean recordAudio = grantedPermissions.contains(Manifest.permission.RECORD_AUDIO) ||
					ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
					PackageManager.PERMISSION_GRANTED;
			boolean modifyAudio = grantedPermissions.contains(Manifest.permission.MODIFY_AUDIO_SETTINGS) ||
					ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) ==
					PackageManager.PERMISSION_GRANTED;
			boolean accessNetwork = grantedPermissions.contains(Manifest.permission.ACCESS_NETWORK_STATE) ||
					ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) ==
					PackageManager.PERMISSION_GRANTED;

			requestingPermission = false;

			if(camera && recordAudio && modifyAudio && accessNetwork && !TextUtils.isEmpty(currentCallID))
			{
				if(Editions.hasMinionsEdition() || Editions.hasFiery5Edition())
				{
					TitleFragment.setChallenge(currentCallID);
				}
				else
				{
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.setCustomAnimations(R.animator.page_enter,
							R.animator.page_exit,
							R.animator.page_back_enter,
							R.animator.page_back_exit);
					ft.replace(R.id.main_content_view,
							MultiplayerSpinnerFragment.newAcceptorInstance(currentCallID), "Spinner");
					ft.addToBackStack(null);
					ft.commit();
				}
			}
			// The ID is cleared whether or not the invitation went ahead, so each ID reaches this
			// path at most once.
			currentCallID = "";
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if(id == R.id.action_settings)
		{
			// The settings item is consumed without doing anything.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if(VersionDefinition.MULTIPLAYER_ENABLED)
		{
			handleCallID(idFromIntent(intent));
		}
		super.onNewIntent(intent);
	}


	@Override
	public void onBackPressed()
	{
		Fragment fragment = getFragmentManager().findFragmentById(R.id.main_content_view);
		if(fragment != null)
		{
			// A fragment whose onBackPressed returns true has handled the press, and the
			// activity's default back behavior is skipped.
			if(fragment instanceof MultiplayerSpinnerFragment)
			{
				if(((MultiplayerSpinnerFragment)fragment).onBackPressed())
				{
					return;
				}
			}
			else if(fragment instanceof CameraRollFragment)
			{
				if(((CameraRollFragment)fragment).onBackPressed())
				{
					return;
				}
			}
		}
		super.onBackPressed();
	}

	private void handleCallID(String callID)
	{
		// For example, the same invitation URI delivered twice stops here on the second delivery,
		// because its ID is already in usedCallIDs.
		if(requestingPermission || TextUtils.isEmpty(callID) ||
				(usedCallIDs != null && usedCallIDs.contains(callID)))
		{
			return;
		}

		if(usedCallIDs == null)
		{
			usedCallIDs = new ArrayList<>();
		}

		// The ID is marked used before permissions are known, so an invitation whose permissions
		// are denied is not retried later.
		usedCallIDs.add(callID);
		currentCallID = callID;

		List<String> ungrantedPermissions = new ArrayList<>();
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
				PackageManager.PERMISSION_GRANTED)
		{
			ungrantedPermissions.add(Manifest.permission.CAMERA);
		}
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
				PackageManager.PERMISSION_GRANTED)
		{
			ungrantedPermissions.add(Manifest.permission.RECORD_AUDIO);
		}
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) !=
				PackageManager.PERMISSION_GRANTED)
		{
			ungrantedPermissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
		}
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			ungrantedPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
		}
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			ungrantedPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			ungrantedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if(ungrantedPermissions.size() > 0)
		{
			// This flag blocks new IDs until onRequestPermissionsResult runs. currentCallID
			// carries the ID across to that callback.
			requestingPermission = true;
			String[] permissions = ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]);
			requestPermissions(permissions, REQUEST_CODE_PERMISSION);
		}
		else
		{
			// This branch repeats the success path in onRequestPermissionsResult, so any change to
			// it needs to be made in both places.
			if(Editions.hasMinionsEdition() || Editions.hasFiery5Edition())
			{
				TitleFragment.setChallenge(currentCallID);
			}
			else
			{
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.animator.page_enter,
						R.animator.page_exit,
						R.animator.page_back_enter,
						R.animator.page_back_exit);
				ft.replace(R.id.main_content_view,
						MultiplayerSpinnerFragment.newAcceptorInstance(callID), "Spinner");
				ft.addToBackStack(null);
				ft.commit();
			}
		}
	}

	private String idFromIntent(Intent intent)
	{
		if(intent == null)
		{
			return "";
		}
		Uri data = intent.getData();
		if(data != null)
		{
			String path = data.getPath();
			// The leading slash is stripped: "/abc123" gives "abc123". A path of just "/" is
			// returned unchanged, and a null path returns null, which handleCallID treats as
			// empty.
			if(path != null && path.length() > 1)
			{
				path = path.substring(1);
			}
			return path;
		}
		else
		{
			return "";
		}
	}
}
