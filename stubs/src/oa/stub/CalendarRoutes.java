package oa.stub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Routes of the stand-in OA server: Calendar and diary. Calendar entries are listed by day
 * (CAL_DATE as "yyyy-MM-dd " or "yyyy-M-d"), added (empty Q_ID) and changed; each save puts a
 * calendar reminder (type 5) before its owner. Diary entries are the user's own (FTYPE=diary) or
 * the ones colleagues share (FTYPE=share), in pages of ten, read one by one and added.
 */
class CalendarRoutes {
	static final int PAGE = 10;
	/** The server's level texts and colours, by CAL_LEVEL (0: none given). */
	static final String[] LEVELS = { "", "重要/紧急", "重要/不紧急", "不重要/紧急", "不重要/不紧急" };
	static final String[] COLORS = { "", "#FF0000", "#FF8800", "#0066CC", "#009933" };
	/** By CAL_TYPE: 1 work, 2 personal. */
	static final String[] TYPES = { "", "工作事务", "个人事务" };

	static class Entry {
		final int id;
		final int uid;
		String start;
		String end;
		String content;
		int level;
		int type;

		Entry(int id, int uid, String start, String end, String content, int level, int type) {
			this.id = id;
			this.uid = uid;
			this.start = start;
			this.end = end;
			this.content = content;
			this.level = level;
			this.type = type;
		}

		/** Whether the entry covers this day ("yyyy-MM-dd"). */
		boolean on(String day) {
			String last = end.isEmpty() ? start : end;
			return start.substring(0, 10).compareTo(day) <= 0 && last.substring(0, 10).compareTo(day) >= 0;
		}
	}

	static class Diary {
		final int id;
		final int uid;
		final String subject;
		final String content;
		final String time;
		final boolean shared;
		final boolean attachment;

		Diary(int id, int uid, String subject, String content, String time, boolean shared, boolean attachment) {
			this.id = id;
			this.uid = uid;
			this.subject = subject;
			this.content = content;
			this.time = time;
			this.shared = shared;
			this.attachment = attachment;
		}
	}

	private final Store store;
	private final List<Entry> entries = new ArrayList<Entry>();
	/** Oldest first. */
	private final List<Diary> diaries = new ArrayList<Diary>();

