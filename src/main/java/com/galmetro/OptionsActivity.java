/*
 * Builds the app's settings screen from the options XML and wires each preference to its side
 * effect. The extended-database checkbox is gated by in-app billing: it stays disabled until
 * billing setup reports back, and a stored "extended_database" flag records ownership. The login
 * and password entries keep a single device account of type "com.galmetro" in step with what the
 * user types, and the sync checkbox toggles automatic sync for that account. The backup entry runs
 * BackupTask, which encrypts a copy of the database file to external storage, while restore only
 * sets a flag.
 */
package com.galmetro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.galmetro.util.IabHelper;
import com.galmetro.util.IabResult;
import com.galmetro.util.Inventory;
import com.galmetro.util.Purchase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class OptionsActivity extends PreferenceActivity {
  
  /**
   * Request code passed to the purchase flow; onActivityResult forwards results to the helper,
   * which matches them against it.
   */
  private static final int RC_REQUEST = 10001;
  
  private static final String EXTENDED_DATABASE_SKU = "extended_database";
  
  IabHelper mHelper;
  
  private String base64EncodedPublicKey;
  
  public OptionsActivity() {
    super();
    this.base64EncodedPublicKey = "";
  }
  
  @Override
  @SuppressWarnings("deprecation")
  protected void onCreate(Bundle savedInstanceState) {

    // Runs before super.onCreate and before the preference XML is inflated below.
    MainApplication.setLocale(this);
    
    super.onCreate(savedInstanceState);
    
    setTitle(R.string.app_name);
    addPreferencesFromResource(R.xml.options);
    // With false, stored defaults are written only the first time, so values the user already
    // chose are kept.
    PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.options, false);
    
    final CheckBoxPreference useExDb = (CheckBoxPreference) findPreference("use_extended_database");
    // Disabled until billing setup reports back. Success enables it; failure enables it only if
    // the stored flag already records a purchase.
    useExDb.setEnabled(false);
    
    mHelper = new IabHelper(this, base64EncodedPublicKey);
    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      public void onIabSetupFinished(IabResult result) {
        // onDestroy disposes the helper and nulls it, so late callbacks after the screen is gone
        // do nothing.
        if (mHelper == null) return;

        if (!result.isSuccess()) {
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
          if (prefs.getBoolean("extended_database", false))
            useExDb.setEnabled(true);
        } else {
          useExDb.setEnabled(true);
        
          mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
              if (mHelper == null) return;

              if (result.isSuccess()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor edit = prefs.edit();
                Purchase purchase = inv.getPurchase(EXTENDED_DATABASE_SKU);
                // Only a purchase state of 0 counts as owned. If no purchase is returned, the
                // stored flag is left as it was.
                if (purchase != null)
                  edit.putBoolean("extended_database", purchase.getPurchaseState() == 0);
                edit.commit();
              }
            }
          });
        }
      }
    });

    useExDb.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      
      @SuppressWarnings("deprecation")
      public boolean onPreferenceChange(Preference p, Object newValue) {
        
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean hp = prefs.getBoolean("extended_database", false);
        // Owners may toggle freely. For anyone else the change is refused below, and the box is
        // ticked only from the purchase callback.
        if (hp) return true;
        
        mHelper.launchPurchaseFlow(OptionsActivity.this, EXTENDED_DATABASE_SKU, RC_REQUEST, 
          new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

              if (mHelper == null) return;

              if (result.isSuccess()) {
                if (purchase != null) {
                  if (purchase.getPurchaseState() == 0) {
                    // The flag is set only when the call succeeded, a purchase exists, its state
                    // is 0 and its SKU matches; any other outcome leaves the checkbox and flag
                    // untouched.
                    if (purchase.getSku().equals(EXTENDED_DATABASE_SKU)) {
                    
                      SharedPreferences.Editor edit = prefs.edit();
                      edit.putBoolean("extended_database", true);
                      edit.commit();
                    
                      Intent restart = new Intent(SiteSynchronizer.REFRESH_EVENT);
                      sendBroadcast(restart);
                    
                      useExDb.setChecked(true);
                    }
                  }
                }
              }
            }
          }, "user_id=".concat(prefs.getString("blog_id", "?")));
        
        // Returning false keeps the checkbox unchanged while the asynchronous purchase flow runs.
        return false;
      }
    });
    
    final AccountManager am = AccountManager.get(getApplicationContext());
    // Only the first account of this type is used.
    if (am.getAccountsByType("com.galmetro").length > 0) 
      account = am.getAccountsByType("com.galmetro")[0];
    
    final EditTextPreference login = (EditTextPreference) findPreference("login");
    if (account != null)
      login.setSummary(account.name);
    login.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      public boolean onPreferenceChange(Preference p, Object newValue) {
        // An empty name removes the account. A different name recreates the account under that
        // name, carrying over the stored password, because the name cannot be edited in place. New
        // accounts start with automatic sync off.
        username = (String) newValue;
        if (username.length() == 0) {
          p.setSummary(R.string.options_not_defined);
          if (account != null) {
            am.removeAccount(account, null, null);
            account = null;
          }
        } else {
          p.setSummary(username);

          if (account != null) {
            if (!username.equals(account.name)) {
              password = am.getPassword(account);
              am.removeAccount(account, null, null);
              
              account = new Account(username, "com.galmetro");
              am.addAccountExplicitly(account, password, null);
              am.setPassword(account, password);
              ContentResolver.setSyncAutomatically(account, "com.galmetro",  false);
            }
          } else {
            account = new Account(username, "com.galmetro");
            // Uses the password last entered on this screen; it is null if none was entered before
            // the login.
            am.addAccountExplicitly(account, password, null);
            am.setPassword(account, password);
            ContentResolver.setSyncAutomatically(account, "com.galmetro",  false);
          }
        }
        return true;
      }
    });
    final EditTextPreference pass = (EditTextPreference) findPreference("password");
    if (account != null)
      pass.setSummary(R.string.options_defined);
    pass.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      public boolean onPreferenceChange(Preference p, Object newValue) {
        // The password is always stored in the field so a later login can use it, but it is pushed
        // to the account manager only if an account exists.
        password = (String) newValue;
        if (password.length() == 0)
          p.setSummary(R.string.options_not_defined);
        else 
          p.setSummary(R.string.options_defined);
        if (account != null)
          am.setPassword(account,  password);
        return true;
      }
    });

    final CheckBoxPreference sync = (CheckBoxPreference) findPreference("synchronize_periodic");
    if (account != null)
      sync.setChecked(ContentResolver.getSyncAutomatically(account, "com.galmetro"));
    sync.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      public boolean onPreferenceChange(Preference p, Object newValue) { 
        if (account != null)
          ContentResolver.setSyncAutomatically(account, "com.galmetro", (Boolean) newValue);
        return true;
      }
    });

    final ListPreference theme = (ListPreference) findPreference("theme");
    theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        Toast.makeText(getApplicationContext(), R.string.options_require_restart, Toast.LENGTH_SHORT).show();
        return true;
      }
    });

    final ListPreference lang = (ListPreference) findPreference("lang");
    // A first-time default taken from the device locale's country, for example "US" for en_US.
    if (lang.getValue() == null)
      lang.setValue(Locale.getDefault().getCountry());
    lang.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        Toast.makeText(getApplicationContext(), R.string.options_require_restart, Toast.LENGTH_SHORT).show();
        return true;
      }
    });
    
    Preference backup = findPreference("backup");
    backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {
        (new BackupTask()).execute();
        return false;
      }
    });
    
    Preference restore = findPreference("restore");
    restore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {
        
        // only flags the request; the restore itself happens elsewhere
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("restore", true);
        editor.commit();

        Toast.makeText(OptionsActivity.this, R.string.restore_requested, Toast.LENGTH_SHORT).show();
        
        return false;
      }
    });
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (mHelper != null) {
      if (!mHelper.handleActivityResult(requestCode, resultCode, data))
        super.onActivityResult(requestCode, resultCode, data);
    }
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    if (mHelper != null) {
      mHelper.dispose();
      mHelper = null;
    }
  }
  
  /**
   * Shared by the login and password listeners so that either order of entry ends with both values
   * on the account.
   */
  private String password;
  private String username;

  private Account account = null;
  
  @SuppressWarnings("deprecation")
  private class BackupTask extends AsyncTask<Void, Integer, Boolean> {
    
    private File srcFile;
    private File destFile;
    private ProgressDialog dialog = null;

    @Override
    protected void onPreExecute() {
      // Path of the app database file that is copied.
      srcFile = getDatabasePath(DatabaseHelper.DB_NAME);

      // Fixed file at the root of external storage. It is overwritten on each backup because the
      // stream at 322 does not append.
      destFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
        + File.separator + "galmetro.backup");

      dialog = new ProgressDialog(OptionsActivity.this);
      dialog.setCancelable(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          cancel(false);
        }
      });
      dialog.setTitle(R.string.backup_title);
      dialog.setMessage(getResources().getString(R.string.backup));
      dialog.setIndeterminate(false);
      dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      // The maximum is in KiB, matching the units sent by publishProgress.
      dialog.setMax((int) srcFile.length() / 1024);
      dialog.show();
      
      // merge the write-ahead log into the database file before copying it
      SQLiteDatabase database = ((MainApplication) getApplication()).getDatabase();
      Cursor checkpoint = database.rawQuery("pragma wal_checkpoint", null);
      checkpoint.moveToFirst();
      checkpoint.close();
    }

    @Override
    @SuppressLint("TrulyRandom")
    protected Boolean doInBackground(Void... params) {
      try {
        InputStream in = new FileInputStream(srcFile);
 
        String key = "PLACEHOLDER_DES_KEY";
        // DESKeySpec takes the first 8 bytes of the given array as the key.
        DESKeySpec dks = new DESKeySpec(key.getBytes());
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
        SecretKey desKey = skf.generateSecret(dks);
        // Without a mode or padding in the name, the provider's default mode and padding for DES
        // apply.
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, desKey);
        
        OutputStream out = new CipherOutputStream(new FileOutputStream(destFile, false), cipher);
 
        byte[] buffer = new byte[64];
        int read;
        int total = 0;
        // The cancel flag is checked before each 64-byte read, so cancelling from the dialog stops
        // the copy within one chunk.
        while (!isCancelled() && ((read = in.read(buffer)) != -1)) {
          out.write(buffer, 0, read);
          total += read;
          // Progress is in whole KiB. For example, after 2048 bytes it reports 2, and it reports 0
          // until the first 1024 bytes are written.
          publishProgress(total / 1024);
        }
 
        in.close();
        // Closing the cipher stream writes the final padded block; without it the backup would be
        // truncated.
        out.close();
      } catch(Exception e) {
        return false;
      }
      return true;
    }
    
    @Override
    protected void onCancelled() {
      // Runs instead of onPostExecute after cancel(false), and removes the partial backup.
      destFile.delete();
    }
    
    @Override
    protected void onProgressUpdate(Integer... progress) {
      dialog.setProgress(progress[0]);
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
      // The dialog was created in onPreExecute, so it exists here unless that step failed.
      if (dialog != null)
        dialog.dismiss();
      if (!result)
        Toast.makeText(OptionsActivity.this, R.string.backup_error, Toast.LENGTH_LONG).show();
      else
        Toast.makeText(OptionsActivity.this, R.string.backup_success, Toast.LENGTH_LONG).show();
    }
  }
}
