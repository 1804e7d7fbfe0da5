package oa.stub;

/** Routes of the stand-in OA server: What the app's background services call: the online report. */
class ServiceRoutes {
	ServiceRoutes(StubServer s) {
		// The app reports every minute that the session's user is online; the flag lapses
		// (Store.isOnline) when the reports stop, and logout ends it.
		s.on("url_user_info", "online", req -> {
			Store.User u = req.user();
			if (u == null) {
				return Response.text("ERROR");
			}
			u.lastOnline = System.currentTimeMillis();
			return Response.text("OK");
		});
	}
}
