/*
 * Button handler for the exit dialog's cancel choice: it only dismisses the dialog and leaves the
 * game running.
 */
package com.beltedor.mainsrc;

import android.content.DialogInterface;

final class CancelExitListener implements DialogInterface.OnClickListener {
	final MotorEngineActivityMidlet activity;
	
	CancelExitListener(MotorEngineActivityMidlet activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog,
	int which) {
		dialog.dismiss();
	}
}
