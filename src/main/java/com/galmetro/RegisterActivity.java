/*
 * Collects a user name, password, email and an agreement checkbox, then registers them in the
 * background through RegisterTask while a cancellable progress dialog is shown. The task reports
 * back through done(), which closes the dialog. On success it finishes with RESULT_OK, and on
 * failure it shows a toast with the returned message. Ticking the checkbox shows the agreement
 * text. With no connected network, the button opens the wireless settings instead of registering.
 */
package com.galmetro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

public class RegisterActivity extends Activity implements LoginActivityInterface 
{   
    private ProgressDialog dialog = null;
    private RegisterTask registerTask = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        MainApplication.setTheme(this);
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity);
        setTitle(R.string.app_name);
        
        // Built once and reused. Cancelling it cancels the current task through registerTask, with
        // interruption allowed.
        dialog = new ProgressDialog(RegisterActivity.this);
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setMessage(getResources().getString(R.string.register_registering));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {            
	    public void onCancel(DialogInterface dialog) 
	    {
	    	if(registerTask != null)
	    	{
	    		registerTask.cancel(true);
		}
	    }
        });
 

        CheckBox agr = (CheckBox)findViewById(R.id.register_agr_checkbox);
        agr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {        	
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Only ticking the box, not unticking it, shows the agreement. onCreateDialog
				// ignores the id and always builds that dialog.
				if(isChecked)
				{					
					showDialog(0);
				}				
			}
        });
        
        Button btn = (Button)findViewById(R.id.register_button);
        btn.setOnClickListener(new View.OnClickListener() 
        {			
	    public void onClick(View v) 
	    {
		ConnectivityManager network = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = network.getActiveNetworkInfo();
        	// A null NetworkInfo means there is no active network at all.
        	if(networkInfo != null && networkInfo.isConnected())
        	{
		    RegisterTask task = new RegisterTask(v.getContext(), RegisterActivity.this);    	    	    	    	
		    // The task is recorded before the dialog appears and before it runs, so a cancel at
		    // any point during the request reaches it.
		    RegisterActivity.this.setTask(task);
		    RegisterActivity.this.showDialog();
		    EditText login = (EditText)findViewById(R.id.register_user_name);
		    EditText pass = (EditText)findViewById(R.id.register_password);    	    	    	
		    EditText mail = (EditText)findViewById(R.id.register_email);
		    CheckBox confirm = (CheckBox)findViewById(R.id.register_agr_checkbox);
		    // Order must match RegisterTask: login, password, email, then the checkbox's text, which
		    // is sent empty while the box is not ticked.
		    task.execute(login.getText().toString(), pass.getText().toString(), mail.getText().toString(), confirm.isChecked() ? confirm.getText().toString() : "");
		}
		else
		{
		    Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		    RegisterActivity.this.startActivity(intent);
		}
	    }
        });
    }

    @Override
    public void done(boolean status, String message) 
    {
        try
        {
    		dialog.dismiss();
    	}
    	catch(Exception e)
    	{
    		//Do nothing it possible that dialog catch exception when activity does not exists
    	}
    	
	// On success the caller gets RESULT_OK with an empty Intent, and this screen closes.
	if(status)
        {
	    Intent intent = new Intent();
	    setResult(RESULT_OK, intent);
	    finish();
	}
	else
	{
	    // The failure message is placed into the register_error format string. A null message
	    // appears as the text "null".
	    String str = String.format(getResources().getString(R.string.register_error), message);
	    Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
	}
    }
    
    @Override
    public void setTask(AsyncTask<String, Integer, Boolean> task)
    {
	// The cast only succeeds for a RegisterTask, the only kind this screen creates.
	registerTask = (RegisterTask)task;
    }

    @Override
    public void showDialog() 
    {
	dialog.show();
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	AlertDialog.Builder builder =  new AlertDialog.Builder(this);
    	builder.setTitle(R.string.register_agr_header)
    	   	   .setMessage(R.string.register_agr_text)    	   
    	   	   .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() 
        	   {
        	   		public void onClick(DialogInterface dialog, int id) 
        	   		{        	   			
        	   			dialog.cancel();        	   			
        	   		}
        	   })
        	   .setCancelable(true);
    	return builder.create();
    }
}
