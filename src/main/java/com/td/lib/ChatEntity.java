/*
 * Holds one chat message for ChatAdapter: sender id and name, text, send time, avatar key, type
 * name, voice fields and the layout resource its row is inflated from. Only the text and the
 * layout id can change after construction.
 */
package com.td.lib;

public class ChatEntity {
	private String content;
	private String send_time;
	private String q_name;
	private String avatar_url;
	private String q_id;
	private String msg_type_name;
	/**
	 * ChatAdapter treats only the string "1" as a voice message, and for such messages duration
	 * must parse as an integer.
	 */
	private String isvoicemsg;
	private String attachment_id;
	private String attachment_name;
	private String duration;
	/**
	 * Layout resource inflated for this message's row; R.layout.chata also decides which idle play
	 * image is restored after playback.
	 */
	private int layoutID;

	/**
	 * Arguments come in a different order from the fields, with q_id first and layoutID before
	 * duration, so callers must follow this signature.
	 */
	public ChatEntity(String q_id, String q_Name, String content,
			String send_time, String avatar_Url, String msg_type_name,
			String isvoicemsg, String attachment_id, String attachment_name,
			int layoutID, String duration) {
		this.q_name = q_Name;
		this.content = content;
		this.send_time = send_time;
		this.avatar_url = avatar_Url;
		this.layoutID = layoutID;
		this.msg_type_name = msg_type_name;
		this.isvoicemsg = isvoicemsg;
		this.attachment_id = attachment_id;
		this.attachment_name = attachment_name;
		this.q_id = q_id;
		this.duration = duration;
	}

	public String getq_id() {
		return this.q_id;
	}

	public String getq_Name() {
		return this.q_name;
	}

	public String getContent() {

		return this.content;
	}

	public String getsend_Time() {
		return this.send_time;
	}

	public String getavatar_Url() {
		return this.avatar_url;
	}

	public String getisvoicemsg() {
		return isvoicemsg;
	}

	public String getattachment_id() {
		return attachment_id;
	}

	public String getattachment_name() {
		return attachment_name;
	}

	public String getMsg_type_name() {
		return msg_type_name;
	}

	public void setContent(String result) {
		this.content = result;
	}

	public String getDuration() {
		return duration;
	}

	public int getLayoutID() {
		return layoutID;
	}

	public void setLayoutID(int layoutID) {
		this.layoutID = layoutID;
	}
}
