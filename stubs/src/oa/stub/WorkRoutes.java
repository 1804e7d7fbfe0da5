package oa.stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Routes of the stand-in OA server: Workflow (the to-do list, the workflow page with its new, edit
 * and turn forms, the query page), files (the file folder and its pages with attachments),
 * contacts (the address book and its cards) and phone codes.
 */
class WorkRoutes {
	static final int PAGE = 10;
	/** The flows that works run through: name, then the names of its steps. */
	static final String[][] FLOWS = { { "请假申请", "填写申请", "部门审批", "行政部备案" }, { "费用报销", "填写报销单", "财务审核" } };

	/** One run of a flow, waiting at a step for its handler. */
	static class Work {
		final int id;
		final int uid;
		final int flowId;
		final String name;
		volatile int prcs = 1;
		volatile boolean unread = true;

		Work(int id, int uid, int flowId, String name) {
			this.id = id;
			this.uid = uid;
			this.flowId = flowId;
			this.name = name;
		}

		String[] flow() {
			return FLOWS[flowId - 1];
		}

		boolean done() {
			return prcs >= flow().length;
		}

		String step() {
			return done() ? "已办结" : "第" + prcs + "步：" + flow()[prcs];
		}

		String json() {
			return Json.obj("q_id", String.valueOf(id), "read_flag", unread ? "0" : "1", "work_type", flow()[0],
					"work_name", name, "work_step", step(), "flow_id", String.valueOf(flowId), "prcs_id",
					String.valueOf(prcs), "flow_prcs", String.valueOf(prcs));
		}
	}

	/** One file in a user's file folder, with its attachment if it has one. */
	static class FileDoc {
		final int id;
		final int uid;
		final String subject;
		final String content;
		final String time;
		String attachName;
		byte[] attachData;

		FileDoc(int id, int uid, String subject, String content, String time) {
			this.id = id;
			this.uid = uid;
			this.subject = subject;
			this.content = content;
			this.time = time;
		}
	}

	/** One card of a user's address book: keys and values as the card shows them. */
	static class Contact {
		final int id;
		final int uid;
		final String[] fields;

		Contact(int id, int uid, String... fields) {
			this.id = id;
			this.uid = uid;
			this.fields = fields;
		}

		String get(String key) {
			for (int i = 0; i < fields.length; i += 2) {
				if (fields[i].equals(key)) {
					return fields[i + 1];
				}
			}
			return "";
		}
	}

	/** Areas, their phone codes and postcodes. */
	static final String[][] TEL_NO = { { "北京", "010", "100000" }, { "上海", "021", "200000" }, { "天津", "022", "300000" },
			{ "重庆", "023", "400000" }, { "广州", "020", "510000" }, { "深圳", "0755", "518000" }, { "南京", "025", "210000" },
			{ "苏州", "0512", "215000" }, { "杭州", "0571", "310000" }, { "武汉", "027", "430000" }, { "成都", "028", "610000" },
			{ "西安", "029", "710000" } };

	final List<Work> works = new ArrayList<Work>();
	final List<FileDoc> files = new ArrayList<FileDoc>();
	final List<Contact> contacts = new ArrayList<Contact>();
	private final StubServer s;

