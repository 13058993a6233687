/*
 * Handles barcode lookup in two phases. scan() launches an external scanner activity for a result,
 * or offers to open a store page when no activity handles the scan action; the scanned code comes
 * back in the calling activity's onActivityResult under scanRequestCode. The caller then asks
 * createScanTask for a WebFoodFindTask, which is null without a connected network, and executes it
 * with the code. The task downloads a product page in the background, then scrapes the name and
 * nutrient values from the HTML and hands them to the OnBarCodeRecognized callback.
 */
package com.galmetro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Starts an external barcode scanner for a result and looks up product data for a scanned code
 * over HTTP. Scan results arrive in the activity's onActivityResult with request code scanRequestCode.
 */
public class BarCodeScanner {

  	/**
  	 * Used both to launch intents and as the parent of every dialog, so it has to be an activity
  	 * that is still showing when scan or createScanTask runs.
  	 */
  	private Activity context;
  	private int scanRequestCode;
  	private static final String SCAN_HELPER_URI = "market://details?id=com.google.android.apps.unveil";
  	private static final String SCAN_HELPER_INTENT = "com.google.zxing.client.android.SCAN";
	private static final String SCAN_MODE = "SCAN_MODE";
	private static final String SCAN_MODE_CODE = "ONE_D_MODE";
	
  	public BarCodeScanner(Activity context, int scanRequestCode) {
  		this.context = context;
  		this.scanRequestCode = scanRequestCode;
  	}
  	
