/*
 * Maps each of nine permission categories to a single Android manifest permission string, returned
 * by getTypeName. Each category stands for one permission, not for every permission the platform
 * puts in that group.
 */
package com.oblezo.mvutil.permission;

public enum PermissionManagerType {
	SMS("android.permission.READ_SMS"),
	CONTACTS("android.permission.READ_CONTACTS"),
	PHONE("android.permission.READ_PHONE_STATE"),
	BODY_SENSOR("android.permission.BODY_SENSORS"),
	CALENDER("android.permission.WRITE_CALENDAR"),
	CAMERA("android.permission.CAMERA"),
	LOCATION("android.permission.ACCESS_FINE_LOCATION"),
	MICROPHONE("android.permission.RECORD_AUDIO"),
	STORAGE("android.permission.READ_EXTERNAL_STORAGE");
	
	private String typeName;
	
	PermissionManagerType(String typeName){
		this.typeName = typeName;
	}
	
	public String getTypeName(){
		return typeName;
	}
}
