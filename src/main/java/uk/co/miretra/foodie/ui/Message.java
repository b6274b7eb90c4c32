/*
 * Holds a message and its severity, and shows it as a modal alert titled with the app name and a
 * single dismiss button. Only ERROR messages get the alert icon and the left-icon window feature.
 */
package uk.co.miretra.foodie.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.Window;

import uk.co.miretra.foodie.R;

public class Message {
	public enum Severity {INFO,WARNING,ERROR};
	private Severity mSeverity;
	private String mMessage;

	public Message(Severity severity, String msg) {
		this.mSeverity=severity;
		this.mMessage=msg;
	}
	public Severity getSeverity() {
		return mSeverity;
	}
	public String getMessage() {
		return mMessage;
	}
	public boolean isError(){
		return mSeverity==Severity.ERROR;
	}
	/**
	 * A null context makes this a no-op. The Holo light dialog theme is tried first, with the
	 * older dialog theme as a fallback if wrapping throws. The left-icon feature is requested
	 * after create but before show, while the dialog's window can still accept feature requests.
	 */
	public void show(Context c){
		if(c==null)
			return;
		ContextThemeWrapper tw;
		try {
			tw=new ContextThemeWrapper(c,android.R.style.Theme_Holo_Light_Dialog);
		} catch (Exception e) {
			tw=new ContextThemeWrapper(c,android.R.style.Theme_Dialog);
		}
		AlertDialog.Builder adb = new AlertDialog.Builder(tw)
		.setMessage(this.mMessage).setPositiveButton(R.string.msg_dismiss, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setTitle(c.getString(R.string.app_name));
		if(isError())
			adb.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alert = adb.create();
		if(isError())
			alert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		alert.show();
	}

}
