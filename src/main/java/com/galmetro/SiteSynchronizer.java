/*
 * Keeps the local SQLite diet database and a remote JSON web service in step over HTTP.
 * synchronize takes a shared lock, then runs a fixed queue of commands in order, each in its own
 * database transaction: log in, stamp local rows with the user id, send service settings, upload
 * and download each table, then rebuild the search index and the view tables. Every request goes
 * through apiCall, which attaches one persistent cookie store, so the session from login carries
 * into later calls. currentUserId, set by a successful login, scopes the row stamping, the
 * sync_status timestamps and the upload queries, so login has to run first.
 */
package com.galmetro;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.loopj.android.http.PersistentCookieStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class SiteSynchronizer
{
	/**
	 * Result of synchronize: LOGINFAILED when the login command throws LoginException, FAILURE for
	 * any other exception, CANCELLED when the callee asks to stop between commands, and DONE after
	 * the whole queue.
	 */
	public enum SyncStatus
	{
		LOGINFAILED,
		FAILURE,
		DONE,
		CANCELLED		
	}
	/**
	 * Action of the broadcast Intent sent after a completed sync.
	 */
	public static String REFRESH_EVENT = "com.galmetro.REFRESH"; 
	
	/**
	 * Read from a system property, with a default when it is unset; request paths are appended
	 * directly, so the value must end with a slash.
	 */
	private static String APIURL=System.getProperty("galmetro.api_url", "http://sync-service.example/"); 
	/**
	 * Put before table and service paths; the login and registration paths are used without it.
	 */
	public static String APIVERSION = "api-2.2/";
	
	/**
	 * Backed by a PersistentCookieStore, so cookies set by the login reply are sent with every
	 * later apiCall.
	 */
	private CookieStore cookieStore = null;
	private Context context = null;
	/**
	 * Stays zero until a login succeeds; the row-marking step fails while it is zero.
	 */
	private long currentUserId = 0;
	// One lock for every instance: each sync works on the one application database.
	private static final Lock sync_lock = new ReentrantLock();
	
	private enum HttpMethod {GET, POST};
	
    public SiteSynchronizer(Context ctx) 
	{
		cookieStore = new PersistentCookieStore(ctx);
		context = ctx;
	}

    /**
     * Posts the credentials to profile/login, with at most two tries. A reply with success 1
     * stores its id in currentUserId and is returned at once. Any other reply, or an exception,
     * uses up one try. After both tries, the last caught exception is rethrown if there was one;
     * otherwise the last reply is returned. Example: the first try throws IOException and the
     * second returns success 0, so the IOException is thrown.
     */
    public JSONObject login(List<NameValuePair> args) throws Exception
    {
    	JSONObject rslt = null;
    	int repeat = 2;
    	Exception exception = null;
    	while (repeat > 0) 
    	{ 
        	try
        	{
        		rslt = apiCall("profile/login", HttpMethod.POST, args);
            	if (rslt.getInt("success") != 1)
            		repeat--;
            	else
            	{
    		    	currentUserId = rslt.getLong("id");
    		    	return rslt;
            	}
        	}
        	catch (Exception e)
        	{
        		repeat--;
        		exception = e;
        	}
    	}
    	if (exception != null)
    		throw exception;
    	return rslt;
    }
    
    /**
     * Returns true only when the reply's success field is 1. Exceptions from login(args) propagate
     * to the caller.
     */
    public boolean login(String login, String password) throws Exception
    {
		List<NameValuePair> args = new ArrayList<NameValuePair>(2);
        args.add(new BasicNameValuePair("login", login));
        args.add(new BasicNameValuePair("password", password));
        JSONObject rslt = login(args);
        return rslt.getInt("success") == 1;        
    }
        
	/**
	 * Returns the parsed reply without checking it. Unlike login, it leaves currentUserId
	 * unchanged.
	 */
	public JSONObject register(List<NameValuePair> args) throws ClientProtocolException, IOException, JSONException
	{
		return apiCall("profile/new", HttpMethod.POST, args);
	}
    
    /**
     * Holds the static lock for the whole run, so calls from any instance wait for each other. app
     * must be a MainApplication, which supplies the database. Errors come back as a SyncStatus and
     * are not thrown.
     */
    public SyncStatus synchronize(Application app, final String login, final String password, final Synchronizable callee)
    {
    	sync_lock.lock();
    	try
    	{
	    	final SQLiteDatabase db = ((MainApplication)app).getDatabase();
	    	
	    	// Order matters: login sets currentUserId, marking needs it, and the dish, dish_food
	    	// and meal uploads send the server_id values of their referenced food, dish_users and
	    	// dish rows, so those tables are synced earlier in the queue.
	    	Command [] queue = new Command[]{
	    			new Command() { // Перелогиниваемся
	    				@Override
	    				public void execute() throws LoginException, Exception 
	    				{
    		        		List<NameValuePair> args = new ArrayList<NameValuePair>(2);
    		                args.add(new BasicNameValuePair("login", login));
    		                args.add(new BasicNameValuePair("password", password));
    	    		    	JSONObject rslt = login(args);
    	    		    	// Only a rejected login becomes LoginException, which maps to
    	    		    	// LOGINFAILED; a network or parse error thrown by login maps to
    	    		    	// FAILURE.
    	    		    	if (rslt.getInt("success") != 1)
    	    		    		throw new LoginException(rslt.getString("message"));
	    				}
	    			},
	    			new Command() { // помечаем все несинхронизированные данные
	    				@Override
	    				public void execute() throws Exception 
	    				{
	    					// With no logged-in user, the step throws, which ends the sync with
	    					// FAILURE.
	    					if (currentUserId == 0)
	    						throw new Exception();
	    					ContentValues vt = new ContentValues(1);
	    					vt.put("user_id", currentUserId);
	    					// In dish, dish_categories, dish_food, dish_users and meal, rows of
	    					// another user or of no user move to the current user. In food and
	    					// sync_status, only rows with no user are taken.
	    					db.update("dish", vt, "user_id <> ? or user_id is null", new String[]{String.valueOf(currentUserId)});
	    					db.update("dish_categories", vt, "user_id <> ? or user_id is null", new String[]{String.valueOf(currentUserId)});
	    					db.update("dish_food", vt, "user_id <> ? or user_id is null", new String[]{String.valueOf(currentUserId)});
	    					db.update("dish_users", vt, "user_id <> ? or user_id is null", new String[]{String.valueOf(currentUserId)});
	    					db.update("food", vt, "user_id is null", null);
	    					db.update("meal", vt, "user_id <> ? or user_id is null", new String[]{String.valueOf(currentUserId)});
	    					db.update("sync_status", vt, "user_id is null", new String []{});
	    				}
	    			},
	    			new Command() { // проверяем и передаем настройки сервиса
	    				@Override
	    				public void execute() throws Exception 
	    				{
	    		        	// Sends the extended_database preference as "1" or "0"; a reply
	    		        	// without success 1 throws with the server message.
	    		        	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	    		        	List<NameValuePair> args = new ArrayList<NameValuePair>(1);
	    		            args.add(new BasicNameValuePair("extended_database", pref.getBoolean("extended_database", false)?"1":"0"));
	    	    			JSONObject rslt = apiCall(APIVERSION + "service", HttpMethod.POST, args);
	    	    	    	if (rslt.getInt("success") != 1)
	    	    	    		throw new Exception(rslt.getString("message"));
	    	    	    	else
	    	    	    	{
	    	    	    		JSONArray items = rslt.getJSONArray("items");
	    	    	    		for (int i=0; i<items.length(); i++)
	    	    	    		{
	    	    	    			// If any returned item equals 2, the preference becomes true;
	    	    	    			// this step never sets it back to false.
	    	    	    			if (items.getLong(i) == 2)
	    	    	    			{
	    	    	    				SharedPreferences.Editor editor = pref.edit();
	    	    	    				editor.putBoolean("extended_database", true);
	    	    	    				editor.commit();
	    	    	    			}
	    	    	    		}
	    	    	    	}	    	    	    		
	    				}
	    			},
	    			new Command() { // передаем продукты
	    				@Override
	    				public void execute() throws Exception 
	    				{
	    					// Each upload or download helper returns false on any error. Throwing
	    					// turns that into FAILURE and rolls back this command's transaction.
	    					if (!uploadTable(db, "food"))
	    	    	    		throw new Exception();
	    				}
	    			},
	    			new Command() { // загружаем продукты
	    				@Override
	    				public void execute() throws Exception 
	    				{
	    					if (!downloadTable(db, "food"))
	    	    	    		throw new Exception();
	    				}
	    			},
	    			new Command() { // загружаем рубрики блюд
	    				@Override
	    				public void execute() throws Exception 
	    				{
	    					if (!downloadTable(db, "dish_categories"))
	    	    	    		throw new Exception();
	    				}
	    			},
	    			new Command() { // передаем рецепты
						@Override
						public void execute() throws Exception 
						{
	    					if (!uploadTable(db, "dish_users"))
	    	    	    		throw new Exception();
						}
					},
	    			new Command() { // загружаем рецепты
	    				@Override
	    				public void execute() throws Exception 
	    				{
	    					if (!downloadTable(db, "dish_users"))
	    	    	    		throw new Exception();
	    				}
	    			},
	    			new Command() { // передаем блюда
	    				@Override
	    				public void execute() throws Exception 
	    				{
	    					// Selects the current user's dishes whose dish_users row already has a
	    					// server_id and that were never sent, or whose status is above 0 and
	    					// changed after the last sync. The two placeholders take the user id
	    					// and then the last sync date, which is the order uploadSQL binds.
	    					if (!uploadSQL(db, "select d.id, d.is_primary, d.yield, d.record_date, du.server_id as dish_user, d.server_id, d.status from dish d, dish_users du where d.user_id = ? and (d.dish_user = du.id and du.server_id is not null and (d.server_id is null or (d.status > 0 and d.status_change > ?)))" , "dish"))
	    	    	    		throw new Exception();
	    				}
	    			},
	    			new Command() { // загружаем блюда
	    				@Override
	    				public void execute() throws Exception 
	    				{
	    					if (!downloadTable(db, "dish"))
	    	    	    		throw new Exception();
	    				}
	    			},
	    			new Command() { // передаем составы блюд
	    				@Override
	    				public void execute() throws Exception 
	    				{
	    					// Inner joins replace the local dish and food ids with their
	    					// server_ids, so a row whose dish or food has no local match is not
	    					// selected.
	    					if (!uploadSQL(db, "select df.id, d.server_id as dish, f.server_id as food, df.quantity, df.server_id, df.status from dish_food df join dish d on (d.id = df.dish) join food f on (f.id = df.food) where df.user_id = ? and (df.server_id is null or (df.status > 0 and df.status_change > ?))" , "dish_food"))
	    	    	    		throw new Exception();
	    				}
	    			},
	    			new Command() { // загружаем составы блюд
	    				@Override
	    				public void execute() throws Exception 
	    				{
	    					if (!downloadTable(db, "dish_food"))
	    	    	    		throw new Exception();
	    				}
	    			},
	    			new Command() { // передаем приемы пищи
	    				@Override
	    				public void execute() throws Exception 
	    				{
	    					// Left joins, because a meal refers to a dish or a food; the column
	    					// for the missing side comes back null, and uploadSQL leaves null
	    					// columns out of the request.
	    					if (!uploadSQL(db, "select m.id, d.server_id as dish, f.server_id as food, m.record_date, m.quantity, m.server_id, m.status from meal m left join dish d on (d.id = m.dish) left join food f on (f.id = m.food) where m.user_id = ? and (m.server_id is null or (m.status > 0 and m.status_change > ?))" , "meal"))
	    	    	    		throw new Exception();
	    				}
	    			},
	    			new Command() { // загружаем приемы пищи
	    				@Override
	    				public void execute() throws Exception 
	    				{
	    					if (!downloadTable(db, "meal"))
	    	    	    		throw new Exception();
	    				}
	    			},
	    			new Command() { // обновляем локальный индекс поиска по продуктам
	    				@Override
	    				public void execute() throws Exception 
	    				{
	    					try
	    					{
			    		    	// The DROP fails when the table does not exist yet; that
			    		    	// SQLException is ignored so the first sync can create it.
			    		    	db.execSQL("DROP TABLE food_title");
	    					}
	    					catch (SQLException e) {}
	    					// Rebuilds the full-text search table from scratch on each sync, with
	    					// only the food rows whose status is below 2.
	    					db.execSQL("CREATE VIRTUAL TABLE food_title USING FTS3(title TEXT, food_id int)");
	    					db.execSQL("INSERT INTO food_title (title, food_id) SELECT title, id FROM food where status < 2");
	    				}
	    			},
	    			new Command() { // создаем видимые таблички
	    				@Override
	    				public void execute() throws Exception 
	    				{
	    					try
	    					{
	    						// vm_recipe and vm_meal are ordinary tables filled from queries
	    						// and given indexes. Any SQLException here is caught, so this step
	    						// still counts as successful.
	    						db.execSQL("drop table if exists vm_recipe");
	    						db.execSQL("create table vm_recipe as select * from v_recipe where status < 2");
	    		    			db.execSQL("CREATE UNIQUE INDEX i_vm_recipe_id on vm_recipe(id)");
	    		    			db.execSQL("CREATE INDEX i_vm_recipe_title on vm_recipe(title)");	    						
	    						
	    						db.execSQL("drop table if exists vm_meal");
	    						// String.format fills both %1$s placeholders with an empty string,
	    						// and %% yields the literal %H:%M for strftime. The first branch
	    						// scales food nutrients by quantity/100; for example, energy 200
	    						// with quantity 150 gives 300. The second branch sums a dish's
	    						// ingredients, each scaled by df.quantity/yield and by the meal's
	    						// quantity/100; for example, energy 100, df.quantity 50, yield 200
	    						// and meal quantity 100 give 25.
	    						db.execSQL("create table vm_meal as " +
		    						String.format(" SELECT m.id, m.record_date, " +
		    		    			" 	date(m.record_date) as meal_date, " +
		    		    			" 	strftime('%%H:%%M', m.record_date) AS meal_time, " +
		    		    			" 	f.title, " +
		    		    			" 	m.quantity, " +
		    		    			" 	cast(f.proteins as real) * cast(m.quantity as real) / 100 as proteins, " +
		    		    			" 	cast(f.fats as real) * cast(m.quantity as real) / 100 as fats, " +
		    		    			" 	cast(f.carbohydrates as real) * cast(m.quantity as real) / 100 as carbohydrates, " +
		    		    			" 	cast(f.water as real) * cast(m.quantity as real) / 100 as water, " +
		    		    			" 	cast(f.energy as real) * cast(m.quantity as real) / 100 as energy " +
		    		    			" FROM meal m " +
		    		    			" JOIN food f ON f.id = m.food " +
		    		    			" WHERE m.status < 2 %1$s " +
		    		    			" UNION " +
		    		    			" SELECT m.id, m.record_date, " +
		    		    			" 	date(m.record_date) as meal_date, " +
		    		    			" 	strftime('%%H:%%M', m.record_date) AS meal_time, " +
		    		    			" 	du.title as title, " +
		    		    			" 	m.quantity, " +
		    		    			" 	sum(cast(fo.proteins as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as proteins, " +
		    		    			" 	sum(cast(fo.fats as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as fats, " +
		    		    			" 	sum(cast(fo.carbohydrates as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as carbohydrates, " +
		    		    			" 	sum(cast(fo.water as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as water, " +
		    		    			" 	sum(cast(fo.energy as real) * cast(df.quantity as real) / cast(f.yield as real) * cast(m.quantity as real) / 100) as energy " +
		    		    			" FROM meal m " +
		    		    			" JOIN dish f ON f.id = m.dish " +
		    		    			" JOIN dish_food df ON df.dish = f.id and df.status < 2 " +
		    		    			" JOIN dish_users du ON du.id = f.dish_user " +
		    		    			" JOIN food fo ON fo.id = df.food " +
		    		    			" WHERE m.status < 2 %1$s " +
		    		    			" GROUP BY m.id, f.record_date, m.record_date, du.title, m.quantity ",
		    		    			"")						
	    						);
	    		    			db.execSQL("CREATE UNIQUE INDEX i_vm_meal_id on vm_meal(id)");
	    		    			db.execSQL("CREATE INDEX i_vm_meal_date on vm_meal(meal_date)");
	    		    			db.execSQL("CREATE INDEX i_vm_meal_record_date on vm_meal(record_date)");
	    					}
	    					catch (SQLException e) {}
	    				}
	    			}
	    	};
	    	
	    	try
	    	{
	    		// The maximum progress is the number of commands; after each command, onProgress
	    		// reports the count finished so far.
	    		if (callee != null)
	    			callee.setMaxProgress(queue.length);
		    	for (int i=0; i<queue.length; i++) 
		    	{
		    		// Each command gets its own transaction. It commits only when execute returns
		    		// normally; an exception skips setTransactionSuccessful, so endTransaction
		    		// rolls back that command, and earlier commands stay committed.
		    		db.beginTransaction();
		    		try
		    		{
		    			queue[i].execute();
		    			db.setTransactionSuccessful();
		    		}
		    		finally
		    		{
		    			db.endTransaction();
		    		}
		    		// Cancellation is checked only between commands, after the current one has
		    		// committed. Later commands then do not run, and no broadcast is sent.
		    		if (callee != null && callee.isCancelled())
		    			return SyncStatus.CANCELLED; 
		    		else
		    			if (callee != null)
		    				callee.onProgress(i + 1);
		    	}
		    	// Refreshes SQLite's query planner statistics after the tables and indexes have
		    	// changed.
		    	db.execSQL("analyze");
		    	if (callee != null)
		    		callee.onProgress(queue.length);
		    	// Tells listeners in the app that the synced data has changed.
		    	Intent refreshIntent = new Intent(REFRESH_EVENT);
		    	context.sendBroadcast(refreshIntent);
		    	return SyncStatus.DONE;
	    	}
	    	catch(LoginException ee)
	    	{
	    		return SyncStatus.LOGINFAILED;
	    	}
	    	catch (Exception e)
	    	{
	    		return SyncStatus.FAILURE;
	    	}
    	}
    	finally
    	{
    		// Runs on every return and exception, so the shared lock is always released.
    		sync_lock.unlock();
    	}
    }

	/**
	 * Reads the whole response body as UTF-8 and joins its lines with no line breaks between them.
	 */
	public static String read(HttpResponse response) throws UnsupportedEncodingException, IllegalStateException, IOException 
	{
        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
        StringBuilder builder = new StringBuilder();
        for (String line = null; (line = reader.readLine()) != null;) {
          builder.append(line);
        }
        return builder.toString();
     }

	/**
	 * Builds a new HttpClient for each call. The User-Agent is the system agent plus the package
	 * name and version; if the package info lookup fails, the client's default agent stays. GET
	 * sends args in the query string and POST sends them as a UTF-8 form body. The reply has to be
	 * a single JSON object, or JSONException is thrown.
	 */
	private JSONObject apiCall(String func, HttpMethod method, List<NameValuePair> args) throws ClientProtocolException, IOException, JSONException
	{
		HttpClient httpclient = new DefaultHttpClient();
		try
		{
			PackageInfo pInfo  = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
					System.getProperty("http.agent").concat(" ").concat(pInfo.packageName)
					.concat("/").concat(pInfo.versionName));
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
        //-- Добавляем куки
        HttpContext localContext = new BasicHttpContext();
        // Attaches the shared cookie store, so the login session cookie is sent and any new
        // cookies are stored.
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        HttpUriRequest request = null;
        switch (method)
        {
        case GET:
                {
                        // Uri.Builder percent-encodes each query parameter name and value.
                        Uri.Builder b = Uri.parse(APIURL+func).buildUpon();
                        if (args != null)
                        {
                                for (int i=0;i<args.size();i++)
                                {
                                        b.appendQueryParameter(args.get(i).getName(), args.get(i).getValue());
                                }
                        }
                        request = new HttpGet(b.build().toString());
                }
                break;
        case POST:
                {
                        HttpPost r = new HttpPost(APIURL+func);
                        if (args != null)
                        {
                                // По умолчанию устанавливается кодировка ISO-8859-1 
                                // Задаем кодировку UTF-8 и тип application/x-www-form-urlencoded
                                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(args, HTTP.UTF_8); 
                                entity.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
                                entity.setContentEncoding(HTTP.UTF_8);
                                // The form body has a known length, so it is sent with
                                // Content-Length rather than chunked.
                                entity.setChunked(false);
                                r.setEntity(entity);
                        }
                        request = r;
                }
            break;
        }
		HttpResponse response = httpclient.execute(request, localContext);

	    JSONTokener tokener = new JSONTokener(read(response));
	    return new JSONObject(tokener);		
	}

	/**
	 * Copies every key of the JSON object into ContentValues as a string value, so keys have to
	 * match the target table's column names. user_id is added from currentUserId only when the
	 * item does not carry one.
	 */
	private ContentValues fillTableParams(JSONObject item) throws JSONException
	{
		ContentValues vt = new ContentValues();
		Iterator<String> iterator = item.keys();
		while (iterator.hasNext())
		{
			String key = iterator.next();
			vt.put(key, item.getString(key));
		}
		if (!vt.containsKey("user_id"))
			vt.put("user_id", currentUserId);
		return vt;
	}
	
	/**
	 * Applies a download reply. An item with status 2 deletes the local row with its server_id;
	 * any other item updates the row with that server_id, or is inserted when no row matched. Each
	 * fixup sets a target column, in the row whose server_id equals the data row's column value,
	 * to src_column of the src_table row whose server_id equals the data row's src_column value.
	 * Any exception makes the method return false, and the caller's transaction rolls back.
	 */
	private boolean addDataToTable(SQLiteDatabase db, JSONObject data, String table)
	{
		boolean success = false;
		try
		{
			JSONArray items = data.getJSONArray("items");
			for (int i=0; i<items.length(); i++)
			{
				JSONObject item = items.getJSONObject(i);
				ContentValues vt = fillTableParams(item);
				// An item without status gives null here; unboxing it throws, so the whole call
				// returns false.
				if (vt.getAsInteger("status") == 2)
				{
					db.delete(table, "server_id=?", new String []{vt.getAsString("server_id")});
				}
				else
				{
					// помечаем основную версию и снимаем флаг у остальных
					if (table.equals("dish") && vt.getAsInteger("is_primary") == 1)
					{
						Cursor c = db.rawQuery("select dish_user from dish where server_id=?", new String[]{vt.getAsString("server_id")});
						if (c.moveToFirst())
						{
							final String dish_user = c.getString(0);
							c.close();
							if (dish_user != null)
							{
								ContentValues tmp = new ContentValues(1);
								tmp.put("is_primary", 0);
								db.update("dish", tmp, "dish_user=?", new String[]{dish_user});
							}
						}
						else
						{
							c.close();
						}
					}
					// Update first, and insert only when no row has this server_id.
					if (db.update(table, vt, "server_id=?", new String []{vt.getAsString("server_id")}) <= 0)
						db.insert(table, null, vt);
				}
			}
			items = data.getJSONArray("fixups");
			for (int i=0; i<items.length(); i++)
			{
				JSONObject item = items.getJSONObject(i);
				// Table and column names from the reply are quoted as identifiers, and the
				// server_id values are bound as parameters.
				String sql = "update " + quoteIdentifier(item.getString("table")) +
						" set " + quoteIdentifier(item.getString("column")) + " = (select " + quoteIdentifier(item.getString("src_column")) + 
						" from " + quoteIdentifier(item.getString("src_table")) +
						" where server_id = ?) where server_id = ?";
				JSONArray fixupRows = item.getJSONArray("data");
				for (int j=0; j<fixupRows.length(); j++)
				{
					JSONObject fixupRow = fixupRows.getJSONObject(j);
					db.execSQL(sql, new String[]{fixupRow.getString("src_column"), fixupRow.getString("column")});
				}
				
			}
			success = true; 
		}
		catch (Exception e)
		{
		}
		return success;
	}

	private static String quoteIdentifier(String name)
	{
		// Wraps the name in double quotes and doubles any quote inside it; for example, a"b
		// becomes "a""b".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Returns the stored sync_time for this table and the current user, or the 1970 default when
	 * none is stored. Downloads send it in the URL, and uploads compare it as text against
	 * status_change, so both sides need the same format.
	 */
	private String lastSyncDate(SQLiteDatabase db, String table)
	{
		// получаем последние даты синхронизации для текущей таблицы
		String d = "1970-01-01 00:00:00.000";
		Cursor c = db.rawQuery("select sync_time from sync_status where table_name = ? and user_id = ?", new String[]{table, String.valueOf(currentUserId)});
		if (c.moveToFirst())
			d = c.getString(0);
		c.close();
		return d;		
	}
	
	/**
	 * GETs the table's path with the last sync date appended, applies the reply, and then stores
	 * the current GMT time as the table's new sync_time, updating the sync_status row or inserting
	 * one.
	 */
	private boolean downloadTable(SQLiteDatabase db, String table)
	{
		boolean success = false;
		try
		{
			final String lastSyncDate = lastSyncDate(db, table);
			
			// загружаем
			JSONObject rslt = apiCall(APIVERSION + table + "/" + URLEncoder.encode(lastSyncDate).replace("+", "%20"), HttpMethod.GET, null);
	    	if (rslt.getInt("success") != 1)
	    		throw new Exception();
	    	if (!addDataToTable(db, rslt, table))
	    		throw new Exception();
	    	
	    	// запоминаем дату обновления
	    	java.util.Calendar cl = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	    	// The pattern has no millisecond field, so the milliseconds are formatted separately
	    	// as three digits and built into the pattern; for example, 7 ms gives ".007".
	    	String d = DateFormat.format("yyyy-MM-dd kk:mm:ss." + String.format(Locale.US, "%03d", cl.get(Calendar.MILLISECOND)),
	    			cl).toString();
	    	ContentValues vt = new ContentValues();
	    	vt.put("sync_time", d);
	    	if (db.update("sync_status", vt, "table_name = ? and user_id = ?", new String[]{table, String.valueOf(currentUserId)}) <= 0)
	    	{
	    		vt.put("table_name", table);
	    		vt.put("user_id", currentUserId);
	    		db.insert("sync_status", null, vt);
	    	}
	    	success = true; 
		}
		catch (
			Exception e
		)
		{
		}
		return success;
	}
	
	/**
	 * Runs sql with the user id and the last sync date. Each row becomes form fields named column
	 * name plus row index, with null columns skipped, and a final cnt gives the row count.
	 * Example: two rows with columns id and title give id0, title0, id1, title1 and cnt=2. Each
	 * returned item overwrites the local row with the same id, with status 0 and status_change set
	 * to now. When no rows match, nothing is sent and the result is true.
	 */
	private boolean uploadSQL(SQLiteDatabase db, String sql, String table)
	{
		boolean success = false;
		try
		{
	    	// получаем последние даты синхронизации для текущей таблицы
			String lastSyncDate = lastSyncDate(db, table);
			
			Cursor c = db.rawQuery(sql, new String[]{String.valueOf(currentUserId), lastSyncDate});
	    	if (c.moveToFirst())
	    	{
	    		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
	    		int cnt = 0;
	    		do
	    		{
	    			for (int i=0; i < c.getColumnCount(); i++)
	    			{
	    				if (!c.isNull(i))
	    					data.add(new BasicNameValuePair(c.getColumnName(i) + String.valueOf(cnt), c.getString(i)));
	    			}
	    			cnt++;
	    		}
	    		while(c.moveToNext());
	    		c.close();
    			data.add(new BasicNameValuePair("cnt", String.valueOf(cnt)));
	    		
		    	JSONObject rslt = apiCall(APIVERSION + table, HttpMethod.POST, data);
		    	if (rslt.getInt("success") != 1)
		    		throw new Exception(rslt.getString("message"));
		    	
		    	// запоминаем дату обновления
		    	java.util.Calendar cl = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		    	String d = DateFormat.format("yyyy-MM-dd kk:mm:ss." + String.format(Locale.US, "%03d", cl.get(Calendar.MILLISECOND)),
		    			cl).toString();
		    	// затираем локальные данные и ставим то, что вернул сервис
		    	JSONArray items = rslt.getJSONArray("items");
		    	for (int i=0; i<items.length(); i++)
		    	{
		    		ContentValues vt = fillTableParams(items.getJSONObject(i));
		    		vt.put("status", 0);
		    		vt.put("status_change", d);
		    		db.update(table, vt, "id=?", new String []{vt.getAsString("id")});
		    	}
	    	}
	    	else
	    	{
	    		c.close();
	    	}
	    	success = true; 
		}
		catch (Exception e)
		{
		}
		return success;
	}

	private boolean uploadTable(SQLiteDatabase db, String table)
	{
		// Sends every column of the current user's rows that were never sent, or whose status is
		// above 0 and changed since the last sync.
		return uploadSQL(db, "select * from " + table + " where user_id = ? and (server_id is null or (status > 0 and status_change > ?))", table);
	}

	/**
	 * One step of the sync queue; an exception from execute aborts the run.
	 */
	private interface Command
	{
		void execute() throws LoginException, Exception;
	}
}