	WorkRoutes(StubServer s) {
		this.s = s;
		seed();
		s.on("url_work_flownew", "refreshList", req -> {
			Store.User u = req.user();
			if (u == null) {
				return Response.text("ERROR");
			}
			List<Work> todo = todo(u.uid);
			List<String> out = new ArrayList<String>();
			String a = req.param("A", "");
			if (a.equals("getNew")) {
				int latest = Integer.parseInt(req.param("LATEST_ID", "0"));
				for (Work w : todo) {
					if (w.id > latest) {
						out.add(w.json());
					}
				}
			} else {
				int from = a.equals("getMore") ? Integer.parseInt(req.param("CURRITERMS", "0")) : 0;
				for (int i = from; i < Math.min(from + PAGE, todo.size()); i++) {
					out.add(todo.get(i).json());
				}
				if (a.equals("getMore") && out.isEmpty()) {
					return Response.text("NOMOREDATA");
				}
			}
			return Response.json(Json.arr(out));
		});
		// The list screen loads the page at the path with a slash after it.
		for (String path : new String[] { s.path("url_work_flow"), s.path("url_work_flow") + "/" }) {
			s.on(path, this::flowPage);
			s.on(path, "edit", req -> editPage(req, workOf(req)));
			s.on(path, "create", req -> {
				Store.User u = req.user();
				String name = req.param("WORK_NAME", "").trim();
				int flowId = Integer.parseInt(req.param("FLOW_ID", "0"));
				if (u == null || name.isEmpty() || flowId < 1 || flowId > FLOWS.length) {
					return Response.html(page(req, "<p>请选择流程并填写工作名称</p>"));
				}
				return editPage(req, add(new Work(s.store.nextId(), u.uid, flowId, name)));
			});
			s.on(path, "turn", req -> {
				Work w = workOf(req);
				if (w == null || w.done()) {
					return Response.notFound();
				}
				w.prcs++;
				return Response.html(page(req, "<p>" + Json.html(w.name) + " 已转交：" + w.step()
						+ "</p><button onclick=\"Android.ShowWorkflowList()\">返回列表</button>"));
			});
			s.on(path, "query", this::queryPage);
		}
		s.on("url_file_folder", "refreshList", req -> {
			Store.User u = req.user();
			if (u == null) {
				return Response.text("ERROR");
			}
			List<String> out = new ArrayList<String>();
			for (FileDoc f : filesOf(u.uid)) {
				if (out.size() < PAGE) {
					out.add(Json.obj("q_id", String.valueOf(f.id), "subject", f.subject, "time", f.time));
				}
			}
			return Response.json(Json.arr(out));
		});
		s.on("url_file_foldernew", req -> {
			Store.User u = req.user();
			FileDoc f = null;
			for (FileDoc d : u == null ? new ArrayList<FileDoc>() : filesOf(u.uid)) {
				if (String.valueOf(d.id).equals(req.param("CONTENT_ID"))) {
					f = d;
				}
			}
			if (f == null) {
				return Response.notFound();
			}
			if (req.param("DOWN") != null) {
				return f.attachData == null ? Response.notFound() : Response.file(f.attachName, "application/msword", f.attachData);
			}
			StringBuilder b = new StringBuilder("<h3>").append(Json.html(f.subject)).append("</h3><p>").append(f.time)
					.append("</p><p>").append(Json.html(f.content)).append("</p>");
			if (f.attachName != null) {
				b.append("<p><a href=\"").append(s.path("url_file_foldernew")).append("?P=").append(req.param("P"))
						.append("&CONTENT_ID=").append(f.id).append("&DOWN=1\">").append(Json.html(f.attachName)).append("</a></p>");
			}
			return Response.html("<html><head><meta charset=\"utf-8\"></head><body>" + b + "</body></html>");
		});
		s.on("url_contact", "refreshList", req -> {
			Store.User u = req.user();
			if (u == null) {
				return Response.text("ERROR");
			}
			List<String> out = new ArrayList<String>();
			for (Contact c : contactsOf(u.uid)) {
				out.add(Json.obj("q_id", String.valueOf(c.id), "psn_name", c.get("psn_name"), "mobil_no", c.get("mobil_no")));
			}
			return Response.json(Json.arr(out));
		});
		s.on("url_contact", "getDetail", req -> {
			Store.User u = req.user();
			for (Contact c : u == null ? new ArrayList<Contact>() : contactsOf(u.uid)) {
				if (String.valueOf(c.id).equals(req.param("Q_ID"))) {
					StringBuilder b = new StringBuilder("{");
					for (int i = 0; i < c.fields.length; i += 2) {
						b.append(i > 0 ? "," : "").append(Json.quote(c.fields[i])).append(':').append(Json.quote(c.fields[i + 1]));
					}
					return Response.json(b.append('}').toString());
				}
			}
			return Response.notFound();
		});
		s.on("url_tel_no", req -> {
			if (req.user() == null) {
				return Response.text("ERROR");
			}
			String area = req.param("AREA", "").trim();
			String telNo = req.param("TEL_NO", "").trim();
			String postNo = req.param("POST_NO", "").trim();
			List<String> out = new ArrayList<String>();
			for (String[] t : TEL_NO) {
				if (t[0].contains(area) && t[1].startsWith(telNo) && t[2].startsWith(postNo)) {
					out.add(Json.obj("area", t[0], "tel_no", t[1], "post_no", t[2]));
				}
			}
			return Response.json(Json.arr(out));
		});
	}

