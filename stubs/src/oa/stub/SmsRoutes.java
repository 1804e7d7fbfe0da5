package oa.stub;

/** Routes of the stand-in OA server: Reminders, their pages, notices and news. */
class SmsRoutes {
	SmsRoutes(StubServer s) {
	}
}
