package oa.stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/** Routes of the stand-in OA server: instant messages: conversations, the dialog, new-message count and fetch, send, voice, the users tree. */
class MessageRoutes {
	/** Uploaded voice recordings by attachment id. */
	final Map<String, byte[]> voices = new ConcurrentHashMap<String, byte[]>();
	private final StubServer s;

	MessageRoutes(StubServer s) {
		this.s = s;
		// The number of unread messages to the session's user, or NONEWDATA.
		s.on("url_message", "getNewListSmsNum", req -> {
			int n = s.store.messagesTo(req.user().uid, true).size();
			return Response.text(n == 0 ? "NONEWDATA" : String.valueOf(n));
		});
		// Conversations, latest first: one per colleague, with the last message, the unread count
		// and the colleague's online flag. loadList is the first page of 10.
		s.on("url_message", "refreshList", req -> {
			Store.User me = signedIn(req);
			Map<Integer, Store.Msg> last = new LinkedHashMap<Integer, Store.Msg>();
			Map<Integer, Integer> unread = new LinkedHashMap<Integer, Integer>();
			synchronized (s.store) {
				for (int i = s.store.messages.size() - 1; i >= 0; i--) {
					Store.Msg m = s.store.messages.get(i);
					if (m.fromUid != me.uid && m.toUid != me.uid) {
						continue;
					}
					int peer = m.fromUid == me.uid ? m.toUid : m.fromUid;
					last.putIfAbsent(peer, m);
					if (m.toUid == me.uid && m.unread) {
						unread.merge(peer, 1, Integer::sum);
					}
				}
			}
			List<String> out = new ArrayList<String>();
			for (Map.Entry<Integer, Store.Msg> e : last.entrySet()) {
				if (out.size() == 10) {
					break;
				}
				Store.User peer = s.store.users.get(e.getKey());
				Store.Msg m = e.getValue();
				Integer n = unread.get(peer.uid);
				out.add(Json.obj("q_id", String.valueOf(peer.uid), "q_name", peer.name, "send_time", m.time,
						"avatar", peer.avatar, "content", Json.html(m.content),
						"unread_num", n == null ? "" : String.valueOf(n), "read_flag", n == null ? "1" : "0",
						"online", s.store.isOnline(peer) ? "1" : "0", "isfromme", m.fromUid == me.uid ? "1" : "0",
						"isvoicemsg", m.isVoice() ? "1" : "0"));
			}
			return Response.json(Json.arr(out));
		});
		// The whole dialog with Q_ID, newest first; the messages it shows are read now.
		s.on("url_message", "getDialogList", req -> {
			Store.User me = signedIn(req);
			int peer = Integer.parseInt(req.param("Q_ID"));
			return Response.json(Json.arr(dialog(me, peer, false, true)));
		});
		// Unread messages from Q_UID, newest first, marked read; with GET_TYPE=ME the last one sent
		// to Q_UID (the voice message just uploaded).
		s.on("url_message", "getSingleNewMsg", req -> {
			Store.User me = signedIn(req);
			int peer = Integer.parseInt(req.param("Q_UID"));
			List<String> out;
			if ("ME".equals(req.param("GET_TYPE"))) {
				out = dialog(me, peer, true, false);
				out = out.isEmpty() ? out : out.subList(0, 1);
			} else {
				out = dialog(me, peer, false, false);
			}
			return out.isEmpty() ? Response.text("NONEWDATA") : Response.json(Json.arr(out));
		});
		// Sends CONTENT to Q_UID and answers the message sent, or [] when it cannot be sent.
		s.on("url_message", "sendSignleMsg", req -> {
			Store.User me = signedIn(req);
			String content = req.param("CONTENT", "");
			Store.User to = s.store.users.get(Integer.valueOf(req.param("Q_UID", "0")));
			if (to == null || content.isEmpty()) {
				return Response.json("[]");
			}
			return Response.json("[" + msgJson(me, s.store.addMessage(me.uid, to.uid, content)) + "]");
		});
		// A recorded voice message to DEST_UID: multipart, DURATION in milliseconds, ATTACHMENT.
		s.on("url_uploadvoice", req -> {
			Store.User me = signedIn(req);
			Store.User to = s.store.users.get(Integer.valueOf(req.param("DEST_UID", "0")));
			byte[] data = req.files.get("ATTACHMENT");
			if (to == null || data == null) {
				return new Response(400, "text/plain; charset=utf-8", "-ERR".getBytes(StandardCharsets.UTF_8));
			}
			String id = String.valueOf(s.store.nextId());
			voices.put(id, data);
			synchronized (s.store) {
				Store.Msg m = s.store.addMessage(me.uid, to.uid, "[语音]");
				m.attachmentId = id;
				m.attachmentName = req.fileNames.get("ATTACHMENT");
				m.duration = String.valueOf((Long.parseLong(req.param("DURATION", "0").trim()) + 500) / 1000);
			}
			return Response.text("+OK");
		});
		// A voice message's recording, for the sender and the receiver only.
		s.on("/ispirit/im/down.php", req -> {
			Store.User me = signedIn(req);
			String id = req.param("ATTACHMENT_ID", "");
			synchronized (s.store) {
				for (Store.Msg m : s.store.messages) {
					if (m.attachmentId.equals(id) && (m.fromUid == me.uid || m.toUid == me.uid)) {
						return Response.file(m.attachmentName, "audio/amr", voices.get(id));
					}
				}
			}
			return Response.notFound();
		});
		// The users tree: departments and their users in tree order; parent is the department's
		// node id, "0" at the top.
		s.on("url_user_choose", req -> {
			signedIn(req);
			List<String> out = new ArrayList<String>();
			tree(0, out);
			return Response.json(Json.arr(out));
		});
		// The users' image avatars: a small PNG square in a colour of their own. Sent as plain bytes:
		// userview reads URL.getContent() as a stream, which a desktop JVM gives only for such types.
		for (Store.User u : s.store.users.values()) {
			if (u.avatar.startsWith("/")) {
				s.on(u.avatar, req -> new Response(200, "application/octet-stream", png(new Color(0x2E7D32 + u.uid * 0x101010))));
			}
		}
	}

