package oa.stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Routes of the stand-in OA server: Email: the inbox, mail pages, attachments, sending. */
class EmailRoutes {
	/** The attachment and picture downloads; the mail pages link to it. */
	static final String ATTACH_PATH = "/mobile/email/attach.php";
	static final int PAGE = 10;

	/** One mail in one user's inbox. */
	static class Mail {
		final int id;
		final int toUid;
		final String fromName;
		/** The sender's login name, which a reply is sent to; "" for external mail. */
		final String fromUserId;
		final String subject;
		final String content;
		final String time;
		final String important;
		final boolean webmail;
		volatile boolean unread = true;
		String attachName;
		byte[] attachData;
		boolean picture;

		Mail(int id, int toUid, String fromName, String fromUserId, String subject, String content, String time,
				String important, boolean webmail) {
			this.id = id;
			this.toUid = toUid;
			this.fromName = fromName;
			this.fromUserId = fromUserId;
			this.subject = subject;
			this.content = content;
			this.time = time;
			this.important = important;
			this.webmail = webmail;
		}

		String json() {
			return Json.obj("q_id", String.valueOf(id), "read_flag", unread ? "0" : "1", "subject", subject,
					"send_time", time, "from_name", fromName, "has_attachment", attachName != null ? "1" : "0",
					"important_desc", important, "is_webmail", webmail ? "1" : "0", "from_user_id", fromUserId);
		}
	}

	final List<Mail> mails = new ArrayList<Mail>();
	private final StubServer s;

	EmailRoutes(StubServer s) {
		this.s = s;
		seed();
		s.on("url_email", "refreshList", req -> {
			Store.User u = req.user();
			if (u == null) {
				return Response.text("ERROR");
			}
			List<Mail> inbox = inbox(u.uid);
			List<String> out = new ArrayList<String>();
			String a = req.param("A", "");
			if (a.equals("getNew")) {
				int latest = Integer.parseInt(req.param("LATEST_ID", "0"));
				for (Mail m : inbox) {
					if (m.id > latest) {
						out.add(m.json());
					}
				}
			} else {
				int from = a.equals("getMore") ? Integer.parseInt(req.param("CURRITERMS", "0")) : 0;
				for (int i = from; i < Math.min(from + PAGE, inbox.size()); i++) {
					out.add(inbox.get(i).json());
				}
				if (a.equals("getMore") && out.isEmpty()) {
					return Response.text("NOMOREDATA");
				}
			}
			return Response.json(Json.arr(out));
		});
		s.on("url_emailread", req -> page(req, false));
		s.on("url_webemailread", req -> page(req, true));
		s.on(ATTACH_PATH, req -> {
			Mail m = mailOf(req);
			if (m == null) {
				return Response.notFound();
			}
			if (req.param("IMG") != null && m.picture) {
				return new Response(200, "image/png", picture());
			}
			return m.attachData == null ? Response.notFound() : Response.file(m.attachName, "application/msword", m.attachData);
		});
		s.on("url_newemail", req -> {
			Store.User u = req.user();
			Store.User to = s.store.userByLogin(req.param("TO_ID", ""));
			String subject = req.param("SUBJECT", "").trim();
			String content = req.param("CONTENT", "");
			if (u == null || to == null || subject.isEmpty()) {
				return Response.text("ERROR");
			}
			Mail m = add(new Mail(s.store.nextId(), to.uid, u.name, u.userId, subject, content, Store.now(), "0", false));
			s.store.addReminder(to.uid, u.uid, "2", "请查收我的邮件！主题：" + subject,
					s.path("url_emailread") + "?EMAIL_ID=" + m.id);
			return Response.text("OK");
		});
	}

	/** The seeded inbox of the administrator: more than a page, of every importance, some unread. */
	private void seed() {
		String[][] senders = { { "李四", "lisi" }, { "王五", "wangwu" }, { "赵六", "zhaoliu" } };
		for (int i = 1; i <= 13; i++) {
			String[] f = senders[i % 3];
			Mail m = add(new Mail(s.store.nextId(), 1, f[0], f[1], "工作周报第" + i + "期", "本周工作情况见正文，第" + i + "期。",
					String.format("2024-03-%02d 09:30:00", i), String.valueOf(i % 3), false));
			m.unread = i % 2 == 0;
			if (i == 12) {
				m.attachName = "report.doc";
				m.attachData = "季度报告".getBytes(StandardCharsets.UTF_8);
				m.picture = true;
			}
		}
		add(new Mail(s.store.nextId(), 1, "partner@mail.example", "", "外部来信", "您好，这是一封外部邮件。", "2024-03-14 10:00:00", "0", true));
	}

	private synchronized Mail add(Mail m) {
		mails.add(m);
		return m;
	}

	/** The user's mail, newest first. */
	synchronized List<Mail> inbox(int uid) {
		List<Mail> out = new ArrayList<Mail>();
		for (Mail m : mails) {
			if (m.toUid == uid) {
				out.add(0, m);
			}
		}
		return out;
	}

	private Mail mailOf(Request req) {
		Store.User u = req.user();
		for (Mail m : u == null ? new ArrayList<Mail>() : inbox(u.uid)) {
			if (String.valueOf(m.id).equals(req.param("EMAIL_ID"))) {
				return m;
			}
		}
		return null;
	}

	/** The mail's page, which marks it read: its text, the attachment's link and its picture. */
	private Response page(Request req, boolean webmail) {
		Mail m = mailOf(req);
		if (m == null || m.webmail != webmail) {
			return Response.notFound();
		}
		m.unread = false;
		String link = ATTACH_PATH + "?P=" + req.param("P") + "&EMAIL_ID=" + m.id;
		StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
		b.append("<h3>").append(Json.html(m.subject)).append("</h3><p>").append(Json.html(m.fromName)).append(' ')
				.append(m.time).append("</p><p>").append(Json.html(m.content)).append("</p>");
		if (m.picture) {
			b.append("<img src=\"").append(link).append("&IMG=1\" onclick=\"Android.ShowPic(this.src,'photo.png')\">");
		}
		if (m.attachName != null) {
			b.append("<p><a href=\"").append(link).append("\">").append(Json.html(m.attachName)).append("</a></p>");
		}
		return Response.html(b.append("</body></html>").toString());
	}

	/** A small picture for the mail that has one. */
	private static byte[] picture() throws Exception {
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 30; y++) {
				img.setRGB(x, y, 0x3366CC);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