	CalendarRoutes(StubServer s) {
		store = s.store;
		String today = day(0);
		String tomorrow = day(1);
		entries.add(new Entry(store.nextId(), 1, today + " 09:00", today + " 10:00", "部门例会", 1, 1));
		entries.add(new Entry(store.nextId(), 1, today + " 14:00", "", "拜访客户", 3, 1));
		entries.add(new Entry(store.nextId(), 1, today + " 18:30", "", "去医院体检", 0, 2));
		entries.add(new Entry(store.nextId(), 2, today + " 10:00", today + " 11:00", "行政部周会", 2, 1));
		entries.add(new Entry(store.nextId(), 1, tomorrow + " 15:00", tomorrow + " 16:00", "年终总结汇报", 2, 1));
		for (int i = 1; i <= 12; i++) {
			diaries.add(new Diary(store.nextId(), 1, "工作日志" + i, "第" + i + "天：整理文档，处理邮件。",
					day(i - 13) + " 18:00", false, i == 12));
		}
		diaries.add(new Diary(store.nextId(), 2, "行政部本周工作", "完成员工体检安排。", day(-2) + " 17:30", true, false));
		diaries.add(new Diary(store.nextId(), 3, "技术部周报", "完成服务器迁移。", day(-1) + " 17:45", true, false));
		diaries.add(new Diary(store.nextId(), 3, "个人计划", "只给自己看。", day(-1) + " 20:00", false, false));

		s.on("url_calendar", "refreshList", req -> {
			Store.User u = req.user();
			String day = normalize(req.param("CAL_DATE", ""), "yyyy-M-d", "yyyy-MM-dd");
			List<String> out = new ArrayList<String>();
			synchronized (this) {
				entries.sort((a, b) -> a.start.compareTo(b.start));
				for (Entry e : entries) {
					if (u != null && day != null && e.uid == u.uid && e.on(day)) {
						out.add(Json.obj("q_id", String.valueOf(e.id), "cal_time", e.start, "end_time", e.end,
								"cal_level_desc", LEVELS[e.level], "cal_level_color", COLORS[e.level],
								"content", e.content, "cal_type", TYPES[e.type]));
					}
				}
			}
			return Response.json(Json.arr(out));
		});
		s.on("url_newcalendar", req -> {
			Store.User u = req.user();
			String start = normalize(req.param("CAL_TIME", ""), "yyyy-M-d H:m", "yyyy-MM-dd HH:mm");
			String endText = req.param("END_TIME", "").trim();
			String end = endText.isEmpty() ? "" : normalize(endText, "yyyy-M-d H:m", "yyyy-MM-dd HH:mm");
			String content = req.param("CONTENT", "").trim();
			int level;
			try {
				level = Integer.parseInt(req.param("CAL_LEVEL", "0"));
			} catch (NumberFormatException e) {
				level = -1;
			}
			if (u == null || start == null || end == null || content.isEmpty() || level < 0 || level >= LEVELS.length
					|| (!end.isEmpty() && end.compareTo(start) < 0)) {
				return Response.text("ERROR");
			}
			int type = "2".equals(req.param("CAL_TYPE")) ? 2 : 1;
			String qid = req.param("Q_ID", "");
			synchronized (this) {
				if (qid.isEmpty()) {
					entries.add(new Entry(store.nextId(), u.uid, start, end, content, level, type));
				} else {
					Entry e = entry(qid, u.uid);
					if (e == null) {
						return Response.text("ERROR");
					}
					e.start = start;
					e.end = end;
					e.content = content;
					e.level = level;
					e.type = type;
				}
			}
			store.addReminder(u.uid, u.uid, "5", "日程安排：" + start + " " + content, "");
			return Response.text("OK");
		});

		s.on("url_diary", "refreshList", req -> {
			Store.User u = req.user();
			List<Diary> list = u == null ? new ArrayList<Diary>() : diaryOf(u.uid, "share".equals(req.param("FTYPE")));
			String a = req.param("A", "loadList");
			List<String> out = new ArrayList<String>();
			// newest first; count_all is the entry's number in its list, the oldest being 1
			int from = a.equals("getMore") ? Integer.parseInt(req.param("CURRITERMS", "0")) : 0;
			for (int i = list.size() - 1 - from; i >= 0 && out.size() < PAGE; i--) {
				Diary d = list.get(i);
				if (a.equals("getNew") && (req.param("LATEST_ID") != null ? d.id <= Integer.parseInt(req.param("LATEST_ID"))
						: i + 1 <= Integer.parseInt(req.param("COUNT_ALL", "0")))) {
					break;
				}
				out.add(Json.obj("q_id", String.valueOf(d.id), "subject", d.subject, "content", d.content,
						"count_all", String.valueOf(i + 1), "has_attachment", d.attachment ? "1" : "0"));
			}
			if (a.equals("getMore") && out.isEmpty()) {
				return Response.text("NOMOREDATA");
			}
			return Response.json(Json.arr(out));
		});
		s.on("url_diaryread", req -> {
			Store.User u = req.user();
			if (u != null) {
				for (Diary d : diaryOf(u.uid, "share".equals(req.param("FTYPE")))) {
					if (String.valueOf(d.id).equals(req.param("Q_ID"))) {
						return Response.json(Json.obj("q_id", String.valueOf(d.id), "subject", d.subject,
								"content", d.content, "dia_date", d.time, "user_name", store.users.get(d.uid).name));
					}
				}
			}
			return Response.notFound();
		});
		s.on("url_newdiary", req -> {
			Store.User u = req.user();
			String subject = req.param("SUBJECT", "").trim();
			if (u == null || subject.isEmpty()) {
				return Response.text("ERROR");
			}
			synchronized (this) {
				diaries.add(new Diary(store.nextId(), u.uid, subject, req.param("CONTENT", ""),
						Store.now().substring(0, 16), false, false));
			}
			return Response.text("OK");
		});
	}

	/** The user's own diary, or the entries that others share, oldest first. */
	private synchronized List<Diary> diaryOf(int uid, boolean shared) {
		List<Diary> out = new ArrayList<Diary>();
		for (Diary d : diaries) {
			if (shared ? d.shared && d.uid != uid : d.uid == uid) {
				out.add(d);
			}
		}
		return out;
	}

	private Entry entry(String qid, int uid) {
		for (Entry e : entries) {
			if (String.valueOf(e.id).equals(qid) && e.uid == uid) {
				return e;
			}
		}
		return null;
	}

	/** The day that is this many days from today, as "yyyy-MM-dd". */
	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** Reads a date as the app may send it and writes it in the stored form; null when it is none. */
	private static String normalize(String text, String in, String out) {
		SimpleDateFormat f = new SimpleDateFormat(in);
		f.setLenient(false);
		try {
			Date d = f.parse(text.trim());
			return new SimpleDateFormat(out).format(d);
		} catch (ParseException e) {
			return null;
		}
	}
}
