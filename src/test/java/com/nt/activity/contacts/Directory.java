/*
 * A session rule that, before each test, signs A in, opens the main screen and runs the IM service
 * that screen requested.
 */
package com.nt.activity.contacts;

import com.nt.AppSession;
import com.nt.activity.MainActivity;

/** 10001 signed in, MainActivity started as LoginActivity starts it, and the IM service it asks for. */
final class Directory extends AppSession {
    MainActivity main;

    @Override
    protected void before() throws Throwable {
        super.before();
        main = login(A).main();
        startedService();
    }
}
