/*
 * Holds one user's profile as public fields mirrored onto the "nn_users" table through the
 * inherited DBPreferBeanHelper methods. init must run first: it calls the parent init, then
 * registers the table name, its CREATE TABLE statement and the id primary key. After that,
 * getDBUser loads a row by id into this same object, Json2DBUser fills the fields from a JSON
 * object, and updateDBUser writes them back. An id of 0 marks the object as empty, and
 * setDataInvalid sets that value and clears stored preferences.
 */
package com.lornerel.db;

import android.content.Context;

import com.lornerel.util.DBPreferBeanHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyDBUser extends DBPreferBeanHelper {
	
	public static final String UID = "id";
	public static final String USERNAME = "username";
	public static final String NICKNAME = "nickname";
	public static final String FAMILY = "family";
	public static final String EMAIL = "email";
	public static final String PHONE = "phone";
	public static final String GENDER = "gender";
	public static final String AVATAR = "avatar";
	public static final String BIRTH = "birth";
	public static final String INFO_COMPLETED = "info_completed";
	public static final String CITY = "city";
	public static final String FAMILY_PERM = "family_perm";
	public static final String LOGIN_COUNT = "login_count";
	
	/**
	 * 0 means no user is held, and isDataInvalid returns true on exactly this value.
	 */
	public int id = 0; 
	public String username = "";
	public String nickname = "";
	public int family = 0;
	public String email = ""; 
	public String gender = ""; 
	public String birth = "";
	public String phone = ""; 
	public String avatar=""; 
	public int info_completed = 0; 
	public String city= ""; 
	public int family_perm = 0; 
	public int login_count =0;
	
	/**
	 * token and token2 get their own columns, named literally in init rather than through
	 * constants, and Json2DBUser does not read them.
	 */
	public String token = "";
	public String token2 = "";
	
	@Override
	public void init(Context cont) {
		super.init(cont);
		String table_name = "nn_users";
		// Every column is NOT NULL with a default of 0 or '' that matches the field's initial
		// value. IF NOT EXISTS lets init run again against an existing database without error.
		String create_table =  "CREATE TABLE IF NOT EXISTS "+table_name+"("
		    			+ "["+UID+"] INTEGER NOT NULL PRIMARY KEY DEFAULT 0,"
		    			+ "["+USERNAME+"] TEXT NOT NULL DEFAULT (''),"
		    			+ "["+NICKNAME+"] TEXT NOT NULL DEFAULT (''),"
		    			+ "["+FAMILY+"] INTEGER NOT NULL DEFAULT 0,"
		    			+ "["+EMAIL+"] TEXT NOT NULL DEFAULT (''),"
		    			+ "["+PHONE+"] TEXT NOT NULL DEFAULT (''),"
		    			+ "["+GENDER+"] TEXT NOT NULL DEFAULT (''),"
		    			+ "["+AVATAR+"] TEXT NOT NULL DEFAULT (''),"
		    			+ "["+BIRTH+"] TEXT NOT NULL DEFAULT (''),"
		    			+ "["+INFO_COMPLETED+"] INTEGER NOT NULL DEFAULT 0,"
		    			+ "["+FAMILY_PERM+"] INTEGER NOT NULL DEFAULT 0,"
		    			+ "[token] TEXT NOT NULL DEFAULT (''),"
		    			+ "[token2] TEXT NOT NULL DEFAULT (''),"
		    			+ "["+LOGIN_COUNT+"] INTEGER NOT NULL DEFAULT 0,"
		    			+ "["+CITY+"] TEXT NOT NULL DEFAULT ('') );";
		super.setDatatableName(table_name,create_table);
		addPrimaryKey(UID);
	}
	
	public boolean updateDBUser(){
		
		// The result is true only when updateAll returns without throwing; any exception is
		// printed and reported as false instead of being passed on.
		boolean op = false;
		try {
			updateAll();
			op = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return op;
	}
	
	/**
	 * Loads into this instance and returns it, so the caller gets the same object back, not a new
	 * one; the lookup matches UID against nid.
	 */
	public MyDBUser getDBUser(int nid) {
		Map<String, Object> where = new HashMap<String, Object>();
		where.put(UID,nid);
		loadFromDB(where);
		return this;
	}
	
	
	/**
	 * Each key is read in its own try block, so a missing or mistyped key leaves only that field
	 * unchanged. For example, JSON with "id":5 and no "email" sets id to 5 and keeps the previous
	 * email. Every exception is swallowed, so no JSONException actually leaves this method.
	 */
	public void Json2DBUser(JSONObject json) throws JSONException {
		
		try {
			this.id = json.getInt("id");
	    } catch (Exception e) {
		}
		try {
			this.username = json.getString("username");
	    } catch (Exception e) {
		}
		try {
			this.nickname = json.getString("nickname");
	    } catch (Exception e) {
		}
		try {
			this.family = json.getInt("family");
	    } catch (Exception e) {
		}
		try {
			this.email = json.getString("email");
	    } catch (Exception e) {
		}
		try {
			this.phone = json.getString("phone");
	    } catch (Exception e) {
		}
		try {
			this.gender = json.getString("gender");
	    } catch (Exception e) {
		}
		try {
			this.avatar = json.getString("avatar");
	    } catch (Exception e) {
		}
		try {
			this.birth = json.getString("birth");
	    } catch (Exception e) {
		}
		try {
			this.city= json.getString("city");
	    } catch (Exception e) {
		}
		try {
			this.info_completed = json.getInt("info_completed");
	    } catch (Exception e) {
		}
		try {
			this.family_perm = json.getInt("family_perm");
	    } catch (Exception e) {
		}
		try {
			this.login_count = json.getInt("login_count");
	    } catch (Exception e) {
		}
		
	}

	@Override
	public boolean isDataInvalid() {
		if (this.id == 0)
			return true;
		return false;
	}
	
	@Override
	public void setDataInvalid() {
		// Resetting id first makes isDataInvalid true even if clearPref fails, since that failure
		// is only printed.
		this.id = 0;
		try {
			clearPref();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
