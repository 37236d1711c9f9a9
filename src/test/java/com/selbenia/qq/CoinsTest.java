/*
 * Robolectric tests of the coin features reached from the discovery tab: the daily sign-in and its
 * calendar, coins from invited friends, exchanging coins for cash or phone credit, the lucky draw,
 * the instruction pages, choosing an inviter in Settings and WeChat invitations. Accounts are
 * phone numbers. Helpers sign users in and out, make friends name ME as inviter so ME earns 500
 * coins per friend, and find list rows by their text. The tests drive the screens with clicks and
 * typed text, wait for toasts, and pass a finished activity's result to the screen that started it
 * by hand with receiveResult.
 */
package com.selbenia.qq;

import static com.selbenia.qq.Device.signOut;
import static com.selbenia.qq.Device.texts;
import static com.selbenia.qq.Device.type;
import static com.selbenia.qq.Device.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import com.selbenia.qq.activity.ExchangeActivity;
import com.selbenia.qq.activity.GoodsInstructionActivity;
import com.selbenia.qq.activity.GoodsMenuActivity;
import com.selbenia.qq.activity.InvitationActivity;
import com.selbenia.qq.activity.InviterActivity;
import com.selbenia.qq.activity.MainActivity;
import com.selbenia.qq.activity.PhoneActivity;
import com.selbenia.qq.activity.PhoneRuleActivity;
import com.selbenia.qq.activity.RecordActivity;
import com.selbenia.qq.activity.SettingsActivity;
import com.selbenia.qq.activity.SignRecordActivity;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TestRule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.YearMonth;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CoinsTest {
    /**
     * The user whose coins are checked; the other numbers are friends.
     */
    private static final String ME = "13800000001";
    /**
     * The invitation text that both WeChat requests must carry.
     */
    private static final String SHARE = "我在使用“酷圈”，一起分享新鲜事吧。 http://share.example/";

    @Rule
    public final TestRule phone = Device.phone();

    /**
     * Searches only the list's current child views, not its whole adapter, and returns the first
     * row whose texts contain text as a substring, or null if none does.
     */
    static View row(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Device.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Waits until the row is on screen, then clicks it with its adapter position and item id, as a
     * user tap would.
     */
    static void tap(AdapterView<?> list, String text) {
        Device.waitFor(() -> row(list, text) != null);
        View row = row(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    static SettingsActivity settings(MainActivity main) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        Device.waitFor(() -> true);
        View home = main.getSupportFragmentManager().findFragmentByTag("home").getView();
        Device.waitFor(() -> home.findViewById(R.id.setting) != null);
        home.findViewById(R.id.setting).performClick();
        return Device.next(SettingsActivity.class);
    }

    private static View discovery(MainActivity main) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        Device.waitFor(() -> true);
        View view = main.getSupportFragmentManager().findFragmentByTag("discovery").getView();
        Device.waitFor(() -> view.findViewById(R.id.my_coin).getVisibility() == View.VISIBLE);
        return view;
    }

    private static String coins(View discovery) {
        return ((TextView) discovery.findViewById(R.id.coin_num)).getText().toString();
    }

    private static View earnRow(View discovery, String title) {
        AdapterView<?> revenue = discovery.findViewById(R.id.revenue);
        // Waits on the revenue list, which holds the ways to earn, until the titled row appears.
        Device.waitFor(() -> row(revenue, title) != null);
        return row(revenue, title);
    }

    /** The friend signs in with the inviter among the phone's contacts and opens Settings once the contacts' states are known. */
    private static SettingsActivity friendsSettings(String friend) {
        MainActivity main = Device.signIn(friend);
        // Waits until the installed-contacts list is non-empty, so the inviter picker has someone
        // to show.
        Device.waitFor(() -> !ServiceFactory.create(UserService.class).listInstalled().isEmpty());
        return settings(main);
    }

    /** The friend names the inviter in Settings (J63) and signs out. */
    private static void nameInviter(String friend, String inviterName) {
        friendsSettings(friend).findViewById(R.id.invite_layout).performClick();
        InviterActivity inviter = Device.next(InviterActivity.class);
        tap(inviter.findViewById(R.id.listview), inviterName);
        // Clears earlier toasts, so the success toast checked below must come from this confirm.
        ShadowToast.reset();
        inviter.findViewById(R.id.confirm).performClick();
        waitForToast("恭喜您，成功设置邀请人");
        // Signs out so the next friend, or ME, can sign in.
        signOut();
    }

    /** I sign in once, the friends sign in and name me their inviter (500 coins each), and I sign in again. */
    private static MainActivity invitedBy(String... friends) {
        // ME must be in the phone's contacts as 李雷 for the friends to pick, and must sign in once
        // to count as a user of the app.
        Device.addContact("李雷", ME);
        Device.signIn(ME);
        signOut();
        for (String friend : friends) {
            nameInviter(friend, "李雷");
        }
        // With n friends, ME now holds n * 500 coins.
        return Device.signIn(ME);
    }

    // J47, J48
    @Test
    public void discoveryShowsCoinsAndTheDailySignInPaysOncePerDay() {
        View discovery = discovery(Device.signIn(ME));
        String texts = Device.texts(discovery);
        // A new account shows 0 coins.
        assertEquals("金币0", coins(discovery));
        for (String text : new String[]{"iPhone6抽奖", "话费充值", "现金提取", "我的签到记录", "连续签到可获得更多奖励哦", "发布高质量内容",
                "每天第1条高质量的美食、风景、亲子、分享  +20金币", "邀请好友获得奖励", "成功邀请1位好友加入酷圈，可获得500金币奖励"}) {
            assertTrue(text, texts.contains(text));
        }

        // Tapping the sign-in row's label signs in for the day: +10.
        earnRow(discovery, "我的签到记录").findViewById(R.id.label).performClick();
        waitForToast("签到成功，+10金币");
        assertEquals("金币10", coins(discovery));
        // A second sign-in on the same day is refused, and the balance stays at 10.
        earnRow(discovery, "我的签到记录").findViewById(R.id.label).performClick();
        waitForToast("亲，今天已经签到过了，明天再来吧");
        assertEquals("金币10", coins(discovery));
    }

    // J49
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signCalendarMarksTheDaysSignedMonthByMonth() {
        View discovery = discovery(Device.signIn(ME));
        earnRow(discovery, "我的签到记录").findViewById(R.id.label).performClick();
        waitForToast("签到成功，+10金币");
        tap(discovery.findViewById(R.id.revenue), "我的签到记录");
        SignRecordActivity calendar = Device.next(SignRecordActivity.class);
        TextView date = calendar.findViewById(R.id.date);
        View view = calendar.findViewById(R.id.calendar);
        // Approximates the view's circle radius from a seventh of the smaller side. A filled
        // circle covers about 3.14 times the radius squared in pixels, so more than radius squared
        // marked pixels means at least one day is circled.
        int radius = (int) (Math.min(view.getWidth(), view.getHeight()) / 7 * 0.4);

        // The label starts on the current month in yyyy-MM form, the same as YearMonth's toString.
        assertEquals(YearMonth.now().toString(), date.getText().toString());
        // Waits until today's sign-in has been loaded and drawn.
        Device.waitFor(() -> marked(view) > radius * radius);
        calendar.findViewById(R.id.left).performClick();
        assertEquals(YearMonth.now().minusMonths(1).toString(), date.getText().toString());
        Device.waitFor(() -> true);
        // The previous month has no signed days, so no pixel has the accent colour.
        assertEquals(0, marked(view));
        calendar.findViewById(R.id.right).performClick();
        // Returning to this month brings its marks back.
        Device.waitFor(() -> marked(view) > radius * radius);
        assertEquals(YearMonth.now().toString(), date.getText().toString());
    }

    /** Pixels in the colour that marks a signed day. */
    private static int marked(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels come from this draw only because the test runs in the NATIVE graphics mode.
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Opaque #4CBFA4, the same colour as SignCalendarView's ACCENT.
                count += bitmap.getPixel(x, y) == 0xFF4CBFA4 ? 1 : 0;
            }
        }
        return count;
    }

    // J51 and J50: two friends name me their inviter, I sign in for the day, try cash, then take phone credit
    @Test
    public void exchangesCoinsForPhoneCreditAndListsItInMyCoinRecords() {
        // Two friends give 2 * 500 = 1000 coins before the sign-in.
        MainActivity main = invitedBy("13800000002", "13800000003");
        View discovery = discovery(main);
        earnRow(discovery, "我的签到记录").findViewById(R.id.label).performClick();
        waitForToast("签到成功，+10金币");
        // 1000 from the invites plus 10 for signing in.
        assertEquals("金币1010", coins(discovery));
        AdapterView<?> consume = discovery.findViewById(R.id.consume);

        tap(consume, "现金提取");
        GoodsMenuActivity cash = Device.next(GoodsMenuActivity.class);
        // 50元现金 costs more than the 1010 coins held, so it is refused with the not-enough toast.
        tap(cash.findViewById(R.id.menu), "50元现金");
        waitForToast("金币不够");
        tap(cash.findViewById(R.id.menu), "10元现金");
        ExchangeActivity exchange = Device.next(ExchangeActivity.class);
        assertEquals("您将以1000金币兑换10元现金", ((TextView) exchange.findViewById(R.id.message)).getText().toString());
        assertEquals("姓名（请务必填写正确的姓名）", ((TextView) exchange.findViewById(R.id.name)).getHint().toString());
        // Confirming with empty fields checks the account first, before the name.
        exchange.findViewById(R.id.confirm).performClick();
        waitForToast("支付宝账号不能为空");
        type(exchange, R.id.account, "lilei@example.com");
        // A name of only spaces counts as empty.
        type(exchange, R.id.name, " ");
        exchange.findViewById(R.id.confirm).performClick();
        waitForToast("姓名不能为空");
        // Backing out of both screens leaves the cash menu with RESULT_CANCELED and spends
        // nothing.
        exchange.findViewById(R.id.back).performClick();
        cash.findViewById(R.id.back).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cash).getResultCode());

        tap(consume, "话费充值");
        GoodsMenuActivity fee = Device.next(GoodsMenuActivity.class);
        tap(fee.findViewById(R.id.menu), "10元话费");
        exchange = Device.next(ExchangeActivity.class);
        assertEquals("手机号（请务必填写正确的手机号）", ((TextView) exchange.findViewById(R.id.account)).getHint().toString());
        // For phone credit the name field is hidden and the account field takes a phone number.
        assertEquals(View.GONE, exchange.findViewById(R.id.name).getVisibility());
        exchange.findViewById(R.id.confirm).performClick();
        waitForToast("手机号不能为空");
        // A leading space makes the number invalid; it is not trimmed.
        type(exchange, R.id.account, " 13900000000");
        exchange.findViewById(R.id.confirm).performClick();
        waitForToast("请输入正确格式的手机号");
        type(exchange, R.id.account, "13900000000");
        exchange.findViewById(R.id.confirm).performClick();
        // 1000 of the 1010 coins are spent, and the exchange screen finishes.
        waitForToast("兑换成功");
        assertTrue(exchange.isFinishing());
        // Hands the exchange result back to the menu, which then lists the new ticket for
        // 13900000000.
        shadowOf(fee).receiveResult(exchange.getIntent(), shadowOf(exchange).getResultCode(), shadowOf(exchange).getResultIntent());
        Device.waitFor(() -> row(fee.findViewById(R.id.ticket), "13900000000") != null);
        // Only 10 coins remain, below the 1000 this item costs.
        tap(fee.findViewById(R.id.menu), "10元话费");
        waitForToast("金币不够");
        fee.findViewById(R.id.back).performClick();
        // Passing the menu's result to main makes discovery show the new balance: 1010 - 1000 =
        // 10.
        shadowOf(main).receiveResult(fee.getIntent(), shadowOf(fee).getResultCode(), null);
        Device.waitFor(() -> coins(discovery).equals("金币10"));

        discovery.findViewById(R.id.my_coin).performClick();
        RecordActivity records = Device.next(RecordActivity.class);
        // Four records: the exchange, the sign-in and two invites.
        Device.waitFor(() -> ((AdapterView<?>) records.findViewById(R.id.record)).getChildCount() == 4);
        // Newest first; each entry is a title, a line in between and a signed amount: -1000, +10,
        // +500, +500.
        assertTrue(texts(records).matches("(?s).*10元话费\n.*\n-1000\n每日签到\n.*\n\\+10\n邀请好友\n.*\n\\+500\n邀请好友\n.*\n\\+500\n"));
    }

    // J51: an exchange on a screen that lists a ticket already; the list is dragged before the reload arrives
    @Test
    public void anExchangeReloadsTheTicketsAlreadyListed() {
        Device.signIn(ME);
        // Four friends name ME through direct requests, giving 4 * 500 = 2000 coins, enough for
        // two 1000-coin tickets.
        for (String friend : new String[]{"13800000002", "13800000003", "13800000004", "13800000005"}) {
            signOut();
            Device.logIn(friend);
            Device.request(null, Map.class, "/user/updateInviter", "inviter", ME);
        }
        MainActivity main = Device.switchUser(ME);
        // One exchange is made outside the UI, so the ticket list already has a row when the menu
        // opens.
        Device.request(null, Void.class, "/goods/exchange", "gid", "21", "account", "13900000000");
        tap(discovery(main).findViewById(R.id.consume), "话费充值");
        GoodsMenuActivity fee = Device.next(GoodsMenuActivity.class);
        AdapterView<?> tickets = fee.findViewById(R.id.ticket);
        Device.waitFor(() -> row(tickets, "13900000000") != null);
        tap(fee.findViewById(R.id.menu), "10元话费");
        ExchangeActivity exchange = Device.next(ExchangeActivity.class);
        type(exchange, R.id.account, "13900000001");
        exchange.findViewById(R.id.confirm).performClick();
        waitForToast("兑换成功");
        shadowOf(fee).receiveResult(exchange.getIntent(), shadowOf(exchange).getResultCode(), shadowOf(exchange).getResultIntent());
        // One timestamp for the whole drag; MotionEvent.obtain takes down time, event time,
        // action, x, y and meta state.
        long t = SystemClock.uptimeMillis();
        // Drags the ticket list from y = 10 to y = 200 at x = 50, after the result has been handed
        // back.
        for (int[] move : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 200}}) {
            tickets.dispatchTouchEvent(MotionEvent.obtain(t, t, move[0], 50, move[1], 0));
        }
        Device.waitFor(() -> row(tickets, "13900000001") != null);
        // Exactly two rows: the earlier ticket and the one for 13900000001, with neither repeated.
        assertEquals(2, tickets.getChildCount());
    }

    // J52, J53: a friend names me inviter, and I spend 100 of the 500 coins on a draw
    @Test
    public void luckyDrawSpendsItsPriceWhateverTheOutcome() {
        MainActivity main = invitedBy("13800000002");
        View discovery = discovery(main);
        // One friend gives 500 coins.
        assertEquals("金币500", coins(discovery));
        tap(discovery.findViewById(R.id.consume), "iPhone6抽奖");
        PhoneActivity phone = Device.next(PhoneActivity.class);
        // The screen shows the balance and the 100-coin price.
        assertTrue(texts(phone).contains("剩余金币:500\n100金币/次"));

        draw(phone);
        String toast = ShadowToast.getTextOfLatestToast();
        // The outcome of a draw is not fixed, so either toast is accepted.
        assertTrue(toast, toast.equals("很抱歉，您没中奖,继续加油哦") || toast.equals("恭喜您抽中iPhone6大奖，工作人员会在3个工作日内与您联系，请您保持手机畅通"));
        // The price is taken either way: 500 - 100 = 400.
        assertTrue(texts(phone).contains("剩余金币:400"));
        if (toast.startsWith("恭喜")) {
            // A win adds one row to the ticket list.
            Device.waitFor(() -> ((AdapterView<?>) phone.findViewById(R.id.ticket)).getChildCount() == 1);
        }

        phone.findViewById(R.id.rule).performClick();
        assertTrue(texts(Device.next(PhoneRuleActivity.class)).contains("抽奖规则"));
        phone.findViewById(R.id.back).performClick();
        shadowOf(main).receiveResult(phone.getIntent(), shadowOf(phone).getResultCode(), null);
        // Once the result is passed back, discovery shows 400 as well.
        Device.waitFor(() -> coins(discovery).equals("金币400"));
    }

    private static void draw(PhoneActivity phone) {
        // Cleared so the loop below waits for this draw's own toast.
        ShadowToast.reset();
        phone.findViewById(R.id.phone).performClick();
        // Tapping draw shows a progress dialog first.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Device.waitFor(() -> {
            // Advances the main looper one second per try until a toast appears; by then the
            // dialog must be closed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return ShadowToast.getTextOfLatestToast() != null;
        });
        assertFalse(progress.isShowing());
    }

    @Test
    public void drawWithoutEnoughCoinsSpendsNothing() {
        View discovery = discovery(Device.signIn(ME));
        tap(discovery.findViewById(R.id.consume), "iPhone6抽奖");
        PhoneActivity phone = Device.next(PhoneActivity.class);
        draw(phone);
        // With 0 coins the draw is refused and nothing is spent.
        assertEquals("金币不足", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(phone).contains("剩余金币:0"));
        phone.findViewById(R.id.back).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(phone).getResultCode());
    }

    // J47, J48, J50, J51, J52 offline
    @Test
    public void coinScreensSayWhenTheyCannotReachTheServer() {
        MainActivity main = Device.signIn(ME);
        View discovery = discovery(main);
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes Robolectric's ConnectivityManager report no connection;
        // every screen below is expected to show a failure toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        earnRow(discovery, "我的签到记录").findViewById(R.id.label).performClick();
        waitForToast("通讯失败，请稍后再试");
        ShadowToast.reset();
        discovery.findViewById(R.id.my_coin).performClick();
        Device.next(RecordActivity.class);
        waitForToast("通讯失败，请稍后再试");
        ShadowToast.reset();
        tap(discovery.findViewById(R.id.consume), "话费充值");
        Device.next(GoodsMenuActivity.class);
        // Checks whether the toast was shown at all, not only whether it is the latest one.
        Device.waitFor(() -> ShadowToast.showedToast("通讯失败，请稍后再试"));
        ShadowToast.reset();
        tap(discovery.findViewById(R.id.consume), "iPhone6抽奖");
        Device.next(PhoneActivity.class);
        waitForToast("通讯失败，请稍后再试");
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        discovery(main);
        waitForToast("通讯错误，请稍后再试");
        assertEquals("金币0", coins(discovery));
    }

    // J54
    @Test
    public void eachWayToEarnHasItsInstructions() {
        View discovery = discovery(Device.signIn(ME));
        // Each entry holds the earn row's title, the instruction screen's expected title and the
        // id name of the only block it should show.
        String[][] ways = {{"我的签到记录", "每日签到说明", "sign"}, {"发布高质量内容", "发布优质内容说明", "post"}, {"邀请好友获得奖励", "邀请好友说明", "invite"}};
        for (String[] way : ways) {
            earnRow(discovery, way[0]).findViewById(R.id.help).performClick();
            GoodsInstructionActivity instruction = Device.next(GoodsInstructionActivity.class);
            assertEquals(way[1], ((TextView) instruction.findViewById(R.id.title)).getText().toString());
            for (String block : new String[]{"sign", "post", "invite"}) {
                // Resolves the block's view id from its name at run time.
                int id = instruction.getResources().getIdentifier(block, "id", instruction.getPackageName());
                // Only the matching block is visible; the other two are gone.
                assertEquals(block, block.equals(way[2]) ? View.VISIBLE : View.GONE, instruction.findViewById(id).getVisibility());
            }
        }
    }

    // J63: two of my contacts are on the app; I can tick only one of them
    @Test
    public void setsOneInviterAmongMyContactsOnTheApp() {
        // Both contacts have to be app users, so each signs in once.
        Device.addContact("李雷", ME);
        Device.addContact("韩梅梅", "13800000003");
        Device.signIn(ME);
        signOut();
        Device.signIn("13800000003");
        signOut();
        // The friend 13800000002 opens the inviter picker.
        SettingsActivity settings = friendsSettings("13800000002");
        settings.findViewById(R.id.invite_layout).performClick();
        InviterActivity inviter = Device.next(InviterActivity.class);
        AdapterView<?> list = inviter.findViewById(R.id.listview);

        inviter.findViewById(R.id.confirm).performClick();
        // Confirming with nothing ticked asks for a choice.
        waitForToast("请选择邀请人");
        tap(list, "李雷");
        // Ticking a second inviter is refused while 李雷 is ticked.
        tap(list, "韩梅梅");
        waitForToast("只能选择一个邀请人");
        // Unticking 李雷 frees the single slot for 韩梅梅.
        tap(list, "李雷");
        tap(list, "韩梅梅");
        inviter.findViewById(R.id.confirm).performClick();
        waitForToast("恭喜您，成功设置邀请人");
        assertTrue(inviter.isFinishing());

        shadowOf(settings).receiveResult(inviter.getIntent(), shadowOf(inviter).getResultCode(), null);
        // Once an inviter is set, Settings hides the entry and its divider.
        assertEquals(View.GONE, settings.findViewById(R.id.invite_layout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.invite_divide).getVisibility());
    }

    // J69, J70
    @Test
    public void invitesThroughAWeChatChatOrMoments() {
        View discovery = discovery(Device.signIn(ME));
        earnRow(discovery, "邀请好友获得奖励").findViewById(R.id.label).performClick();
        InvitationActivity invitation = Device.next(InvitationActivity.class);

        // While WeChat is reported as not installed, the tap only shows a toast; the reference
        // check shows that no new request replaced the last one sent.
        WXAPIFactory.setWXAppInstalled(false);
        SendMessageToWX.Req before = WXAPIFactory.getSentReq();
        invitation.findViewById(R.id.WeChat_friend_invitation).performClick();
        waitForToast("您还未安装微信客户端");
        assertTrue(before == WXAPIFactory.getSentReq());

        WXAPIFactory.setWXAppInstalled(true);
        invitation.findViewById(R.id.WeChat_friend_invitation).performClick();
        SendMessageToWX.Req chat = WXAPIFactory.getSentReq();
        // The friend invitation targets a single chat and the group invitation targets the
        // timeline.
        assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
        // The text object and the description both carry SHARE.
        assertEquals(SHARE, ((WXTextObject) chat.message.mediaObject).text);
        assertEquals(SHARE, chat.message.description);

        invitation.findViewById(R.id.WeChat_group_invitation).performClick();
        SendMessageToWX.Req moments = WXAPIFactory.getSentReq();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
        assertEquals(SHARE, ((WXTextObject) moments.message.mediaObject).text);
        assertEquals(SHARE, moments.message.description);
        // Leaves the flag false, as it was set earlier in this test.
        WXAPIFactory.setWXAppInstalled(false);
    }
}
