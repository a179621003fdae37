/*
 * Runs the recharge MIDlet inside MicroEmulator's headless host and drives it from the test
 * thread. The host's HTTP requests go through the JVM proxy settings, which point at an in-memory
 * server on a local port. Every step follows the same pattern: reach a screen with open, fill the
 * MIDlet's own fields directly, fire a command with press, then poll with await until the answer
 * shows up. Tests run in name order and share the static midlet, form and server state, so the
 * balances and ids asserted further down depend on the earlier jobs having run.
 */
package pelmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stub.RechargeServer;

/**
 * The MIDlet as MicroEmulator's headless host runs it, against the recharge server stand-in.
 * One test a job, numbered in the order a user meets them: the server's state carries from one to the next.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletTest {

    static final String ROW_DATE = "\\d\\d-\\d\\d-\\d{4}";
    static RechargeServer server;
    static int port;
    static Midlet midlet;
    /**
     * The last Form reached through open or login; open presses Back on it to get back to the
     * menu.
     */
    static Form form;

    @BeforeClass
    public static void startHost() throws Exception {
        // Letting the OS choose port 0 yields a free port, which is then released so the server
        // can bind it.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        // Accounts are username:password:pin:balance. The second password holds & and +, so the
        // job18 login only passes if the MIDlet encodes them in the query, since the server splits
        // on & and URL-decodes + as a space.
        server = new RechargeServer(port, "9876543210:secret:1234:1000", "5550001111:ot&her+1:1111:500");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // The host runs on its own thread so this method can go on and poll for the started
        // MIDlet; the cast at 77 needs Midlet loaded by the same class loader as this test.
        new Thread(() -> Headless.main(new String[]{"--appclassloader", "system", "pelmevo.Midlet"})).start();
        // Waits until startApp has put a first screen on the display, so job01 can read it at
        // once.
        midlet = await(() -> {
            Midlet started = (Midlet) MIDletBridge.getCurrentMIDlet();
            return started != null && Display.getDisplay(started).getCurrent() != null ? started : null;
        });
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** As the host does when the key of that command is pressed on that screen. */
    static void press(Command command, Displayable screen) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, screen);
    }

    /**
     * Polls up to 150 times, 100 ms apart, so about 15 s, and returns the first non-null result;
     * fail throws, so the return after it is never reached.
     */
    static <T> T await(Callable<T> check) throws Exception {
        for (int i = 0; i < 150; i++) {
            T value = check.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        // Naming the current screen in the message shows where the flow stopped.
        fail("timed out waiting; the screen is " + current());
        return null;
    }

    static Displayable screen(String title) throws Exception {
        return await(() -> title.equals(current().getTitle()) ? current() : null);
    }

    static Alert alert(String title) throws Exception {
        // Both the type and the title must match, so a Form that happens to share the title does
        // not count.
        return await(() -> current() instanceof Alert && title.equals(current().getTitle()) ? (Alert) current() : null);
    }

    /** The text of the alert once the server's answer replaces its "Please Wait.....". */
    static String processed() throws Exception {
        Alert alert = alert("Processing");
        // Keeps reading the same Alert object, so it relies on the MIDlet changing the text of the
        // alert already shown rather than showing a new one.
        return await(() -> alert.getString().equals("Please Wait.....") ? null : alert.getString());
    }

    static String status(String not) throws Exception {
        // Waits until siStatus differs from not; with "" that means any text at all, and with
        // "Please wait..." it means the server's answer.
        return await(() -> midlet.siStatus.getText().equals(not) ? null : midlet.siStatus.getText());
    }

    static Form open(String entry) throws Exception {
        // From a form or an alert, Back on the last opened form returns to the main menu.
        if (!(current() instanceof List)) {
            press(midlet.cmdBack, form);
        }
        List menu = await(() -> current() instanceof List ? (List) current() : null);
        // Selects by label, so the labels checked in job02 must stay as they are; an unknown entry
        // leaves the earlier selection and OK opens that one.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(entry)) {
                menu.setSelectedIndex(i, true);
            }
        }
        press(midlet.cmdOK, menu);
        return form = await(() -> current() instanceof Form ? (Form) current() : null);
    }

    static String text(Form screen, int index) {
        // Throws ClassCastException if the item at index is not a StringItem.
        return ((StringItem) screen.get(index)).getText();
    }

    /**
     * The Settings form's "Message : " field is the password (see job01), which goes into
     * tfPassword.
     */
    static String login(String mobile, String message) throws Exception {
        form = (Form) current();
        midlet.tfUsername.setString(mobile);
        midlet.tfPassword.setString(message);
        press(midlet.cmdContinue, form);
        return alert("Success").getString();
    }

    @Test
    public void job01FirstStartLogsInAndKeepsTheLogin() throws Exception {
        Form settings = (Form) current();
        assertEquals("Settings", settings.getTitle());
        assertEquals("Mobile : ", ((TextField) settings.get(0)).getLabel());
        assertEquals("Message : ", ((TextField) settings.get(1)).getLabel());

        assertEquals("Welcome 9876543210, your account is valid", login("9876543210", "secret"));
        press(midlet.cmdMainForm, current());
        List menu = (List) screen("Main Menu");

        // With the kept login cleared in memory, a second startApp must read it back from storage
        // and skip Settings.
        midlet.strUsername = null;
        midlet.strPassword = null;
        midlet.startApp();
        // current() != menu proves that startApp showed a new Main Menu and did not leave the old
        // one in place.
        await(() -> current() != menu && "Main Menu".equals(current().getTitle()) ? current() : null);
        assertEquals("9876543210", midlet.strUsername);
        assertEquals("secret", midlet.strPassword);
    }

    @Test
    public void job02MainMenuListsEveryEntry() throws Exception {
        List menu = (List) current();
        String[] entries = {"Mobile Recharge", "DTH Recharge", "Postpaid Bills", "Check Balance", "Reports",
            "Search Reports", "Credit Transfer", "Report Dispute", "Check Dispute", "Change Password",
            "Change PIN", "Change Mobile Number", "PancardRequest", "Settings", "Help", "Logout"};
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], menu.getString(i));
        }
    }

    static void fillMobileRecharge(String number, String confirm, String amount) {
        midlet.tfNumber.setString(number);
        midlet.tfcNumber.setString(confirm);
        midlet.tfAmount.setString(amount);
    }

    static void mobileRecharge(String number, String confirm, String amount) throws Exception {
        // Circle and operator index 1 give the operator code that job07 shows as V for this
        // recharge.
        open("Mobile Recharge");
        midlet.cgCircles.setSelectedIndex(1, true);
        midlet.cgOperators.setSelectedIndex(1, true);
        fillMobileRecharge(number, confirm, amount);
        press(midlet.cmdRecharge, form);
    }

    @Test
    public void job03MobileRecharge() throws Exception {
        mobileRecharge("2012345678", "2012345678", "100");
        // Recharge id 1; the balance goes from 1000 to 900.
        assertEquals("Success: recharge id 1, 100 to 2012345678, balance 900", processed());
    }

    @Test
    public void job03MobileRechargeRefusesEachBadField() throws Exception {
        // Each case is refused by the MIDlet before anything is sent: an empty confirm field, 9
        // digits, a mismatched confirm, then amount 0. The server balance therefore stays at 900.
        String[][] cases = {
            {"2012345678", "", "100", "Please fill all the fields"},
            {"201234567", "201234567", "100", "Mobile number must be 10 digits"},
            {"2012345678", "2012345679", "100", "Mobile no not confirmed"},
            {"2012345678", "2012345678", "0", "Amount must be greater than zero. Try again."}};
        for (String[] refused : cases) {
            mobileRecharge(refused[0], refused[1], refused[2]);
            // Waits for any Alert, because the refusals are not all shown under one known title.
            Alert alert = await(() -> current() instanceof Alert ? (Alert) current() : null);
            assertEquals(refused[3], alert.getString());
        }
    }

    @Test
    public void job04DTHRecharge() throws Exception {
        open("DTH Recharge");
        midlet.cgCircles.setSelectedIndex(7, true);
        midlet.cgDTHOperators.setSelectedIndex(4, true);
        midlet.tfDTHNumber.setString("30001234");
        midlet.tfcDTHNumber.setString("30001234");
        midlet.tfDTHAmount.setString("50");
        press(midlet.cmdDTHRecharge, form);
        // Recharge id 2, 900 - 50 = 850, sent with the code that job07 lists as DTV.
        assertEquals("Success: recharge id 2, 50 to 30001234, balance 850", processed());
    }

    @Test
    public void job05PostpaidBills() throws Exception {
        open("Postpaid Bills");
        // Postpaid uses the same operator group and number fields as Mobile Recharge, so the fill
        // helper is reused.
        midlet.cgOperators.setSelectedIndex(1, true);
        fillMobileRecharge("2011111111", "2011111111", "30");
        press(midlet.cmdPPRecharge, form);
        // Recharge id 3, 850 - 30 = 820, with code PA.
        assertEquals("Success: recharge id 3, 30 to 2011111111, balance 820", processed());
    }

    @Test
    public void job06CheckBalanceShowsWhatTheRechargesLeft() throws Exception {
        open("Check Balance");
        // 1000 - 100 - 50 - 30 = 820 after the three recharges above.
        assertEquals("Current balance: 820", status("Please wait..."));
    }

    /** Runs the steps with the proxy on a port where nothing listens, as when the network is down. */
    static <T> T offline(Callable<T> steps) throws Exception {
        // Taking a free port and closing it leaves a port where nothing listens, so each request
        // fails to connect.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        try {
            return steps.call();
        } finally {
            // The finally block puts the real port back even when a step throws, so later jobs
            // reach the server again.
            System.setProperty("http.proxyPort", String.valueOf(port));
        }
    }

    @Test
    public void job06NetworkErrorsAreNotShownAsAnswers() throws Exception {
        // Because these requests never reach the server, the balance stays at 820 for the jobs
        // that follow.
        String balance = offline(() -> {
            open("Check Balance");
            return status("Please wait...");
        });
        // The balance text is passed as the failure message, so a wrong status shows in the
        // report.
        assertFalse(balance, balance.startsWith("Current balance"));

        offline(() -> {
            mobileRecharge("2012345678", "2012345678", "100");
            return alert("Error");
        });
        offline(() -> {
            Form settings = open("Settings");
            press(midlet.cmdContinue, settings);
            return alert("Error");
        });
    }

    @Test
    public void job07ReportsListTheRecharges() throws Exception {
        Form report = open("Reports");
        // Three rows plus the status item at index 0 give size 4. Rows are numbered by the MIDlet
        // and run newest first, so row 1 is the postpaid recharge (id 3) and row 3 is the first
        // mobile recharge.
        assertEquals("Last 5 Recharge Transactions", status("Please wait..."));
        assertEquals(4, report.size());
        assertTrue(text(report, 1).matches("1 \\| PA \\| 2011111111 \\| 30 \\| " + ROW_DATE + " \\| Success"));
        assertTrue(text(report, 2).matches("2 \\| DTV \\| 30001234 \\| 50 \\| " + ROW_DATE + " \\| Success"));
        assertTrue(text(report, 3).matches("3 \\| V \\| 2012345678 \\| 100 \\| " + ROW_DATE + " \\| Success"));
    }

    @Test
    public void job08SearchReportsListTheNumbersRecharges() throws Exception {
        Form search = open("Search Reports");
        midlet.tfSMNumber.setString("2012345678");
        press(midlet.cmdNumberSearch, search);
        assertEquals("Search result", status("Please wait..."));
        // Only recharge 1 went to 2012345678; its row is the fourth item, after the form's own
        // items.
        assertEquals(4, search.size());
        assertTrue(text(search, 3).matches("1 \\| V \\| 2012345678 \\| 100 \\| " + ROW_DATE + " \\| Success"));
    }

    static String statusReport() throws Exception {
        // status("") nests its own await, so this can wait up to the full timeout twice.
        return await(() -> current().getTitle().equals("Status Report") ? status("") : null);
    }

    static void transfer(int type, String amount, String reAmount) throws Exception {
        open("Credit Transfer");
        midlet.tfTCUserId.setString("5550001111");
        // Index 0 is credit and index 1 is debit, as job09's answers show.
        midlet.cgTransType.setSelectedIndex(type, true);
        midlet.tfTCAmount.setString(amount);
        midlet.tfTCRAmount.setString(reAmount);
        press(midlet.cmdTransfer, form);
    }

    @Test
    public void job09CreditTransferCreditsAndDebits() throws Exception {
        transfer(0, "70", "70");
        // Credit moves 70 from this account to the second one: 820 - 70 = 750, and 500 + 70 = 570.
        assertEquals("Success: 70 credited to 5550001111, balance 750", statusReport());
        transfer(1, "20", "20");
        // Debit moves 20 back: the second account goes to 550 and this one to 770. job18 checks
        // the 550.
        assertEquals("Success: 20 debited from 5550001111, balance 770", statusReport());
    }

    @Test
    public void job10ReportDispute() throws Exception {
        open("Report Dispute");
        midlet.tfRDId.setString("1");
        press(midlet.cmdReportDispute, form);
        // The server marks recharge 1 as disputed, and job11 reads that flag back.
        assertEquals("Dispute opened on recharge 1", alert("Response").getString());
    }

    @Test
    public void job11CheckDispute() throws Exception {
        open("Check Dispute");
        midlet.tfRDId.setString("1");
        press(midlet.cmdCheckDispute, form);
        // The result screen keeps the title "Check Dispute", so it is told apart from the form by
        // object identity.
        assertEquals("Recharge 1: Success, dispute open",
                await(() -> current().getTitle().equals("Check Dispute") && current() != form ? status("") : null));
    }

    static void fillChange(String screen, String current, String changed, String confirm) throws Exception {
        open(screen);
        // The three change screens share these three fields: current, new and confirm.
        midlet.tfCPC.setString(current);
        midlet.tfCPN.setString(changed);
        midlet.tfCPCN.setString(confirm);
    }

    @Test
    public void job12ChangePasswordIsCarriedByTheNextRequest() throws Exception {
        fillChange("Change Password", "secret", "fr&sh", "fr&sh");
        press(midlet.cmdChangePass, form);
        assertEquals("success", alert("Response").getString());
        // The MIDlet keeps the new password, so the balance request below only succeeds if it
        // sends fr&sh, with its &, correctly encoded.
        assertEquals("fr&sh", midlet.strPassword);
        open("Check Balance");
        // Still 770, the balance left by job09.
        assertEquals("Current balance: 770", status("Please wait..."));
    }

    @Test
    public void job12UnmatchedEntriesAreRefused() throws Exception {
        // 70 against 7 is refused on the device with a Warning, and no transfer is sent.
        transfer(0, "70", "7");
        assertEquals("Amount and Re-enter amount not matched", alert("Warning").getString());

        fillChange("Change Password", "fr&sh", "newer", "never");
        press(midlet.cmdChangePass, form);
        assertEquals("New password and confirm new password not matched", alert("Warning").getString());
    }

    @Test
    public void job13ChangePIN() throws Exception {
        fillChange("Change PIN", "1234", "4321", "4321");
        press(midlet.cmdChangePIN, form);
        // The PIN goes from 1234 to 4321; job14 depends on this.
        assertEquals("PIN changed", alert("Response").getString());
    }

    @Test
    public void job14ChangeMobileNumberGoesToTheResetPinPage() throws Exception {
        fillChange("Change Mobile Number", "9876543210", "9000000000", "9000000000");
        press(midlet.cmdChangeMobile, form);
        // The current-value field gets the mobile number, which the server compares with the PIN
        // 4321. This wrong-PIN answer is what the PIN reset path gives, so it shows that the
        // request went there.
        assertEquals("Failed: current PIN is wrong", alert("Response").getString());
    }

    @Test
    public void job15PancardRequestSendsSpacesAsPercent20() throws Exception {
        open("PancardRequest");
        midlet.etCustName.setString("Ravi Kumar");
        midlet.etFatherName.setString("Mohan Kumar");
        midlet.etDateOfBirth.setString("01-01-1990");
        midlet.etMobile.setString("2012345678");
        midlet.etMessage.setString("new card");
        press(midlet.cmdPanReq, form);
        // The server decodes custname before quoting it, so the space in "Ravi Kumar" must arrive
        // intact; this is pancard request 1.
        assertEquals("Pancard request 1 received for Ravi Kumar", statusReport());
    }

    @Test
    public void job16SettingsFromTheMenuShowTheKeptValues() throws Exception {
        Form settings = open("Settings");
        assertEquals("Settings", settings.getTitle());
        assertEquals("9876543210", midlet.tfUsername.getString());
        // fr&sh is the password kept since job12.
        assertEquals("fr&sh", midlet.tfPassword.getString());
        press(midlet.cmdBack, settings);
        screen("Main Menu");
    }

    @Test
    public void job16SettingsRefuseAnEmptyField() throws Exception {
        Form settings = open("Settings");
        midlet.tfPassword.setString("");
        press(midlet.cmdContinue, settings);
        // An empty password is refused on the device, so the kept login stays fr&sh.
        assertEquals("Please fill all the fields", alert("Warning").getString());
    }

    @Test
    public void job17Help() throws Exception {
        Form help = open("Help");
        assertTrue(text(help, 0).startsWith("Recharge application has two modules"));
    }

    @Test
    public void job18LogoutStartsAgainAtSettings() throws Exception {
        // Logout clears the kept login and shows Settings, with an empty mobile field.
        open("Logout");
        Form settings = (Form) current();
        assertEquals("Settings", settings.getTitle());
        assertEquals("", midlet.tfUsername.getString());
        // Sets form so that the later open presses Back on a screen that is still valid.
        form = settings;
        assertEquals("Welcome 5550001111, your account is valid", login("5550001111", "ot&her+1"));
        press(midlet.cmdMainForm, current());
        screen("Main Menu");
        open("Check Balance");
        // 500 + 70 - 20 = 550 after job09's two transfers.
        assertEquals("Current balance: 550", status("Please wait..."));
    }

    @Test
    public void job19Exit() throws Exception {
        open("Logout");
        press(midlet.cmdExit, current());
        // null keeps the wait going, so this passes only once some other, non-null MIDlet becomes
        // current after Exit.
        assertNotSame(midlet, await(() -> MIDletBridge.getCurrentMIDlet() != midlet ? MIDletBridge.getCurrentMIDlet() : null));
    }
}
