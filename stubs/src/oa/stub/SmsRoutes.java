package oa.stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes of the stand-in OA server: Reminders, their pages, notices and news. Reminders live in
 * the Store (other areas add them when mail or a calendar entry reaches a user); notices and news
 * are kept here, each published to all users ("0") or to a list of department ids ("1,2").
 */
class SmsRoutes {
	/** The page of one reminder, opened by the app as sms_url with ?P=. */
	static final String PAGE = "/mobile/sms/read.php";

	/** A notice or a news item. */
	static class Post {
		final int id;
		final String subject;
		final int fromUid;
		final String toDept;
		final String time;
		final int clicks;

		Post(int id, String subject, int fromUid, String toDept, String time, int clicks) {
			this.id = id;
			this.subject = subject;
			this.fromUid = fromUid;
			this.toDept = toDept;
			this.time = time;
			this.clicks = clicks;
		}

		boolean visibleTo(Store.User u) {
			return toDept.equals("0") || ("," + toDept + ",").contains("," + u.deptId + ",");
		}
	}

	private final Store store;
	private final List<Post> notices = new ArrayList<Post>();
	private final List<Post> news = new ArrayList<Post>();

	SmsRoutes(StubServer s) {
		store = s.store;
		notices.add(new Post(store.nextId(), "关于元旦放假安排的通知", 1, "0", "2026-12-01 09:00:00", 0));
		notices.add(new Post(store.nextId(), "关于开展年终考核的通知", 1, "0", "2026-12-10 10:30:00", 0));
		notices.add(new Post(store.nextId(), "技术部例会改期通知", 3, "3", "2026-12-12 15:00:00", 0));
		news.add(new Post(store.nextId(), "公司召开年度工作会议", 1, "1,2", "2026-12-05 08:30:00", 12));
		news.add(new Post(store.nextId(), "行政部组织员工体检", 2, "1,2", "2026-12-11 14:00:00", 3));
		for (Store.User u : store.users.values()) {
			for (Post p : notices) {
				if (p.visibleTo(u)) {
					remind(u.uid, p.fromUid, "1", "请查看公告通知：" + p.subject);
				}
			}
			for (Post p : news) {
				if (p.visibleTo(u)) {
					remind(u.uid, p.fromUid, "14", "请查看新闻：" + p.subject);
				}
			}
			int colleague = u.uid == 2 ? 3 : 2;
			remind(u.uid, colleague, "13", store.users.get(colleague).name + "共享了工作日志给您");
			remind(u.uid, colleague, "7", "请办理工作：请假申请(" + store.users.get(colleague).name + ")");
			remind(u.uid, colleague, "0", "今天下午三点在第一会议室开会，请准时参加");
		}

		s.on("sms_url", "refreshList", req -> {
			Store.User u = req.user();
			if (u == null) {
				return noLogin();
			}
			List<String> rows = new ArrayList<String>();
			synchronized (store) {
				for (int i = store.reminders.size() - 1; i >= 0 && rows.size() < 10; i--) {
					Store.Reminder r = store.reminders.get(i);
					if (r.toUid == u.uid && r.unread) {
						rows.add(Json.obj("q_id", String.valueOf(r.id), "sms_url", r.url, "time", r.time,
								"from_name", nameOf(r.fromUid), "content", r.content, "sms_type", r.type));
					}
				}
			}
			return Response.json(Json.arr(rows));
		});
		s.on("sms_url", "readsms", req -> {
			Store.User u = req.user();
			if (u == null) {
				return noLogin();
			}
			Store.Reminder r = reminder(req.param("SMS_ID", ""), u);
			if (r == null) {
				return Response.notFound();
			}
			r.unread = false;
			return Response.text("OK");
		});
		s.on(PAGE, req -> {
			Store.User u = req.user();
			if (u == null) {
				return noLogin();
			}
			Store.Reminder r = reminder(req.param("SMS_ID", ""), u);
			if (r == null) {
				return Response.notFound();
			}
			return Response.html("<html><head><meta charset=\"utf-8\"><title>提醒</title></head><body>"
					+ "<p>" + Json.html(nameOf(r.fromUid)) + " " + Json.html(r.time) + "</p>"
					+ "<p>" + Json.html(r.content) + "</p></body></html>");
		});
		s.on("url_notify", "refreshList", req -> posts(req, notices, false));
		s.on("url_news", "refreshList", req -> posts(req, news, true));
	}

	/** Adds a reminder whose page is PAGE?SMS_ID=its id (ids come one by one: the server has not started). */
	private void remind(int toUid, int fromUid, String type, String content) {
		store.addReminder(toUid, fromUid, type, content, PAGE + "?SMS_ID=" + (store.nextId() + 1));
	}

	private Store.Reminder reminder(String id, Store.User u) {
		synchronized (store) {
			for (Store.Reminder r : store.reminders) {
				if (String.valueOf(r.id).equals(id) && r.toUid == u.uid) {
					return r;
				}
			}
		}
		return null;
	}

	/** loadList: the first 10 that the user may see, newest first. */
	private Response posts(Request req, List<Post> all, boolean withClicks) {
		Store.User u = req.user();
		if (u == null) {
			return noLogin();
		}
		List<Post> seen = new ArrayList<Post>();
		for (Post p : all) {
			if (p.visibleTo(u)) {
				seen.add(p);
			}
		}
		seen.sort(Comparator.comparing((Post p) -> p.time).thenComparing(p -> p.id).reversed());
		List<String> rows = new ArrayList<String>();
		for (Post p : seen.subList(0, Math.min(10, seen.size()))) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("q_id", String.valueOf(p.id));
			row.put("subject", p.subject);
			row.put("from_name", nameOf(p.fromUid));
			row.put("send_time", p.time);
			if (withClicks) {
				row.put("click_count", String.valueOf(p.clicks));
			}
			rows.add(Json.value(row));
		}
		return Response.json(Json.arr(rows));
	}

	private String nameOf(int uid) {
		Store.User u = store.users.get(uid);
		return u == null ? "系统" : u.name;
	}

	private static Response noLogin() {
		return new Response(403, "text/plain; charset=utf-8", "NOLOGIN".getBytes(StandardCharsets.UTF_8));
	}
}
