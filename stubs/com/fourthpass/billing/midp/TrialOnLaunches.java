/*
 * Stand-in for the store's trial-on-launches billing SDK, for an unpaid copy: it counts
 * launches in a record store, and once the fixed number of trial launches is used up it
 * shows that the trial is over and answers expired.
 */
package com.fourthpass.billing.midp;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches {
	static final int TRIAL_LAUNCHES = 10;
	static boolean isCheckedExpiration = false;

	public static boolean expirationOnLaunches(MIDlet midlet) {
		int launches = TRIAL_LAUNCHES + 1;
		try {
			RecordStore store = RecordStore.openRecordStore("trial_launches", true);
			if (store.getNumRecords() == 0) store.addRecord(new byte[1], 0, 1);
			byte[] count = store.getRecord(1);
			if (count[0] <= TRIAL_LAUNCHES) count[0]++;
			store.setRecord(1, count, 0, 1);
			store.closeRecordStore();
			launches = count[0];
		} catch (Exception e) {
		}
		if (launches <= TRIAL_LAUNCHES) return false;
		Alert alert = new Alert("试用结束", "试用次数已用完，请购买正式版。", null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(midlet).setCurrent(alert);
		return true;
	}

	public static void setIsCheckedExpiration() {
		isCheckedExpiration = true;
	}
}
