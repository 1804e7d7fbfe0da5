/*
 * Holds one node of a tree outline together with user details: id, title, whether it has a parent
 * or children, its depth level and whether it is expanded. Only level and expanded can change
 * after construction; every other value is fixed by the constructor.
 */
package com.td.lib;

public class PDFOutlineElement {
	private String id;
	private String title;
	/**
	 * The parent and child flags are fixed at construction; no method changes them.
	 */
	private boolean mhasParent;
	private boolean mhasChild;
	private String rate;
	private int level;
	private boolean expanded;
	private String user_name;
	private String user_uid;
	private String user_id;
	private String avatar;

	public PDFOutlineElement (String id, String title, boolean mhasParent, boolean mhasChild, String rate, int level, boolean expanded, String user_name, String user_uid, String user_id, String avatar) {
		this.id = id;
		this.title = title;
		this.mhasParent = mhasParent;
		this.mhasChild = mhasChild;
		this.rate = rate;
		this.level = level;
		this.expanded = expanded;
		this.user_name = user_name;
		this.user_uid = user_uid;
		this.user_id = user_id;
		this.avatar = avatar;
	}

	/**
	 * getid and getId both return the same id field.
	 */
	public String getid() { return this.id;}

    public String gettitle() { return this.title;}

    public boolean isMhasParent() {
        return this.mhasParent;
    }

    public boolean isMhasChild() {
        return this.mhasChild;
    }

    public String getrate () {
        return this.rate;
    }

    public int getLevel() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

	public String get(String string) {
		return null;
	}

	public String getId() {
		return id;
	}

	public String getUser_name() {
		return user_name;
	}

	public String getUser_uid() {
		return user_uid;
	}

	public String getUser_id() {
		return user_id;
	}

	public String getAvatar() {
		return avatar;
	}
}
