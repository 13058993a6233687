/*
 * Shows the about screen and turns its four buttons into links. onCreate stores a URI string in
 * each button's tag, and one shared listener opens that URI with a view intent, so web addresses
 * go to a browser and the mailto address goes to a mail app.
 */
package com.galmetro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

public class AboutActivity extends Activity
{
	/**
	 * Reads the target from the clicked view's tag, so a button can only be clicked usefully once
	 * onCreate has set its tag.
	 */
	private View.OnClickListener buttonClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			String tag = (String) v.getTag();
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tag));
			startActivity(browserIntent);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{ 
		MainApplication.setTheme(this);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about_activity);		
		setTitle(R.string.about);
		
		ImageButton btn = (ImageButton)findViewById(R.id.about_site_button);
		btn.setTag("http://app-site.example/");
		btn.setOnClickListener(buttonClick);
		
		ImageButton vkBtn = (ImageButton)findViewById(R.id.about_vk_button);
		vkBtn.setTag("http://vkontakte.ru/club00000000");
		vkBtn.setOnClickListener(buttonClick);
		
		ImageButton twitterBtn = (ImageButton)findViewById(R.id.about_twitter_button);
		twitterBtn.setTag("https://mobile.twitter.com/#!/appaccount");
		twitterBtn.setOnClickListener(buttonClick);
		
		Button helpBtn = (Button)findViewById(R.id.about_help_button);
		helpBtn.setTag("mailto:support@app-site.example");
		helpBtn.setOnClickListener(buttonClick);

	}
}
