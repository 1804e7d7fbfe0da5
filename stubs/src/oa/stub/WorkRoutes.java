package oa.stub;

/** Routes of the stand-in OA server: Workflow, files, contacts and phone codes. */
class WorkRoutes {
	WorkRoutes(StubServer s) {
	}
}
