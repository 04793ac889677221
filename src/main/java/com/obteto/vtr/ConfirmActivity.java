/*
 * Shows a yes/no alert over an otherwise empty layout. Before the alert appears, the "sended"
 * preference is reset to "0". Yes forwards the hirdid, hirdname and number extras to MainActivity
 * and closes this activity; no just closes it.
 */
package com.obteto.vtr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

public class ConfirmActivity extends FragmentActivity {
	
	Context context;
	SharedPreferences shared;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.null_dialog);
        
        // The intent must carry extras, since they are read here without a null check; only these
        // three values are used later.
        final Bundle extras = getIntent().getExtras();
        final String hirdid = extras.getString("hirdid");
        final String hirdname = extras.getString("hirdname");
        final String number = extras.getString("number");
        extras.getString("userid");
        extras.getString("vtrid");
        extras.getString("userrang");
        extras.getString("vtr_ajanlastol");
        extras.getString("idopont_megerosites");
        shared = PreferenceManager.getDefaultSharedPreferences(context);	
		
		// commit() writes synchronously, so the reset is stored before the dialog appears or
		// anything reads it.
		shared.edit().putString("sended", "0").commit();

		new AlertDialog.Builder(this)
        .setTitle("VTR")
        .setMessage("Szeretnéd most megerősíteni vagy egyeztetni a megbeszélt időpontot?")
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            	try {
						Intent i = new Intent(context, MainActivity.class);
		                // FLAG_ACTIVITY_NEW_TASK is set because the start comes from the
		                // listener's own context variable, not from a fresh activity call chain.
		                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                i.putExtra("hirdid", hirdid);
		                i.putExtra("hirdname", hirdname);
		                i.putExtra("number", number);
		                startActivity(i);
		                // Finishing after startActivity removes this activity, so back from
		                // MainActivity does not return to the dialog.
		                finish();
				} catch (Exception e) {}
            }
        })
        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Declining stores nothing beyond the earlier "sended" reset.
            	finish();
            }
        })
        .show();		
    }	

}
