package oa.stub;

/** Routes of the stand-in OA server: Calendar and diary. */
class CalendarRoutes {
	CalendarRoutes(StubServer s) {
	}
}
