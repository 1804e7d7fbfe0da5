package oa.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in server's in-memory data: departments, users with passwords, sessions, and the
 * records that several areas share (instant messages, reminders). Each area's own records live in
 * its *Routes class. Seeded anew for every server.
 */
public class Store {
	public static class Dept {
		public final int id;
		public final String name;
		public final int parentId;

		Dept(int id, String name, int parentId) {
			this.id = id;
			this.name = name;
			this.parentId = parentId;
		}
	}

	public static class User {
		public final int uid;
		public final String userId;
		public final String name;
		public String password;
		public final int deptId;
		public String sex;
		public String mobile;
		public String telWork;
		public String email;
		/** "0" or "1" for the built-in avatars, else the path of an image on this server. */
		public String avatar;
		public String signature = "";
		public volatile long lastOnline;

		User(int uid, String userId, String name, String password, int deptId, String sex, String mobile,
				String telWork, String avatar) {
			this.uid = uid;
			this.userId = userId;
			this.name = name;
			this.password = password;
			this.deptId = deptId;
			this.sex = sex;
			this.mobile = mobile;
			this.telWork = telWork;
			this.email = userId + "@oa.example";
			this.avatar = avatar;
		}
	}

	/** One instant message. */
	public static class Msg {
		public final int id;
		public final int fromUid;
		public final int toUid;
		public final String content;
		public final String time;
		public volatile boolean unread = true;
		/** Voice messages: the stored file's id and name, and the length in seconds. */
		public String attachmentId = "";
		public String attachmentName = "";
		public String duration = "0";

		Msg(int id, int fromUid, int toUid, String content, String time) {
			this.id = id;
			this.fromUid = fromUid;
			this.toUid = toUid;
			this.content = content;
			this.time = time;
		}

		public boolean isVoice() {
			return attachmentId.length() > 0;
		}
	}

	/** One reminder (sms): what the reminders tab lists. */
	public static class Reminder {
		public final int id;
		public final int toUid;
		public final int fromUid;
		public final String type;
		public final String content;
		public final String url;
		public final String time;
		public volatile boolean unread = true;

		Reminder(int id, int toUid, int fromUid, String type, String content, String url, String time) {
			this.id = id;
			this.toUid = toUid;
			this.fromUid = fromUid;
			this.type = type;
			this.content = content;
			this.url = url;
			this.time = time;
		}
	}

	/** Online flags lapse when the app has not reported for this long. */
	public static final long ONLINE_MILLIS = 3 * 60 * 1000;

	public final List<Dept> depts = new ArrayList<Dept>();
	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<String, Integer> sessions = new ConcurrentHashMap<String, Integer>();
	public final List<Msg> messages = new ArrayList<Msg>();
	public final List<Reminder> reminders = new ArrayList<Reminder>();
	/** The newest client version: login answers has_newversion "true" to an older C_VER. */
	public volatile String newestClientVersion = "1.0";
	private int nextId = 100;

	public Store() {
		depts.add(new Dept(1, "总经理办公室", 0));
		depts.add(new Dept(2, "行政部", 1));
		depts.add(new Dept(3, "技术部", 1));
		addUser(new User(1, "admin", "系统管理员", "admin", 1, "男", "13800000001", "010-81000001", "1"));
		addUser(new User(2, "lisi", "李四", "123456", 2, "女", "13800000002", "010-81000002", "0"));
		addUser(new User(3, "wangwu", "王五", "123456", 3, "男", "13800000003", "010-81000003", "/static/avatar/wangwu.png"));
		addUser(new User(4, "zhaoliu", "赵六", "", 3, "男", "13800000004", "010-81000004", "1"));
	}

	private void addUser(User u) {
		users.put(u.uid, u);
	}

	public synchronized int nextId() {
		return nextId++;
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public User userByLogin(String userId) {
		for (User u : users.values()) {
			if (u.userId.equals(userId)) {
				return u;
			}
		}
		return null;
	}

	public String newSession(User u) {
		String id = UUID.randomUUID().toString().replace("-", "");
		sessions.put(id, u.uid);
		return id;
	}

	public User userOfSession(String session) {
		Integer uid = session == null ? null : sessions.get(session);
		return uid == null ? null : users.get(uid);
	}

	/** Ends every session of this user and its online flag. */
	public void logout(int uid) {
		sessions.values().removeIf(v -> v == uid);
		User u = users.get(uid);
		if (u != null) {
			u.lastOnline = 0;
		}
	}

	public boolean isOnline(User u) {
		return System.currentTimeMillis() - u.lastOnline < ONLINE_MILLIS;
	}

	public synchronized Msg addMessage(int fromUid, int toUid, String content) {
		Msg m = new Msg(nextId(), fromUid, toUid, content, now());
		messages.add(m);
		return m;
	}

	public synchronized List<Msg> messagesTo(int uid, boolean unreadOnly) {
		List<Msg> out = new ArrayList<Msg>();
		for (Msg m : messages) {
			if (m.toUid == uid && (!unreadOnly || m.unread)) {
				out.add(m);
			}
		}
		return out;
	}

	public synchronized Reminder addReminder(int toUid, int fromUid, String type, String content, String url) {
		Reminder r = new Reminder(nextId(), toUid, fromUid, type, content, url, now());
		reminders.add(r);
		return r;
	}

	public String describeUsers() {
		StringBuilder b = new StringBuilder();
		for (User u : users.values()) {
			b.append(b.length() > 0 ? ", " : "").append(u.userId).append('/').append(u.password);
		}
		return b.toString();
	}
}
