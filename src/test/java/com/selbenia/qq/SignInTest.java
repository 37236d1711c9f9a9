/*
 * Robolectric tests of sign-in on a phone that holds two mobile contacts and one landline. A full
 * sign-in is checked for the stored phone, the contacts saved through UserService, the official
 * account's name, and that each of the five main tabs shows its fragment. The login screen is also
 * driven by hand to check each error toast, and a login screen opened while already signed in is
 * checked to go straight on to the main screen.
 */
package com.selbenia.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TabHost;
import android.widget.TextView;

import com.selbenia.qq.activity.LoginActivity;
import com.selbenia.qq.activity.MainActivity;
import com.selbenia.qq.model.User;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Arguments are name and number pairs; 张三's spaced number is expected back without spaces, and
     * the landline is not among the saved phones.
     */
    @Rule
    public final TestRule phone = Device.phone("张三", "138 0000 0002", "Lucy", "13800000003", "座机", "02112345678");

    @Test
    public void signsInWithTheCaptchaAndSavesContactsAndPublicAccounts() {
        MainActivity main = Device.signIn("13800000001");

        assertTrue(App.get().isAuthorized());
        assertEquals("13800000001", App.get().getPhone());
        List<String> phones = ServiceFactory.create(UserService.class).listPhone();
        // Only the two mobile numbers are saved, not the landline.
        assertEquals(2, phones.size());
        assertTrue(phones.contains("13800000002"));
        assertTrue(phones.contains("13800000003"));
        User zhang = ServiceFactory.create(UserService.class).get("13800000002");
        assertEquals("Z", zhang.getCharacter());
        assertEquals("官方小助手", ServiceFactory.create(UserService.class).getUsername("10000"));

        // Robolectric's TabHost keeps the tabs without their indicator views, so the tabs are switched on the host.
        TabHost tabHost = main.findViewById(android.R.id.tabhost);
        // Fragment tags in tab order: index 0 is "index", and so on up to 4, "home".
        String[] tags = {"index", "event", "menu", "discovery", "home"};
        for (int tab = 0; tab < tags.length; tab++) {
            tabHost.setCurrentTab(tab);
            Device.waitFor(() -> true);
            assertTrue(tags[tab], main.getSupportFragmentManager().findFragmentByTag(tags[tab]).isVisible());
        }
    }

    @Test
    public void loginScreenNamesEachMistake() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView phone = login.findViewById(R.id.phone);
        TextView captcha = login.findViewById(R.id.captcha);

        // A ten-digit number starting with 2 is rejected before any captcha is sent.
        phone.setText("2380000000");
        login.findViewById(R.id.sendCaptcha).performClick();
        assertEquals("手机号错误", ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.validateCaptcha).performClick();
        assertEquals("请先获取验证码", ShadowToast.getTextOfLatestToast());

        phone.setText("13800000001");
        login.findViewById(R.id.sendCaptcha).performClick();
        String sent = Device.captcha("13800000001");
        // The login's private "salt" field is read by reflection; once it is set, the send request
        // has finished.
        Device.waitFor(() -> ReflectionHelpers.getField(login, "salt") != null);
        // A single space counts as no captcha.
        captcha.setText(" ");
        login.findViewById(R.id.validateCaptcha).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        // Chooses a code certain to differ from the one sent, so the server must reject it.
        captcha.setText(sent.equals("0000") ? "1111" : "0000");
        login.findViewById(R.id.validateCaptcha).performClick();
        Device.waitForToast("验证码错误");
        assertTrue(!App.get().isAuthorized());
    }

    @Test
    public void reopeningWhileSignedInGoesStraightToTheMainScreen() {
        Device.signIn("13800000001");
        // A new login screen for an already signed-in user finishes at once and starts
        // MainActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.isFinishing());
        Device.next(MainActivity.class);
    }
}