	/**
	 * Yes opens the market URI; any exception while starting it, such as no app to handle that
	 * URI, is ignored.
	 */
	private void ScanAppPrompt(int msgId){
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setMessage(msgId)
  		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
  			public void onClick(DialogInterface dialog, int id) {
  				try {
  					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SCAN_HELPER_URI));  
  					context.startActivity(intent);
  				} catch (Exception e) {}  			  
  			}
  		})  
  		.setNegativeButton(android.R.string.no, 
  				new DialogInterface.OnClickListener() {
  			public void onClick(DialogInterface dialog, int id) {
  				dialog.cancel();
  			}
  		}).show();
	}
	
	/**
	 * The availability check lets the usual no-scanner case get the prompt without an exception;
	 * the catch still sends an ActivityNotFoundException from the launch to the same prompt.
	 */
	public void scan() {
		if (isIntentAvailable(context, SCAN_HELPER_INTENT)) {

			Intent intent = new Intent(SCAN_HELPER_INTENT);
			// Asks the scanner for one-dimensional (linear) barcodes only.
			intent.putExtra(SCAN_MODE, SCAN_MODE_CODE);
			try {
				context.startActivityForResult(intent, scanRequestCode);
			} catch (ActivityNotFoundException e) {
				ScanAppPrompt(R.string.scanning_software_doesnt_installed);
			}
		} else
			ScanAppPrompt(R.string.scanning_software_doesnt_installed);
    }
	
	/**
	 * Returns null instead of a task when there is no connected network, after showing a dialog
	 * whose Yes button opens the wireless settings. Callers must check for null before calling
	 * execute with the scanned code as the only parameter.
	 */
	public WebFoodFindTask createScanTask(OnBarCodeRecognized callee) {
		WebFoodFindTask task = null;
		
		ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = network.getActiveNetworkInfo();
		if (info != null && info.isConnected()) 
			task = new WebFoodFindTask(callee);
		else {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert
			.setMessage(R.string.scan_internet_required)
	  			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	  			public void onClick(DialogInterface dialog, int id) {
  					Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);  
  					context.startActivity(intent);  			  
	  			}
	  		})  
	  		.setNegativeButton(android.R.string.no, 
	  				new DialogInterface.OnClickListener() {
	  			public void onClick(DialogInterface dialog, int id) {
	  				dialog.cancel();
	  			}
	  		}).show();
		}
		
		return task;
	}
	
	/**
	 * True when at least one activity matches the action with the default category, which is what
	 * an implicit startActivity call resolves against.
	 */
	private static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	/**
	 * Called from onPostExecute, so it runs on the UI thread; values that were not found arrive as
	 * an empty name or 0.
	 */
	public interface OnBarCodeRecognized {
		
		void productRecognized(String productName, double proteins, double fats, double carbohydrates, double energy);
	}
	
	public class WebFoodFindTask extends AsyncTask<String, Void, String> {

		/**
		 * Page address template where %s receives the barcode; a system property with this key can
		 * replace it.
		 */
		private static final String API_URL = System.getProperty("galmetro.goods_url", "http://goodsmatrix.ru/goods/%s.html");
		private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.2 (KHTML, like Gecko) Chrome/22.0.1216.0 Safari/537.2";
		private static final String API_REFERER = "http://goodsmatrix.ru/";
				
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
		 */
		private ProgressDialog waitDialog;
		private OnBarCodeRecognized callee;
		
		public WebFoodFindTask(OnBarCodeRecognized callee) {
			this.callee = callee;
		}
		
		@Override
		protected void onPreExecute() {
			String msg = context.getResources().getString(R.string.scanning);
			waitDialog = ProgressDialog.show(context, null, msg, true);
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Every result starts empty or 0, so a failed download, which yields an empty string,
			// still reaches the callback with blank values.
			String title = "";
			double proteins = 0.0, fats = 0.0, carbohydrates = 0.0;
			double energy = 0;
			
			// The name is lower-cased and then its first character is upper-cased, so an all-caps
			// name ends up in sentence case; a one-character name stays lower-case.
			Pattern p = Pattern.compile("<span id=\"_ctl0_ContentPH_GoodsName\" style=\"color:Black;\">([^<].*?)</span>", Pattern.MULTILINE | Pattern.DOTALL);
			Matcher m = p.matcher(result);
			if (m.find()) {
			    title = m.group(1).toLowerCase();
			    if (title.length() > 1) 
			    	title = title.substring(0, 1).toUpperCase().concat(title.substring(1));
			}
			
			// The nutrient labels are searched only when this nutrition block exists, and each of
			// those searches then runs over the whole page.
			p = Pattern.compile("<span id=\"_ctl0_ContentPH_ESL\" class=\"text\" style=\"color:Black;\">(.*?)</span>", Pattern.MULTILINE | Pattern.DOTALL);
			m = p.matcher(result);
			if (m.find()){
				// Captures the text between the label and the nearest following unit marker,
				// because the lazy group stops at the first match.
				p = Pattern.compile("Белки:(.*?)г", Pattern.MULTILINE | Pattern.DOTALL);
				m = p.matcher(result);
				// Decimal commas become dots before parsing: " 3,2 " gives 3.2. Any other
				// non-numeric text leaves that value at 0.
				if (m.find()) 
				    try { proteins = Double.valueOf(m.group(1).replace(',','.').trim()); } catch (NumberFormatException e) {}
				
				p = Pattern.compile("Жиры:(.*?)г", Pattern.MULTILINE | Pattern.DOTALL);
				m = p.matcher(result);
				if (m.find()) 
				    try { fats = Double.valueOf(m.group(1).replace(',', '.').trim()); } catch (NumberFormatException e) {}

				p = Pattern.compile("Углеводы:(.*?)г", Pattern.MULTILINE | Pattern.DOTALL);
				m = p.matcher(result);
				if (m.find()) 
				    try { carbohydrates = Double.valueOf(m.group(1).replace(',', '.').trim()); } catch (NumberFormatException e) {}
				
				// Same scheme as the three values above, with the kilocalorie unit ending the
				// captured text.
				p = Pattern.compile("Энергетическая ценность:(.*?)ккал", Pattern.MULTILINE | Pattern.DOTALL);
				m = p.matcher(result);
				if (m.find()) 
				    try { energy = Double.valueOf(m.group(1).replace(',', '.').trim()); } catch (NumberFormatException e) {}
			}
			
			// The progress dialog closes before the callback runs, whatever was parsed.
			waitDialog.dismiss();
			
			// A null callee is allowed: the page is still parsed but the result is dropped.
			if (callee != null)
				callee.productRecognized(title, proteins, fats, carbohydrates, energy);
		}
		/**
		 * Runs off the UI thread; only params[0], the barcode, is used.
		 */
		protected String doInBackground(String... params) {
			String rslt = "";
			HttpClient httpclient = new DefaultHttpClient();
            HttpContext localContext = new BasicHttpContext();
            
            HttpUriRequest req;
            // The code is put into the template and passed through Uri.Builder before it becomes
            // the request URL.
            final Uri.Builder b = Uri.parse(String.format(API_URL, params[0])).buildUpon();
            req = new HttpGet(b.build().toString());
            req.addHeader("Referer", API_REFERER);
            req.addHeader("User-Agent", USER_AGENT);
            
            try 
            {
            	HttpResponse response = httpclient.execute(req, localContext);
                // The page is decoded as Windows-1251, and readLine drops the line breaks, so the
                // whole page becomes one line.
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "CP1251"));
                
            	StringBuilder builder = new StringBuilder();
                String line;
                while((line = reader.readLine()) != null)
                	builder.append(line);
                return builder.toString();
            } 
            catch (Exception e) 
            {}
			// Reached only when the request or reading throws; the empty result makes
			// onPostExecute report blank values.
			return rslt;
		}
	}
}
