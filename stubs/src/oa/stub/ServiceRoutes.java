package oa.stub;

/** Routes of the stand-in OA server: What the app's background services call: the online report. */
class ServiceRoutes {
	ServiceRoutes(StubServer s) {
	}
}