	/** The administrator's to-do list (more than a page), a work of lisi's, files and cards. */
	private void seed() {
		for (int i = 1; i <= 12; i++) {
			Work w = add(new Work(s.store.nextId(), 1, i % 2 + 1, (i % 2 == 0 ? "请假" : "报销") + "申请第" + i + "号"));
			w.unread = i % 3 != 0;
			w.prcs = i % 2 == 0 ? 2 : 1;
		}
		add(new Work(s.store.nextId(), 2, 1, "李四的请假"));
		for (int i = 1; i <= 3; i++) {
			FileDoc f = new FileDoc(s.store.nextId(), 1, "规章制度第" + i + "号", "公司规章制度，第" + i + "号文件。",
					String.format("2024-03-%02d 10:00:00", i));
			if (i == 3) {
				f.attachName = "rules.doc";
				f.attachData = "规章制度全文".getBytes(StandardCharsets.UTF_8);
			}
			synchronized (this) {
				files.add(f);
			}
		}
		synchronized (this) {
			contacts.add(new Contact(s.store.nextId(), 1, "avatar", "1", "psn_name", "张三", "sex", "男", "group_name", "客户",
					"dept_name", "华北公司", "ministration", "经理", "mobil_no", "13900000001", "tel_no_dept", "010-82000001",
					"tel_no_home", "010-83000001", "email", "zhangsan@example.com", "nick_name", "", "notes", "老客户"));
			contacts.add(new Contact(s.store.nextId(), 1, "avatar", "0", "psn_name", "钱七", "sex", "女", "group_name", "同学",
					"dept_name", "华南公司", "mobil_no", "13900000002", "tel_no_home", "", "post_no_home", "510000"));
			contacts.add(new Contact(s.store.nextId(), 2, "avatar", "1", "psn_name", "孙八", "mobil_no", "13900000003"));
		}
	}

	private synchronized Work add(Work w) {
		works.add(w);
		return w;
	}

	/** The user's works that wait for him, newest first. */
	synchronized List<Work> todo(int uid) {
		List<Work> out = new ArrayList<Work>();
		for (Work w : works) {
			if (w.uid == uid && !w.done()) {
				out.add(0, w);
			}
		}
		return out;
	}

	private synchronized List<FileDoc> filesOf(int uid) {
		List<FileDoc> out = new ArrayList<FileDoc>();
		for (FileDoc f : files) {
			if (f.uid == uid) {
				out.add(0, f);
			}
		}
		return out;
	}

	private synchronized List<Contact> contactsOf(int uid) {
		List<Contact> out = new ArrayList<Contact>();
		for (Contact c : contacts) {
			if (c.uid == uid) {
				out.add(c);
			}
		}
		return out;
	}

	private synchronized Work workOf(Request req) {
		Store.User u = req.user();
		for (Work w : works) {
			if (u != null && w.uid == u.uid && String.valueOf(w.id).equals(req.param("RUN_ID"))) {
				return w;
			}
		}
		return null;
	}

