package net.calromex.ipc.wel;

import android.content.Context;
import android.widget.Toast;

/**
 * Keeps at most one toast on screen: each new message replaces the one shown before instead of
 * queuing behind it. Call it on the UI thread.
 */
public class CameraToast {

	private Context context;
	private Toast toast = null;

	public CameraToast(Context context) {
		this.context = context;
	}

	/**
	 * @param duration Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
	 */
	public void show(String text, int duration) {
		// Cancelling first means a burst of messages shows only the latest rather than playing
		// each in turn.
		hide();
		toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	public void hide() {
		if (toast != null) {
			toast.cancel();
			// Cleared so hide() can be called again safely.
			toast = null;
		}
	}
}
