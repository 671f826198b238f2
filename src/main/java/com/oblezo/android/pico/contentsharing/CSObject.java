/*
 * Represents a shared-content record that round-trips through the database layer: getValues turns
 * the fields into ContentValues for writing, and setValues fills them back from a list of columns.
 * The thumbnail is fetched lazily from the attached-message table by id and cached on the object,
 * so id must be set before getThumbnail is first called. Identity, for equals and hashCode, rests
 * on id alone.
 */
package com.oblezo.android.pico.contentsharing;

import android.content.ContentValues;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;

import java.util.List;

public class CSObject extends DBObject{

	public String accessToken;
	public String localJid;
	public String contentId;
	public long id;
	public String conversationId;
	public ContentType type;
	public int defaultResourceId;
	public String info;
	private String uri;
	private byte[] thumbnail;

	public CSObject() {}

	@Override
	public DBObject createNewObject() {
		return new CSObject();
	}

	@Override
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put("id", id);
		if(conversationId!=null){
			// The conversation id is stored lowercased; when it is null the key is left out of the
			// values rather than put as null.
			values.put("conversation_id", conversationId.toLowerCase());	
		}
		values.put("content_id", contentId);
		values.put("access_token", accessToken);
		values.put("uri", uri);
		// type must be non-null here, since toString is called on it.
		values.put("type", type.toString());
		values.put("LOCAL_JID", localJid);
		return values;
	}

	public CSObject(long id, final String contentId, final String accessToken, final String conversationId, String local_jid,ContentType type) {
		super();
		this.id = id;
		this.contentId = contentId;
		this.accessToken = accessToken;
		this.localJid = local_jid;
		this.conversationId = conversationId;
		this.type = type;
	}

	public CSObject(long id, final String contentId,final String conversationId, String local_jid,ContentType type) {
		super();
		this.id = id;
		this.contentId = contentId;
		this.localJid = local_jid;
		this.conversationId = conversationId;
		this.type = type;
	}
	
	@Override
	public void setValues(List<DBColumn> columns) {
		// Columns whose names match none of the branches below are ignored; conversation_id and
		// LOCAL_JID are not read back.
		for (DBColumn column : columns) {
			if(column.columnName.equals("content_id")){
				this.contentId = (String) column.columnValue;
			}else if (column.columnName.equals("id")){
				this.id = (Long) column.columnValue;
			}else if (column.columnName.equals("access_token")){
				this.accessToken = (String) column.columnValue;
			}else if (column.columnName.equals("uri")){
				this.uri =(String) column.columnValue;
			}else if (column.columnName.equals("type")){
				this.type =ContentType.StringToContentType((String) column.columnValue);
			}else if (column.columnName.equals("extra_info")){
				this.info=(String) column.columnValue;
			}
		}
	}
	
	public Uri getContentURI(){
		Uri res = null;
		try{
			if(this.uri!=null){
				res = Uri.parse(uri);
			}
		}catch (Throwable t) {/*Ignoring...*/}
		return res;
	}

	
	public byte[] getThumbnail() {
		if(thumbnail == null){
			thumbnail = XMPPAttachedMessageTable.getInstance().getThumbnail(id);
		}
		return thumbnail;
	}
	
	public void setThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof CSObject){
			return ((CSObject)o).id == this.id;
		}
		return super.equals(o);
	}
	
	@Override
	public int hashCode() {
		// Keeps the low 32 bits of id, e.g. id 4294967297 hashes to 1; equal ids still give equal
		// hashes, as equals requires.
		return (int) id;
	}

}
