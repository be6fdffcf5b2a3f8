/*
 * Button handler for the exit dialog's confirm choice: it dismisses the dialog and then ends the
 * game through Game.exitGame.
 */
package com.beltedor.mainsrc;

import android.content.DialogInterface;

final class ConfirmExitListener implements DialogInterface.OnClickListener {
	final MotorEngineActivityMidlet activity;
	
	ConfirmExitListener(MotorEngineActivityMidlet activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog,
	int which) {
		dialog.dismiss();
		Game.exitGame();
	}
}
