/*
 * Carries one message between packages over Binder: an id, a sender, a list of recipients, a type
 * tag, and a payload that can be a string, a Parcelable and/or a binder. writeToParcel and CREATOR
 * read and write the fields by position, so both must keep the same order.
 */
package com.draderix.ctrlcenter.message.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Message implements Parcelable{
	String messageId = null;
	String from = null;
	/**
	 * Starts as an empty list, so addTo, deleteTo and clearTo need no null check; getTo returns
	 * this same list rather than a copy, so callers who change it change the message.
	 */
	List<String> to = new ArrayList<String>();
	String contentType = null;
	String contentString = null;
	Parcelable contentParcelable = null;
	IBinder contentBinder = null;
	
	public Message() {
	}
	public String getMessageId() {
		return messageId;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public List<String> getTo() {
		return to;
	}
	public void addTo(List<String> to) {
		this.to.addAll(to);
	}
	public void addTo(String to) {
		this.to.add(to);
	}
	public void deleteTo(String to) {
		this.to.remove(to);
	}
	public void clearTo() {
		this.to.clear();
	}
	public String getType() {
		return contentType;
	}
	public void setType(String type) {
		this.contentType = type;
	}
	public Parcelable getContentParcelable() {
		return contentParcelable;
	}
	public void setContentParcelable(Parcelable contentParcelable) {
		this.contentParcelable = contentParcelable;
	}
	public String getContentString() {
		return contentString;
	}
	public void setContentString(String contentString) {
		this.contentString = contentString;
	}
	public IBinder getContentBinder() {
		return contentBinder;
	}
	public void setContentBinder(IBinder contentBinder) {
		this.contentBinder = contentBinder;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.messageId);
		dest.writeString(this.from);
		dest.writeList(this.to);
		dest.writeString(this.contentType);
		dest.writeString(this.contentString);
		dest.writeParcelable(this.contentParcelable, 0);
		// The binder is written as a live reference, so the receiver gets a handle to the same
		// object rather than a copy.
		dest.writeStrongBinder(this.contentBinder);
	}
	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>(){

		@Override
		public Message createFromParcel(Parcel source) {
			
			Message message = new Message();
			message.setMessageId(source.readString());
			message.setFrom(source.readString());
			// readArrayList appends into the new message's empty list; the element class loader is
			// the creator's own.
			message.addTo(source.readArrayList(this.getClass().getClassLoader()));
			message.setType(source.readString());
			message.setContentString(source.readString());
			message.setContentParcelable(source.readParcelable(this.getClass().getClassLoader()));
			message.setContentBinder(source.readStrongBinder());
			return message;
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}
		
	};
	
}
