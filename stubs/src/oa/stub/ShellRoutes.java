package oa.stub;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Routes of the stand-in OA server: Sign-in and the shell: login, logout, user info and signature. */
class ShellRoutes {
	/** The server's own version, that the app shows on its "more" tab. */
	static final String SERVER_VERSION = "2013.1";
	/** Wrong passwords in a row after which an account is locked. */
	static final int MAX_FAILURES = 3;
	static final String LOCKED = "密码连续错误" + MAX_FAILURES + "次，帐号已锁定，请联系管理员";
	private final Map<Integer, Integer> failures = new HashMap<Integer, Integer>();

	ShellRoutes(StubServer s) {
		Store store = s.store;
		s.on("url_login", req -> {
			Store.User u = store.userByLogin(req.param("USERNAME", ""));
			if (u == null) {
				return Response.json(Json.obj("status", "NO"));
			}
			synchronized (failures) {
				int failed = failures.getOrDefault(u.uid, 0);
				if (failed >= MAX_FAILURES) {
					return Response.json(Json.obj("status", LOCKED));
				}
				if (!u.password.equals(req.param("PASSWORD", ""))) {
					failures.put(u.uid, failed + 1);
					return Response.json(Json.obj("status", "NO"));
				}
				failures.remove(u.uid);
			}
			boolean older = compareVersions(req.param("C_VER", "0"), store.newestClientVersion) < 0;
			return Response.json(Json.obj("status", "YES", "uid", String.valueOf(u.uid), "login_user_name", u.name,
					"td_myoa_version", SERVER_VERSION, "session_id", store.newSession(u), "myoa_tdim_port", s.port(),
					"login_func_str", "email,notify,news,calendar,diary,workflow,file_folder,address,tel_no",
					"app_title", "移动办公", "has_newversion", older ? "true" : "false",
					"download_url", "mobile/download/client.apk",
					"secure_key", UUID.randomUUID().toString().replace("-", "")));
		});
		// Ends the user's sessions and online flag.
		s.on("LOGIN_UID", req -> {
			try {
				store.logout(Integer.parseInt(req.param("LOGIN_UID", "")));
			} catch (NumberFormatException e) {
				return Response.text("ERROR");
			}
			return Response.text("OK");
		});
		// The card of user Q_ID, with the fields that the user card lists.
		s.on("url_user_info", "getUserInfo", req -> {
			Store.User me = req.user();
			Store.User u;
			try {
				u = store.users.get(Integer.parseInt(req.param("Q_ID", "")));
			} catch (NumberFormatException e) {
				u = null;
			}
			if (me == null || u == null) {
				return Response.text("ERROR");
			}
			return Response.json(Json.obj("avatar", u.avatar, "user_name", u.name, "dept_long_name", deptLongName(store, u.deptId),
					"sex", u.sex, "user_priv", "", "oicq_no", "", "tel_no_dept", u.telWork, "mobil_no", u.mobile,
					"email", u.email, "remark", u.signature));
		});
		s.on("url_user_info", "setSignature", req -> {
			Store.User me = req.user();
			if (me == null) {
				return Response.text("ERROR");
			}
			me.signature = req.param("SIGNATURE", "");
			return Response.text("OK");
		});
	}

	/** The department's name after those of its parents, e.g. "总经理办公室/技术部". */
	static String deptLongName(Store store, int deptId) {
		String name = "";
		for (int id = deptId; id != 0;) {
			Store.Dept found = null;
			for (Store.Dept d : store.depts) {
				if (d.id == id) {
					found = d;
				}
			}
			if (found == null) {
				break;
			}
			name = name.isEmpty() ? found.name : found.name + "/" + name;
			id = found.parentId;
		}
		return name;
	}

	/** Compares dotted version numbers part by part: "1.2" < "1.10". */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(part(x, i), part(y, i));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int part(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