	private Store.User signedIn(Request req) {
		Store.User me = req.user();
		if (me == null) {
			throw new IllegalStateException("not signed in");
		}
		return me;
	}

	/**
	 * The messages between me and peer, newest first: all of them, or only the unread ones to me,
	 * or (fromMe) only those I sent. Those to me that are answered are marked read.
	 */
	private List<String> dialog(Store.User me, int peer, boolean fromMe, boolean all) {
		List<String> out = new ArrayList<String>();
		synchronized (s.store) {
			for (int i = s.store.messages.size() - 1; i >= 0; i--) {
				Store.Msg m = s.store.messages.get(i);
				boolean toMe = m.fromUid == peer && m.toUid == me.uid;
				boolean mine = m.fromUid == me.uid && m.toUid == peer;
				if (fromMe ? mine : (all ? toMe || mine : toMe && m.unread)) {
					out.add(msgJson(me, m));
					if (toMe) {
						m.unread = false;
					}
				}
			}
		}
		return out;
	}

	private String msgJson(Store.User me, Store.Msg m) {
		Store.User from = s.store.users.get(m.fromUid);
		return Json.obj("q_id", String.valueOf(m.id), "q_name", from.name, "content", Json.html(m.content),
				"send_time", m.time, "avatar", from.avatar, "msg_type_name", m.isVoice() ? "语音消息" : "个人消息",
				"msg_from", m.fromUid == me.uid ? "1" : "0", "isvoicemsg", m.isVoice() ? "1" : "0",
				"attachment_id", m.attachmentId, "attachment_name", m.attachmentName, "duration", m.duration);
	}

	/** Adds the departments under parentId, each followed by its sub-departments and its users. */
	private void tree(int parentId, List<String> out) {
		for (Store.Dept d : s.store.depts) {
			if (d.parentId != parentId) {
				continue;
			}
			boolean hasChild = false;
			for (Store.Dept c : s.store.depts) {
				hasChild |= c.parentId == d.id;
			}
			for (Store.User u : s.store.users.values()) {
				hasChild |= u.deptId == d.id;
			}
			out.add(Json.obj("id", "d" + d.id, "title", d.name, "parent", parentId == 0 ? "0" : "d" + parentId,
					"has_child", hasChild ? "1" : "0", "user_name", "", "user_uid", "", "user_id", "", "avatar", ""));
			tree(d.id, out);
			for (Store.User u : s.store.users.values()) {
				if (u.deptId == d.id) {
					out.add(Json.obj("id", "u" + u.uid, "title", u.name, "parent", "d" + d.id, "has_child", "0",
							"user_name", u.name, "user_uid", String.valueOf(u.uid), "user_id", u.userId,
							"avatar", u.avatar));
				}
			}
		}
	}

	private static byte[] png(Color c) throws java.io.IOException {
		BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 40; y++) {
				img.setRGB(x, y, c.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
