package oa.stub;

/** Routes of the stand-in OA server: Email: the inbox, mail pages, attachments, sending. */
class EmailRoutes {
	EmailRoutes(StubServer s) {
	}
}
