package com.beltedor.mainsrc;

import android.content.DialogInterface;

final class CancelExitListener implements DialogInterface.OnClickListener {
	final MotorEngineActivityMidlet activity;
	
	CancelExitListener(MotorEngineActivityMidlet paramMIDlet) {
		this.activity = paramMIDlet;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface,
	int paramInt) {
		paramDialogInterface.dismiss();
	}
}
