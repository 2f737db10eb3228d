package valrarix._engine30;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

/**
 * DialogRingtone provides a simple UI that allows the user to preview a ringtone and to install
 * and set it on the device.
 */
public class DialogRingtone extends AlertDialog {

	/**
	 * Bundle key for the pending install request.
	 */
	private static final String SAVE_REQUEST_INSTALLANDSET = "SaveRequestInstallAndSet";

	/**
	 * <p>
	 *   Listener that tells whether the ringtone can be installed and set right now.
	 * </p>
	 * <p>
	 *   It is called when the user asks to install and set the ringtone. If it returns
	 *   false, the request stays pending until
	 *   <code>installAndSetRingtoneIfAllowed</code> is called. The pending state is
	 *   kept through <code>onSaveInstanceState</code> and
	 *   <code>onRestoreInstanceState</code>.
	 * </p>
	 */
	public interface DialogRingtoneListener {
		boolean onDialogRingtoneCanSetAndInstall();
	}

	/**
	 * Created in onCreate and released when the dialog stops, which Done, Back and a touch outside
	 * all lead to. It cannot be used after that.
	 */
	MediaPlayer _mediaPlayer;
	Context context;
	String internalFileName;
	int toneResourceID;
	int toneDisplayNameID;
	int toneSetMessageID;

	DialogRingtoneListener dialogRingtoneListener = null;

	/**
	 * True while an install request waits for installAndSetRingtoneIfAllowed.
	 */
	private boolean requestInstallAndSet = false;

	/**
	 * @param context The activity context
	 * @param internalFileName The file name passed to the ringtone installer
	 * @param toneResourceID The MediaPlayer resource ID of the sound
	 * @param toneDisplayNameID The string resource ID of the name, also used as the dialog title
	 * @param toneSetMessageID The string resource ID of the message passed to the ringtone installer
	 */
	public DialogRingtone(Context context, String internalFileName, int toneResourceID, int toneDisplayNameID, int toneSetMessageID) {
		super(context);

		this.context = context;
		this.internalFileName = internalFileName;
		this.toneResourceID = toneResourceID;
		this.toneDisplayNameID = toneDisplayNameID;
		this.toneSetMessageID = toneSetMessageID;

		this.setTitle(this.toneDisplayNameID);
		this.setView(LayoutInflater.from(this.context).inflate(R.layout.ringtone_preview_dialog, null));
		this.setCancelable(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// MediaPlayer.create returns a player that is already prepared, so start can be called
		// directly.
		_mediaPlayer = MediaPlayer.create(context, this.toneResourceID);
		_mediaPlayer.setLooping(false);

		((Button) findViewById(R.id.ringtone_preview_btn)).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Are we playing?
					Button btn = (Button) v;
					if (_mediaPlayer.isPlaying()) {
						btn.setText(R.string.ringtone_preview);
						// Pause rather than stop, so the next start resumes without preparing
						// again.
						_mediaPlayer.pause();
					} else {
						btn.setText(R.string.ringtone_stop);
						_mediaPlayer.start();
					}
				}
			}
		);

		((Button) findViewById(R.id.ringtone_install_btn)).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no listener, the ringtone is installed at once.
					if ((DialogRingtone.this.dialogRingtoneListener != null) &&
					    !DialogRingtone.this.dialogRingtoneListener.onDialogRingtoneCanSetAndInstall()) {
						DialogRingtone.this.requestInstallAndSet = true;// keep the request pending until it is allowed
					} else {
						Utility.installAndSetRingtone(
							DialogRingtone.this.context,
							DialogRingtone.this.internalFileName,
							DialogRingtone.this.toneResourceID,
							DialogRingtone.this.toneDisplayNameID,
							DialogRingtone.this.toneSetMessageID
						);
					}
				}
			}
		);

		((Button) findViewById(R.id.ringtone_done_btn)).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogRingtone.this.dismiss();
				}
			}
		);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			this.requestInstallAndSet =
				savedInstanceState.getBoolean(DialogRingtone.SAVE_REQUEST_INSTALLANDSET);
		}
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle bundle = super.onSaveInstanceState();

		// The pending flag survives recreation so that a later installAndSetRingtoneIfAllowed can
		// complete it.
		bundle.putBoolean(DialogRingtone.SAVE_REQUEST_INSTALLANDSET, this.requestInstallAndSet);

		return bundle;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Close the dialog; onStop releases the player
		this.dismiss();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Every way of closing the dialog ends here
		_mediaPlayer.release();
	}

	/**
	 * Sets the listener that checks whether the dialog can install and set ringtones.
	 * The listener may be null, in which case the ringtone is installed and set directly.
	 * @param listener An object that listens to the dialog ringtone events.
	 */
	public void setDialogRingtoneListener(DialogRingtoneListener listener) {
		this.dialogRingtoneListener = listener;
	}

	/**
	 * Installs and sets the ringtone if a request is pending and canSetAndInstall is true.
	 * The pending request is cleared either way.
	 * @param canSetAndInstall Whether the ringtone may now be installed and set.
	 */
	public void installAndSetRingtoneIfAllowed(boolean canSetAndInstall) {
		if (this.requestInstallAndSet) {
			// Cleared before installing, so each request is handled at most once.
			this.requestInstallAndSet = false;// reset for future requests

			if (canSetAndInstall) {
				Utility.installAndSetRingtone(
					this.context,
					this.internalFileName,
					this.toneResourceID,
					this.toneDisplayNameID,
					this.toneSetMessageID
				);
			}
		}
	}
}
