/*
 * Builds a preference screen for wallpaper settings in which image preferences launch an image
 * picker and ringtone preferences open install dialogs. When a preference resource is added, every
 * PreferenceCustomImage in the tree gets a fresh request code and is registered to see activity
 * results. An image pick flows from PrefButtonImageCustomListener through getImageFromBrowser,
 * which stores the target preference and editing options in fields. onActivityResult then resolves
 * the returned URI, loads or copies the image (on a worker thread for content URIs), optionally
 * passes it through DialogImageEditor, and saveImage stores the cache name in the preference's own
 * SharedPreferences. These fields and loadingDialog are shared between the UI thread and that
 * worker thread.
 */
package valrarix._engine30;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;

public abstract class BaseWallpaperSettingsActivity extends PreferenceActivity implements
		PreferenceCustomImage.ActivityStarter {
	/**
	 * Set to this activity in onCreate; used as the context for dialogs, toasts and every
	 * TextureManager call.
	 */
	protected Context context;
	/**
	 * Progress dialog shown while a content URI image loads; dismissed and cleared by the worker
	 * thread, replaced by a later pick, or dismissed in onDestroy.
	 */
	protected Dialog loadingDialog = null;
	/**
	 * Set in onDestroy and checked by the UI runnable in editAndSaveImage, so no image editor is
	 * shown for an activity that is gone.
	 */
	private boolean destroyed = false;
	/**
	 * Created lazily by registerActivityResultListener; walked in onActivityResult while holding
	 * the activity's lock.
	 */
	protected ArrayList<PreferenceManager.OnActivityResultListener> activityResultListeners = null;
	/**
	 * Post-incremented by getNextActivityRequestCode, so the first code issued is 500, then 501,
	 * and so on, well above REQUESTCODE_PREF_IMAGE.
	 */
	private int activityResultRequestCode = 500;

	/**
	 * Holds the ringtone dialogs built in onCreateDialog; each is removed by its
	 * DialogRingtoneListener when dismissed.
	 */
	protected final ArrayList<DialogRingtone> activeDialogRingtones = new ArrayList<DialogRingtone>();

	/**
	 * The only request code the standard processing in onActivityResult handles;
	 * PrefButtonImageCustomListener must be built with this code for its pick to be saved.
	 */
	public static final int REQUESTCODE_PREF_IMAGE = 1;

	/** Tags to append to names to signify alternate image states. */
	private static final String CUSTOM_IMAGE_ALT_TAG = "_cstalt";

	/**
	 * The preferences this class modifies if you want modify the base
	 * preferences themselves for some reason.
	 */
	protected abstract SharedPreferences getGlobalPrefs();

	/**
	 * AppContext is pointed at this activity before super.onCreate, so it is already set for
	 * anything run during the superclass setup.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppContext.setContext(this);
		super.onCreate(savedInstanceState);

		context = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks the activity destroyed so pending editor runnables return early, and dismisses any
	 * loading dialog still showing.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;

		if (loadingDialog != null) loadingDialog.dismiss();
	}

	/**
	 * Managed dialog id used with removeDialog and showDialog by
	 * PrefButtonInstallRingtoneListener.
	 */
	public static final int DIALOG_RINGTONE = 401;

	/**
	 * Builds the ringtone dialog from the bundle keys written by
	 * PrefButtonInstallRingtoneListener, so the bundle must be present for this id; other ids fall
	 * back to the single-argument superclass method and the bundle is dropped.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		switch (id) {
		case DIALOG_RINGTONE:
			String internalFileName = bundle.getString("internalFileName");
			int toneResourceID = bundle.getInt("toneResourceID");
			int toneDisplayNameID = bundle.getInt("toneDisplayNameID");
			int toneSetMessageID = bundle.getInt("toneSetMessageID");

			DialogRingtone dialog = new DialogRingtone(context, internalFileName, toneResourceID, toneDisplayNameID,
					toneSetMessageID);

			// Hook up our cleanup
			DialogRingtoneListener listener = new DialogRingtoneListener(dialog);
			// The same listener object receives both the dismiss event and the can-set-and-install
			// query for this dialog.
			dialog.setOnDismissListener(listener);
			dialog.setDialogRingtoneListener(listener);

			// Add the dialog to the list for good times
			activeDialogRingtones.add(dialog);

			return dialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	/** Allow other objects to register activity result task objects */
	protected synchronized void registerActivityResultListener(PreferenceManager.OnActivityResultListener listener) {
		// A null listener is ignored, and one already in the list is not added again, so each
		// listener sees each result at most once.
		if (listener != null) {
			if (activityResultListeners == null) activityResultListeners = new ArrayList<PreferenceManager.OnActivityResultListener>();

			if (!activityResultListeners.contains(listener)) activityResultListeners.add(listener);
		}
	}

	/** Remove a registered activity result listener */
	protected synchronized void unregisterActvityResultListener(PreferenceManager.OnActivityResultListener listener) {
		// Unregistering a listener that was never registered does nothing.
		if (listener != null && activityResultListeners != null && activityResultListeners.contains(listener)) {
			activityResultListeners.remove(listener);
		}
	}

	/** Returns a new reserved request code for our activity */
	public synchronized int getNextActivityRequestCode() {
		// Synchronized so two callers never get the same code.
		return activityResultRequestCode++;
	}

	/**
	 * Called when we dismiss DialogRingtone so we can remove it from the active
	 * listeners
	 */
	private class DialogRingtoneListener implements DialogRingtone.DialogRingtoneListener,
			DialogInterface.OnDismissListener {
		private final DialogRingtone dialogRingtone;

		public DialogRingtoneListener(DialogRingtone dialogRingtone) {
			this.dialogRingtone = dialogRingtone;
		}

		@Override
		public boolean onDialogRingtoneCanSetAndInstall() {
			// Defers to the overridable activity hook, passing the dialog this listener was built
			// for.
			return BaseWallpaperSettingsActivity.this.onDialogRingtoneCanSetAndInstall(dialogRingtone);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Only the dialog this listener was created with is removed from the active list.
			if (dialog == dialogRingtone) {
				activeDialogRingtones.remove(dialogRingtone);
			}
		}
	}

	/**
	 * Default lets every ringtone dialog set and install; subclasses override to decide per
	 * dialog.
	 */
	protected boolean onDialogRingtoneCanSetAndInstall(DialogRingtone dialogRingtone) {
		return true;
	}

	@Override
	public void addPreferencesFromResource(int prefRes) {
		// Each call re-walks the whole screen, so PreferenceCustomImage entries attached earlier
		// are handed another request code, while registerActivityResultListener keeps them from
		// being listed twice.
		super.addPreferencesFromResource(prefRes);

		attachPreferences(getPreferenceScreen());
	}

	/**
	 * The four pending-pick fields below are written by getImageFromBrowser and read later by
	 * onActivityResult and editAndSaveImage; only one pick can be pending, and a second click
	 * overwrites the first.
	 */
	private Preference currentPref = null;
	private float currentPrefAspectRatio = 0;
	private int currentPrefDialogTitleResID = 0;
	private float currentPrefMinScale = 0.25f;

	/**
	 * Records the target preference and editor settings, then opens a chooser for any image type;
	 * the request code comes back to onActivityResult.
	 */
	private void getImageFromBrowser(int requestCode, Preference pref, float aspectRatio, int dialogTitleResID,
			float minScale) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		currentPref = pref;
		currentPrefAspectRatio = aspectRatio;
		currentPrefDialogTitleResID = dialogTitleResID;
		currentPrefMinScale = minScale;

		startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Registered listeners get the result first; the first one returning true stops the loop,
		// but the standard processing below still runs.
		super.onActivityResult(requestCode, resultCode, data);

		// Assign results to registered activity result listeners
		synchronized (this) {
			if (activityResultListeners != null) {
				for (PreferenceManager.OnActivityResultListener listener : activityResultListeners) {
					if (listener.onActivityResult(requestCode, resultCode, data)) break;
				}
			}
		}

		// Standard result processing
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUESTCODE_PREF_IMAGE:
				try {
					// A null intent throws here, and the outer catch only logs it, so nothing is
					// saved.
					selectedImageURI = data.getData();

					// Resolution produces one of three outcomes: a file path in absPath, a URI to
					// load through the content resolver, or a URI kept as validLegacyUri.
					String absPath = "";
					boolean validLegacyUri = false;

					// Content URIs from the Google docs app can't be resolved to
					// a file path and must be read back through the content
					// resolver instead.
					String host = selectedImageURI.getHost();
					// All three substrings must appear in the host, and the scheme must be
					// content, to skip the MediaStore query.
					boolean validUriFromContentResovler = TextUtils.equals(selectedImageURI.getScheme(),
							ContentResolver.SCHEME_CONTENT) && host != null && host.contains("android")
							&& host.contains("apps") && host.contains("docs");

					if (!validUriFromContentResovler) {
						String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
						Cursor cursor = context.getContentResolver().query(selectedImageURI, filePathColumn, null, null,
								null);
						try {
							if (cursor != null) {
								// Throws when the provider has no DATA column; the catch below
								// swallows it, leaving absPath empty and validLegacyUri false, so
								// nothing is saved.
								int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
								// The return value is ignored; on an empty cursor the later read
								// throws and is swallowed the same way.
								cursor.moveToFirst();

								String tmpPicasa = selectedImageURI.getHost();

								// On API 17 and below a content URI counts only when its host
								// contains both "gallery3d" and "android"; above 17 every content
								// URI counts.
								boolean isGoogle = Build.VERSION.SDK_INT <= 17 ? TextUtils.equals(
										selectedImageURI.getScheme(), ContentResolver.SCHEME_CONTENT)
										&& tmpPicasa.contains("gallery3d") && tmpPicasa.contains("android")
										: TextUtils.equals(selectedImageURI.getScheme(), ContentResolver.SCHEME_CONTENT);
								// For these URIs the file path is not read; the URI is instead
								// kept for loading in the worker thread.
								if (isGoogle) {
									int displayNameColumn = cursor
											.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
									validLegacyUri = displayNameColumn != -1;
								} else {
									// Any other URI is resolved to the file path stored in the
									// DATA column.
									absPath = cursor.getString(columnIndex);
								}
							} else {
								// ok for certain unique methods like Urls from
								// image view operations, but not for
								// general purpose paths
								validLegacyUri = selectedImageURI != null
										&& selectedImageURI.toString().length() > 0;
							}
						} catch (Exception e) {
							/* ignore */
						} finally {
							// The cursor may be null here, so the close is guarded and its failure
							// ignored.
							try {
								cursor.close();
							} catch (Exception ex) {
								/* ignore */
							}
						}
					}

					SysLog.writeD("Got image URI [" + selectedImageURI + "], resolved to [" + absPath
							+ "], valid URI [" + validLegacyUri + "], content resolver URI ["
							+ validUriFromContentResovler + "]");

					// Load existing shared preferences if we have it
					if (currentPref == null) {
						// Happens when a result arrives with no pick recorded in the fields, for
						// example after the activity was recreated.
						SysLog.writeV("ERROR: No preference is waiting for this image!");

						return;
					}
					// The image name is written to the preference's own SharedPreferences, not to
					// getGlobalPrefs.
					final SharedPreferences prefs = currentPref.getSharedPreferences();
					if (prefs == null) {
						SysLog.writeV("ERROR: Preferences was null!  Did you fail to override getGlobalPrefs?");

						return;
					}

					// Fetch existing option key string so we don't use the
					// same string twice and compromise preview
					if (currentPref != null && (!TextUtils.isEmpty(absPath) || validLegacyUri || validUriFromContentResovler)) {
						// Alternates the cache name between two values so the stored string always
						// changes. For key "bg": stored "bg" gives "bg_cstalt", and the next pick,
						// seeing "bg_cstalt", gives "bg".
						String currentText = prefs.getString(currentPref.getKey(), "");
						String newText = currentPref.getKey();
						if (!currentText.contains(CUSTOM_IMAGE_ALT_TAG)) newText += CUSTOM_IMAGE_ALT_TAG;

						// Note: For performance reason, we load the image on
						// another thread operation later
						if (validLegacyUri || validUriFromContentResovler) {

							// An earlier loading dialog is dismissed before its field is replaced.
							if (loadingDialog != null) {
								loadingDialog.dismiss();
							}

							// Show a progress dialog to indicate that we're
							// preparing the
							// image
							loadingDialog = new ProgressDialog(context);
							// Not cancelable, so the user waits until the worker thread dismisses
							// it.
							loadingDialog.setCancelable(false);
							((ProgressDialog) loadingDialog).setMessage(AppContext.getResources().getString(
									R.string.loading_dialog_message));
							((ProgressDialog) loadingDialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
							loadingDialog.show();

							final boolean finalUseNewUriMethod = validUriFromContentResovler;
							final String finalNewText = newText;
							// The worker picks a loader by URI kind: content resolver, content
							// URI, or plain URI. A positive aspect ratio loads a bitmap for the
							// editor, which then runs on the UI thread; otherwise the image is
							// copied to the cache on this thread.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										if (finalUseNewUriMethod) {
											if (currentPrefAspectRatio > 0) {
												Bitmap loadedBitmap = null;
												try {
													loadedBitmap = TextureManager
															.getSizedArbitraryBitmapFromContentResolver(context,
																	selectedImageURI);
												} catch (Exception ex) {
													// Ignored
												}
												// If loading failed, loadedBitmap is null and
												// editAndSaveImage does nothing, so the preference
												// keeps its old value.
												editAndSaveImage(finalNewText, loadedBitmap);
											} else {
												saveImage(finalNewText, new DoCopyOperation() {
													@Override
													public void doCopyOperation() {
														TextureManager.copyImageFromContentResolverToCache(context,
																selectedImageURI, finalNewText);
													}
												});
											}
										} else {
											String host = selectedImageURI.getHost();
											// Same API 17 host rule as the resolution step,
											// recomputed on the worker thread.
											boolean isPicasa = Build.VERSION.SDK_INT <= 17 ? TextUtils.equals(
													selectedImageURI.getScheme(), ContentResolver.SCHEME_CONTENT)
													&& host.contains("gallery3d") && host.contains("android") : TextUtils
													.equals(selectedImageURI.getScheme(), ContentResolver.SCHEME_CONTENT);
											if (isPicasa) {
												if (currentPrefAspectRatio > 0) {
													Bitmap loadedBitmap = null;
													try {
														loadedBitmap = TextureManager.getSizedArbitraryBitmapFromContent(
																context, selectedImageURI);
													} catch (Exception ex) {
														// Ignored
													}
													editAndSaveImage(finalNewText, loadedBitmap);
												} else {
													saveImage(finalNewText, new DoCopyOperation() {
														@Override
														public void doCopyOperation() {
															TextureManager.copyImageContentToCache(context,
																	selectedImageURI, finalNewText);

														}
													});
												}
											} else {
												if (currentPrefAspectRatio > 0) {
													Bitmap loadedBitmap = null;
													try {
														loadedBitmap = TextureManager.getSizedArbitraryBitmapFromUri(selectedImageURI);
													} catch (Exception ex) {
														// Ignored
													}
													editAndSaveImage(finalNewText, loadedBitmap);
												} else {
													saveImage(finalNewText, new DoCopyOperation() {
														@Override
														public void doCopyOperation() {
															TextureManager.copyImageUriToCache(context, selectedImageURI,
																	finalNewText);
														}
													});
												}
											}
										}
									} catch (Exception ex) {
										SysLog.writeD("ERROR: Problem getting Picasa image result!");
										ex.printStackTrace();
									}

									// Runs after both the copy and the editor paths; in the editor
									// path the spinner closes as soon as the bitmap is handed to
									// the UI thread.
									if (loadingDialog != null) {
										loadingDialog.dismiss();
										loadingDialog = null;
									}
								}
							}).start();
						} else {
							// A plain file path is handled directly on the thread running
							// onActivityResult, with no loading dialog.
							if (currentPrefAspectRatio > 0) {
								Bitmap loadedBitmap = null;
								try {
									loadedBitmap = TextureManager.getSizedArbitraryBitmap(absPath);
								} catch (Exception ex) {
									// Ignored
								}

								editAndSaveImage(newText, loadedBitmap);
							} else {
								final String finalNewText = newText;
								final String finalAbsPath = absPath;
								saveImage(finalNewText, new DoCopyOperation() {
									@Override
									public void doCopyOperation() {
										TextureManager.copyImageToCache(context, finalAbsPath, finalNewText);
									}
								});
							}
						}
					}
				} catch (Exception ex) {
					SysLog.writeD("ERROR: Problem getting image result!");
					ex.printStackTrace();
				}
				break;
			}
		}
	}

	/** Private class encapsulating an image copy operation */
	private interface DoCopyOperation {
		public void doCopyOperation();
	}

	/**
	 * Does a copy operation and updates the preferences for whatever pref was
	 * in use.
	 */
	private void saveImage(String filename, DoCopyOperation operation) {
		// Both possible cache names are deleted before the copy. Deleting afterwards would remove
		// the new file, since filename is always one of these two names.
		TextureManager.deleteCachedImage(context, currentPref.getKey());
		TextureManager.deleteCachedImage(context, currentPref.getKey() + CUSTOM_IMAGE_ALT_TAG);

		if (operation != null) operation.doCopyOperation();

		// Save a new cached image
		SharedPreferences.Editor e = currentPref.getSharedPreferences().edit();
		e.putString(currentPref.getKey(), filename);
		// commit writes synchronously, and this can run on the worker thread as well as the UI
		// thread.
		e.commit();
	}

	/** Open a dialog box to edit the image before saving */
	private void editAndSaveImage(final String filename, final Bitmap source) {
		// A null bitmap means loading failed, and nothing is shown or saved.
		if (source != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The runnable may run after onDestroy; showing a dialog then would target a
					// finished activity.
					if (destroyed) return;
					final DialogImageEditor dialogImageEditor;

					// Set up an image editor
					int dialogTitleResID = currentPrefDialogTitleResID;
					// When no title resource was given, it is looked up by the name
					// dialog_image_editor_title in the app package.
					if (dialogTitleResID <= 0) {
						dialogTitleResID = context.getResources().getIdentifier("dialog_image_editor_title", "string",
								context.getPackageName());
					}

					dialogImageEditor = new DialogImageEditor(context);
					dialogImageEditor.setAspectRatio(currentPrefAspectRatio);
					dialogImageEditor.setTitle(dialogTitleResID);
					dialogImageEditor.setMinScale(currentPrefMinScale);
					dialogImageEditor.setBitmap(source);
					dialogImageEditor.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// The edited bitmap is taken before the source is recycled; if the
							// editor produced none, nothing is saved.
							final Bitmap modifiedBitmap = dialogImageEditor.getModifiedBitmap();
							dialogImageEditor.getBitmap().recycle();
							dialogImageEditor.setBitmap(null);
							if (modifiedBitmap != null) {
								// Saving here runs on the UI thread, inside the dismiss callback.
								saveImage(filename, new DoCopyOperation() {
									@Override
									public void doCopyOperation() {
										TextureManager.copyBitmapToCache(context, modifiedBitmap, filename);
									}
								});
							}
						}
					});
					dialogImageEditor.show();
				}
			});
		}
	}

	/**
	 * Written in onActivityResult and read by the worker thread and the copy operations.
	 */
	private Uri selectedImageURI;

	/** Prefs that open an image picker when clicked */
	public class PrefButtonImageCustomListener implements Preference.OnPreferenceClickListener {
		/* Activity request code assigned to this preference */
		private int _requestCode = 1;
		/* Tooltip shown when preference is triggered */
		private String _tooltip = null;
		/**
		 * If greater than 0, we'll open an image editor to set the aspect ratio
		 * at this value (width/height).
		 */
		private float aspectRatio = 0f;
		/**
		 * If editing an aspect ratio, this is the title of the image editor. @
		 * see aspectRatio
		 */
		private int dialogTitleResID = 0;
		/** If using an aspect ratio, this is the minimum allowed scale */
		private float minScale = 0.25f;

		/**
		 * A tooltip id of 0 means no toast is shown on click.
		 */
		public PrefButtonImageCustomListener(final int requestCode, final int tooltipID) {
			_requestCode = requestCode;

			if (tooltipID != 0) _tooltip = getResources().getString(tooltipID);
		}

		public PrefButtonImageCustomListener(final int requestCode, final int tooltipID, final float aspectRatio) {
			this(requestCode, tooltipID);

			this.aspectRatio = aspectRatio;
		}

		public PrefButtonImageCustomListener(final int requestCode, final int tooltipID, final float aspectRatio,
				final int dialogTitleResID) {
			this(requestCode, tooltipID, aspectRatio);

			this.dialogTitleResID = dialogTitleResID;
		}

		public PrefButtonImageCustomListener(final int requestCode, final int tooltipID, final float aspectRatio,
				final int dialogTitleResID, final float minScale) {
			this(requestCode, tooltipID, aspectRatio, dialogTitleResID);

			this.minScale = minScale;
		}

		@Override
		public boolean onPreferenceClick(Preference p) {
			// Opens the chooser first, then shows the optional toast over it.
			getImageFromBrowser(_requestCode, p, aspectRatio, dialogTitleResID, minScale);

			if (_tooltip != null) {
				final Toast t = Toast.makeText(context, _tooltip, Toast.LENGTH_LONG);
				// Centered, with half the default horizontal offset and a fixed vertical offset of
				// 275.
				t.setGravity(Gravity.CENTER, t.getXOffset() / 2, 275);
				t.show();
			}

			// Returning true marks the click as handled.
			return true;
		}
	}

	/** Prefs that trigger a ringtone install */
	public class PrefButtonInstallRingtoneListener implements Preference.OnPreferenceClickListener {
		String internalFileName;
		int toneResourceID;
		int toneDisplayNameID;
		int toneSetMessageID;

		public PrefButtonInstallRingtoneListener(String internalFileName, int toneResourceID, int toneDisplayNameID,
				int toneSetMessageID) {
			super();

			updateFields(internalFileName, toneResourceID, toneDisplayNameID, toneSetMessageID);
		}

		/** Updates the fields for this preference. */
		public void updateFields(String internalFileName, int toneResourceID, int toneDisplayNameID, int toneSetMessageID) {
			// The same listener can be retargeted at another tone; the next click uses the new
			// values.
			this.internalFileName = internalFileName;
			this.toneResourceID = toneResourceID;
			this.toneDisplayNameID = toneDisplayNameID;
			this.toneSetMessageID = toneSetMessageID;
		}

		@Override
		public boolean onPreferenceClick(Preference p) {
			// Before FROYO, the dialog is built directly because showDialog with a Bundle needs
			// API 8; such dialogs never enter activeDialogRingtones.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				final DialogRingtone dialog = new DialogRingtone(context, internalFileName, toneResourceID,
						toneDisplayNameID, toneSetMessageID);
				dialog.setOwnerActivity(BaseWallpaperSettingsActivity.this);
				dialog.show();
			} else {
				final Bundle bundle = new Bundle();
				bundle.putString("internalFileName", internalFileName);
				bundle.putInt("toneResourceID", toneResourceID);
				bundle.putInt("toneDisplayNameID", toneDisplayNameID);
				bundle.putInt("toneSetMessageID", toneSetMessageID);

				// Managed dialogs are cached after their first creation, so removing it first
				// makes onCreateDialog rebuild it with this bundle instead of reusing the old
				// tone.
				removeDialog(DIALOG_RINGTONE);
				showDialog(DIALOG_RINGTONE, bundle);
			}

			return true;
		}
	}

	/** Attaches action listeners to the preferences */
	private void attachPreferences(PreferenceGroup p) {
		// A null group, such as an unset preference screen, is ignored.
		if (p == null) return;

		final int count = p.getPreferenceCount();
		for (int j = 0; j < count; ++j) {
			// assign custom wallpaper action for preferences tagged to match
			Preference pref = p.getPreference(j);

			if (pref != null) {
				if (pref instanceof PreferenceCustomImage) {
					PreferenceCustomImage cip = (PreferenceCustomImage) pref;
					cip.setActivityStarter(this);
					// Each custom image preference gets its own request code before being
					// registered for results.
					cip.onRegisterActivityResultListener(getNextActivityRequestCode());

					registerActivityResultListener(cip);
				}

				// Nested categories and screens are searched too, so image preferences at any
				// depth are attached.
				if (pref instanceof PreferenceGroup) {
					// Recursive load
					attachPreferences((PreferenceGroup) pref);
				}
			}
		}
	}
}
