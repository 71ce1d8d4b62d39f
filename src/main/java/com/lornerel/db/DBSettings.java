/*
 * Models one row of the is_settings table (id, uid, item, setting) on top of DBPreferBeanHelper.
 * init must run first, because it registers the table name, its CREATE statement and the id key.
 * After that, getUserSettings fills the fields by a uid and item lookup, Json2DBSetting fills them
 * from JSON, and updateDBSetting writes them back. A uid of 0 marks the object as empty.
 */
package com.lornerel.db;

import android.content.Context;

import com.lornerel.util.DBPreferBeanHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DBSettings extends DBPreferBeanHelper {
	public static final String ID = "id";
	public static final String UID = "uid";
	public static final String ITEM = "item";
	public static final String SETTING = "setting";

	public int id = 0;
	public int uid = 0;
	public int item = 0;
	public String setting = "";

	@Override
	public void init(Context cont) {
		super.init(cont);

		String table_name = "is_settings";
		String create_table = "CREATE TABLE IF NOT EXISTS "
			+ table_name
			+ "(" + "[id] INTEGER NOT NULL PRIMARY KEY DEFAULT 0," 
			+ "[uid] INTEGER NOT NULL  DEFAULT 0," 
			+ "[item] INTEGER NOT NULL DEFAULT 0," 
			+ "[setting] TEXT NOT NULL DEFAULT ('')" + ");";

		super.setDatatableName(table_name, create_table);
		addPrimaryKey(ID);
	}	
	
	public DBSettings getUserSettings(int param_uid, int param_item) {
		Map<String, Object> where = new HashMap<String, Object>();
		where.put(UID, param_uid);				
		where.put(ITEM, param_item);
		loadFromDB(where);	
		// Returns the receiver itself, not a new object, so callers share its fields.
		return this;
	}
	
	public void Json2DBSetting(JSONObject json) throws JSONException{
		// Fields are assigned in order, so a missing key throws JSONException after the earlier
		// fields have already been overwritten.
		this.id = json.getInt(ID);
		this.uid = json.getInt(UID);
		this.item = json.getInt(ITEM);
		this.setting = json.getString(SETTING);
	}
	
	
	/**
	 * 更新用户数据
	 */
	public boolean updateDBSetting(){
		try{
			updateAll();
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		// Any exception from updateAll is printed and reported as false instead of being thrown.
		return false;
	}

	@Override
	public boolean isDataInvalid() {
		return (this.uid == 0);
	}

	@Override
	public void setDataInvalid() {
		this.uid = 0;
		try{
			this.clearPref();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