	/** A workflow page: the session's fields and the script that the list screen calls. */
	private String page(Request req, String body) {
		String path = s.path("url_work_flow");
		return "<html><head><meta charset=\"utf-8\"><script>\n"
				+ "function editWorkFlowMobileAdapter(ids) {\n"
				+ "  var a = ids.split(',');\n"
				+ "  location.href = '" + path + "?P=" + req.param("P") + "&ATYPE=edit&RUN_ID=' + a[0] + '&FLOW_ID=' + a[1]"
				+ " + '&PRCS_ID=' + a[2] + '&FLOW_PRCS=' + a[3];\n"
				+ "}\n</script></head><body>" + body + "</body></html>";
	}

	/** The workflow page as the list screen first loads it: the form of a new work. */
	private Response flowPage(Request req) {
		if (req.user() == null) {
			return Response.notFound();
		}
		StringBuilder b = new StringBuilder("<h3>新建工作</h3><form method=\"post\" action=\"").append(s.path("url_work_flow"))
				.append("\"><input type=\"hidden\" name=\"P\" value=\"").append(Json.html(req.param("P")))
				.append("\"><input type=\"hidden\" name=\"ATYPE\" value=\"create\"><select name=\"FLOW_ID\">");
		for (int i = 0; i < FLOWS.length; i++) {
			b.append("<option value=\"").append(i + 1).append("\">").append(FLOWS[i][0]).append("</option>");
		}
		b.append("</select><input name=\"WORK_NAME\"><input type=\"submit\" value=\"新建\"></form>")
				.append("<button onclick=\"Android.ShowWorkflowList()\">返回列表</button>");
		return Response.html(page(req, b.toString()));
	}

	/** The form of one work at its step, which opening marks read; turning hands it on. */
	private Response editPage(Request req, Work w) {
		if (w == null) {
			return Response.notFound();
		}
		w.unread = false;
		return Response.html(page(req, "<h3>" + Json.html(w.name) + "</h3><p>" + w.flow()[0] + " " + w.step() + "</p>"
				+ "<form method=\"post\" action=\"" + s.path("url_work_flow") + "\"><input type=\"hidden\" name=\"P\" value=\""
				+ Json.html(req.param("P")) + "\"><input type=\"hidden\" name=\"ATYPE\" value=\"turn\">"
				+ "<input type=\"hidden\" name=\"RUN_ID\" value=\"" + w.id + "\"><input type=\"submit\" value=\"转交下一步\"></form>"
				+ "<button onclick=\"Android.ShowWorkflowList()\">返回列表</button>"));
	}

	/** The query page: every work of the user (done ones too) whose name holds WORK_NAME. */
	private Response queryPage(Request req) {
		Store.User u = req.user();
		if (u == null) {
			return Response.notFound();
		}
		String name = req.param("WORK_NAME", "");
		StringBuilder b = new StringBuilder("<h3>工作查询</h3><form method=\"get\" action=\"").append(s.path("url_work_flow"))
				.append("\"><input type=\"hidden\" name=\"P\" value=\"").append(Json.html(req.param("P")))
				.append("\"><input type=\"hidden\" name=\"ATYPE\" value=\"query\"><input name=\"WORK_NAME\" value=\"")
				.append(Json.html(name)).append("\"><input type=\"submit\" value=\"查询\"></form><ul>");
		int n = 0;
		synchronized (this) {
			for (Work w : works) {
				if (w.uid == u.uid && w.name.contains(name)) {
					b.append("<li>").append(w.id).append(' ').append(Json.html(w.name)).append(' ').append(w.flow()[0]).append(' ')
							.append(w.step()).append("</li>");
					n++;
				}
			}
		}
		return Response.html(page(req, b.append("</ul>").append(n == 0 ? "<p>没有符合条件的工作</p>" : "").toString()));
	}
}
