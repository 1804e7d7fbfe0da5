package oa.stub;

/** Routes of the stand-in OA server: Sign-in and the shell: login, logout, user info and signature. */
class ShellRoutes {
	ShellRoutes(StubServer s) {
	}
}
