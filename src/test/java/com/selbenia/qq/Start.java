package com.selbenia.qq;

import com.selbenia.qq.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start here (see the README): the server stand-in on this machine, a phone with a few contacts, and the
 * launcher screen under Robolectric; leaves target/start.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The server must be up before contacts are added and the login screen is built.
        Device.start();
        Device.addContact("张三", "13800000002");
        Device.addContact("李四", "13800000003");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Device.waitFor(() -> true);
        // Drawing the screenshot relies on the NATIVE graphics mode set on the class.
        Device.screenshot(login, "target/start.png");
        System.out.println(Device.texts(login));
    }
}
