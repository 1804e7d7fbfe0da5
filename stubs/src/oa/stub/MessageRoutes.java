package oa.stub;

/** Routes of the stand-in OA server: instant messages: conversations, the dialog, new-message count and fetch, send, voice, the users tree. */
class MessageRoutes {
	MessageRoutes(StubServer s) {
		// The number of unread messages to the session's user, or NONEWDATA.
		s.on("url_message", "getNewListSmsNum", req -> {
			int n = s.store.messagesTo(req.user().uid, true).size();
			return Response.text(n == 0 ? "NONEWDATA" : String.valueOf(n));
		});
	}
}
