package com.zenletra.authclient;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not part of the test suite): starts the app from its launcher in
 * Robolectric, accepts the user agreement on first start, and prints each screen it reaches.
 * With -Daccount=NAME an account is bound first (a fresh seed from the gateway stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppLauncher.freshInstall();
        String account = System.getProperty("account");
        if (account != null && !account.isEmpty()) {
            System.out.println("-- bound account " + account + ", seed " + AppLauncher.addAccount(account, account));
        }
        AppLauncher launcher = new AppLauncher();
        Activity screen = launcher.launch();
        print(screen);
        if (screen.findViewById(R.id.agreementBut) != null && screen.findViewById(R.id.agreementBut).isShown()) {
            System.out.println("-- pressing the agreement button");
            screen.findViewById(R.id.agreementBut).performClick();
            screen = launcher.settle();
            print(screen);
        }
        TabHost tabs = screen.findViewById(R.id.tabhost);
        ListView codes = screen.findViewById(R.id.listView);
        if (tabs != null) {
            System.out.println("   codes listed: " + codes.getChildCount());
            for (int i = 0; i < codes.getChildCount(); i++) {
                System.out.println("   " + ((TextView) codes.getChildAt(i).findViewById(R.id.textView3)).getText()
                        + "  " + ((TextView) codes.getChildAt(i).findViewById(R.id.textView4)).getText());
            }
            tabs.setCurrentTab(2);
            launcher.settle();
            System.out.println("-- tab 2");
            print(screen);
        }
        launcher.close();
    }

    private static void print(Activity screen) {
        System.out.println("== screen: " + screen.getClass().getName());
        for (String text : AppLauncher.visibleTexts(screen.getWindow().getDecorView())) {
            System.out.println("   " + text.replace('\n', ' '));
        }
    }
}
