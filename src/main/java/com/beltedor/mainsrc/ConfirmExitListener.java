package com.beltedor.mainsrc;

import android.content.DialogInterface;

final class ConfirmExitListener implements DialogInterface.OnClickListener {
	final MotorEngineActivityMidlet activity;
	
	ConfirmExitListener(MotorEngineActivityMidlet paramMIDlet) {
		this.activity = paramMIDlet;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface,
	int paramInt) {
		paramDialogInterface.dismiss();
		Game.exitGame();
	}
}
