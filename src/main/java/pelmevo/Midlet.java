/*
 * A phone MIDlet that sends recharge, bill-payment, balance, transfer, dispute and account-change
 * requests as HTTP GETs and shows the replies on screen. Two values, a username and a password,
 * are kept in records 1 and 2 of a private RecordStore and copied into strUsername and
 * strPassword, which nearly every request URL carries. The main menu List sends each choice to
 * commandAction, and a builder method creates a fresh Form for it. Each builder stores its new
 * Commands, fields and often siStatus in instance fields, so commandAction and the worker threads
 * always act on the screen built most recently. Network work runs on new Threads through
 * sendRequest, which returns the raw reply text, or getReport, which parses an XML reply into rows
 * appended to a form.
 */
package pelmevo;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.XmlParser;

/**
 * Acts as the application and as the only CommandListener for every screen. commandAction matches
 * Commands by reference against the fields below, so a command is handled only if its builder
 * stored it in the field the branch tests.
 */
public class Midlet extends MIDlet implements CommandListener, ItemCommandListener {

    /**
     * Set in startApp and used by every method that changes the screen, including the alert
     * helpers, so those helpers work only after startApp has reached it.
     */
    private Display display;

    /**
     * Builders create these Command objects each time they run and overwrite the field, so
     * commandAction matches the instance made for the most recently built screen; cmdBack in
     * particular is replaced by almost every builder.
     */
    Command cmdContinue;
    Command cmdDCRecharge;
    Command cmdChangePIN;
    Command cmdSettings;
    Command cmdExit;
    Command cmdOK;
    Command cmdBack;
    Command cmdRecharge;
    Command cmdDTHRecharge;
    Command cmdPPRecharge;
    Command cmdTransfer;
    Command cmdReportDispute;
    Command cmdCheckDispute;
    Command cmdChangePass;
    Command cmdChangeMobile;
    Command cmdMainForm;
    Command cmdNumberSearch;
    Command cmdPanReq;
    /**
     * cgOperators is filled with the prepaid list by the mobile recharge form and with the
     * postpaid list by the bill form, and each recharge handler reads its index into the code
     * array that belongs to its own form.
     */
    ChoiceGroup cgOperators;
    ChoiceGroup cgCircles;
    ChoiceGroup cgDTHOperators;
    ChoiceGroup cgTransType;
    ChoiceGroup cgUsertype;
    Form settingsForm;
    Form ReportForm;
    Form SearchMobileForm;
    /**
     * tfCPC, tfCPN and tfCPCN hold the current, new and confirm values for the password, PIN and
     * mobile-number forms, so each of those handlers reads the three fields from whichever of
     * these forms was built last.
     */
    TextField tfKeyword;
    TextField tfNo;
    TextField tfPIN;
    TextField tfAmount;
    TextField tfNumber;
    TextField tfUsername;
    TextField tfPassword;
    TextField tfcNumber;
    TextField tfDTHNumber;
    TextField tfDTHAmount;
    TextField tfcDTHNumber;
    TextField tfRDId;
    TextField tfTCUserId;
    TextField tfTCAmount;
    TextField tfTCRAmount;
    TextField tfCPC;
    TextField tfCPN;
    TextField tfCPCN;
    TextField tfSMNumber;
    TextField etCustName;
    TextField etFatherName;
    TextField etDateOfBirth;
    TextField etMobile;
    TextField etMessage;
    /**
     * Reassigned by most form builders, so a worker thread that writes to it after building a
     * screen writes into that screen's item; a builder must run before the matching setText.
     */
    StringItem siStatus;
    /**
     * Holds two records: record 1 stores the username bytes and record 2 the password bytes, as
     * written by the Continue and Change Password handlers.
     */
    private RecordStore recStore = null;
    /**
     * Kept so the OK handler can read the chosen entry's label from the list that raised the
     * command.
     */
    private List lMenu;
    /**
     * Read by getSettingsForm to choose between a Back and an Exit command; the Settings menu
     * branch sets it true only while it builds the form and resets it to false afterwards.
     */
    private boolean getBackSettings = false;
    /**
     * Parallel to strCircleCodes, which holds the same number of entries (26); the recharge
     * handlers send strCircleCodes at the chosen index, for example index 7 sends "5". Index 0 is
     * the prompt, maps to "", and is rejected by the handlers' index > 0 test.
     */
    String[] strCircles = {"Select Circle", "Gujarat", "Andhra Pradesh",
        "Assam", "Bihar", "Chhattisgarh", "Chennai", "Delhi", "Jharkhand",
        "Haryana", "Himachal Pradesh", "Jammu and Kashmir", "Karnataka",
        "Kerala", "Kolkata", "Madhya Pradesh", "Maharashtra and Goa (except Mumbai)",
        "Mumbai", "North East", "Orissa", "Punjab", "Rajasthan",
        "Tamil Nadu", "Uttar Pradesh - East", "Uttar Pradesh - West", "West Bengal"};
    String[] strCircleCodes = {"", "12", "13", "24", "17", "27", "7", "5", "22",
        "20", "21", "25", "9", "14", "6", "16", "4", "3", "26", "23", "1", "18", "8", "10", "11", "2"};
    /**
     * Parallel to strOperatorCodes, both with 18 entries; choosing index 2 sends operatorcode "A",
     * and index 0 is the prompt that the handlers refuse.
     */
    String[] strOperators = {"Select Operator", "Vodafone", "Airtel",
        "Idea", "BSNL-TOPUP", "BSNL STV", "BSNL Recharge", "BSNL 3G", "Uninor",
        "Uninor Special", "Reliance CDMA", "Reliance GSM", "Tata Docomo",
        "TATA DOCOMO SPL", "Videocon", "Videocon Special", "Aircel", "MTS"};
    String[] strOperatorCodes = {"", "V", "A", "I", "BT", "BS", "BR", "B3", "U", "US",
        "RC", "RG", "D", "DS", "VD", "VS", "AIR", "M"};
    /**
     * Parallel to strDTHOperatorCodes, both with 7 entries and a prompt at index 0.
     */
    String[] strDTHOperators = {"Select Operator", "Airtel Digital TV",
        "Reliance Digital TV", "Sun Direct", "Dish TV", "Tata Sky", "Videocon D2H"};
    String[] strDTHOperatorCodes = {"", "ATV", "BTV", "STV", "DTV", "TTV", "VTV"};
    /**
     * Parallel to strPPOperatorCodes, both with 8 entries; indices 6 and 7 both send the code
     * "PR".
     */
    String[] strPPOperators = {"Select Operator", "Airtel Postpaid",
        "BSNL Postpaid", "Idea Postpaid", "Docomo Postpaid", "Vodafone Postpaid",
        "Reliance CDMA Postpaid", "Reliance GSM Postpaid"};
    String[] strPPOperatorCodes = {"", "PA", "PB", "PI", "PD", "PV", "PR", "PR"};
    /**
     * Filled from the record store at start-up or from the settings fields on Continue, and
     * appended to request URLs as is, while the password is passed through urlEncode first.
     */
    String strUsername = null;
    String strPassword = null;
    String strKeyword = null;
    String strServerNo = null;
    String strUsertype;
    String[] strUsertypes = {"Select", "Super Distributor",
        "Distributor", "Retailer"};
    /**
     * Parallel to strUsertypes; the entry for the first real type holds a percent-encoded space so
     * it can go into a URL directly.
     */
    String[] strUsertypesCodes = {"Select", "Super%20Distributor",
        "Distributor", "Retailer"};

    /**
     * Opens the store, creating it when absent, then chooses the first screen by record count:
     * exactly two records means credentials were saved before, so the main menu is shown and the
     * values are loaded; any other count means first use.
     */
    public void startApp() {
        try {
            recStore = RecordStore.openRecordStore("recStore", true);
            recStore.setMode(RecordStore.AUTHMODE_PRIVATE, true);
            display = Display.getDisplay(this);
            System.out.println("Records: " + recStore.getNumRecords());
            // A count of two is taken as proof that records 1 and 2 exist; records are never
            // deleted one by one here, only the whole store on Logout.
            if (recStore.getNumRecords() == 2) {
                display.setCurrent(getMainForm());
                getUsernamePasswords();
            } else {
                // Two empty records are added so that IDs 1 and 2 exist; in a newly created store
                // the first record gets ID 1, and the Continue handler later overwrites these IDs
                // with setRecord, which fails for an ID that does not exist.
                recStore.addRecord(null, 0, 0);
                recStore.addRecord(null, 0, 0);
                display.setCurrent(getSettingsForm());
            }

        } catch (Exception ex) {
            // Any failure while opening or reading the store is shown in an alert that stays until
            // dismissed.
            displayAlertForever("Error", ex.getMessage(), AlertType.ERROR);
        }
    }

    /**
     * Loads username and password from the two highest record IDs handed out so far:
     * getNextRecordID() - 2 and - 1. With records 1 and 2 in the store the next ID is 3, so it
     * reads IDs 1 and 2.
     */
    private void getUsernamePasswords() {
        try {
            // The buffer is sized to the stored record, and getRecord returns the number of bytes
            // copied, which becomes the string length; an empty record therefore yields an empty
            // string.
            byte[] getData = new byte[recStore.getRecordSize(recStore.getNextRecordID() - 2)];
            strUsername = new String(getData, 0, recStore.getRecord(recStore.getNextRecordID() - 2, getData, 0));

            getData = new byte[recStore.getRecordSize(recStore.getNextRecordID() - 1)];
            strPassword = new String(getData, 0, recStore.getRecord(recStore.getNextRecordID() - 1, getData, 0));

        } catch (Exception ex) {
            displayAlertForever("Error", ex.getMessage(), AlertType.ERROR);
        }
    }

    /**
     * Builds a new implicit List each time; commandAction compares the selected label text against
     * these strings, so renaming an entry here needs the same change in the matching branch there.
     */
    private List getMainForm() {
        String[] stringArray = {"Mobile Recharge", "DTH Recharge", "Postpaid Bills", "Check Balance",
            "Reports", "Search Reports", "Credit Transfer", "Report Dispute", "Check Dispute",
            "Change Password", "Change PIN", "Change Mobile Number", "PancardRequest", "Settings",
            "Help", "Logout"};
        lMenu = new List("Main Menu", Choice.IMPLICIT, stringArray, null);

        cmdOK = new Command("OK", Command.OK, 2);
        cmdExit = new Command("Exit", Command.EXIT, 1);
        lMenu.addCommand(cmdOK);
        // Making cmdOK the select command means choosing an item on an IMPLICIT list fires cmdOK,
        // which the OK branch handles.
        lMenu.setSelectCommand(cmdOK);
        lMenu.addCommand(cmdExit);
        lMenu.setCommandListener(this);
        return lMenu;
    }

    /**
     * Credit-transfer screen; its fields are read by the cmdTransfer branch, where choice index 0
     * (Credit) becomes type "C" and every other index becomes "D".
     */
    private Form getCreditTransferForm() {
        Form RechargeForm = new Form("Credit Transfer");

        tfTCUserId = new TextField("Username: ", "", 10, TextField.ANY);
        cgTransType = new ChoiceGroup("Transaction type: ", Choice.POPUP, new String[]{"Credit", "Debit"}, null);
        tfTCAmount = new TextField("Amount: ", "", 10, TextField.NUMERIC);
        // The re-entered amount must equal the amount exactly as text before the transfer is sent,
        // so "100" and "0100" count as different.
        tfTCRAmount = new TextField("Re-Amount: ", "", 10, TextField.NUMERIC);

        RechargeForm.append(tfTCUserId);
        RechargeForm.append(cgTransType);
        RechargeForm.append(tfTCAmount);
        RechargeForm.append(tfTCRAmount);

        cmdTransfer = new Command("Transfer", Command.OK, 2);
        cmdBack = new Command("Back", Command.BACK, 1);
        RechargeForm.addCommand(cmdTransfer);
        RechargeForm.addCommand(cmdBack);
        RechargeForm.setCommandListener(this);
        return RechargeForm;
    }

    /**
     * PAN request screen; all five fields must be non-empty before the cmdPanReq branch sends
     * anything, and each field's text is trimmed when the URL is assembled.
     */
    private Form getPanCardRequestForm() {
        Form PancardReqForm = new Form("Pancard Request");

        etCustName = new TextField("Customer Name: ", "", 50, TextField.ANY);
        etFatherName = new TextField("Father Name: ", "", 50, TextField.ANY);
        etDateOfBirth = new TextField("Date Of Birth: ", "", 15, TextField.ANY);
        etMobile = new TextField("Mobile No: ", "", 15, TextField.NUMERIC);
        etMessage = new TextField("Message: ", "", 50, TextField.ANY);

        PancardReqForm.append(etCustName);
        PancardReqForm.append(etFatherName);
        PancardReqForm.append(etDateOfBirth);
        PancardReqForm.append(etMobile);
        PancardReqForm.append(etMessage);

        cmdPanReq = new Command("Send", Command.OK, 2);
        cmdBack = new Command("Back", Command.BACK, 1);
        PancardReqForm.addCommand(cmdPanReq);
        PancardReqForm.addCommand(cmdBack);
        PancardReqForm.setCommandListener(this);
        return PancardReqForm;
    }

    /**
     * Builds the password-change screen into the shared tfCPC/tfCPN/tfCPCN fields, replacing any
     * fields left by the PIN or mobile-number screens.
     */
    private Form getChangePasswordForm() {
        Form RechargeForm = new Form("Change Password");

        tfCPC = new TextField("Current Password: ", "", 15, TextField.PASSWORD);
        tfCPN = new TextField("New Password: ", "", 15, TextField.PASSWORD);
        tfCPCN = new TextField("Confirm New Password: ", "", 15, TextField.PASSWORD);


        RechargeForm.append(tfCPC);
        RechargeForm.append(tfCPN);
        RechargeForm.append(tfCPCN);

        cmdChangePass = new Command("Change", Command.OK, 2);
        cmdBack = new Command("Back", Command.BACK, 1);
        RechargeForm.addCommand(cmdChangePass);
        RechargeForm.addCommand(cmdBack);
        RechargeForm.setCommandListener(this);
        return RechargeForm;
    }

    /**
     * Same three-field layout as the password screen, stored into the same shared fields, with its
     * own cmdChangeMobile command.
     */
    private Form getChangeMobileForm() {
        Form RechargeForm = new Form("Change Mobile Number");

        tfCPC = new TextField("Current Mobile No.: ", "", 15, TextField.PASSWORD);
        tfCPN = new TextField("New Mobile No.: ", "", 15, TextField.PASSWORD);
        tfCPCN = new TextField("Confirm New Mobile No.: ", "", 15, TextField.PASSWORD);

        RechargeForm.append(tfCPC);
        RechargeForm.append(tfCPN);
        RechargeForm.append(tfCPCN);

        cmdChangeMobile = new Command("Change", Command.OK, 2);
        cmdBack = new Command("Back", Command.BACK, 1);
        RechargeForm.addCommand(cmdChangeMobile);
        RechargeForm.addCommand(cmdBack);
        RechargeForm.setCommandListener(this);
        return RechargeForm;
    }

    /**
     * Same three-field layout again, paired with cmdChangePIN so the PIN handler runs on its
     * Change button.
     */
    private Form getChangePINForm() {
        Form RechargeForm = new Form("Change PIN");

        tfCPC = new TextField("Current PIN: ", "", 15, TextField.PASSWORD);
        tfCPN = new TextField("New PIN: ", "", 15, TextField.PASSWORD);
        tfCPCN = new TextField("Confirm New PIN: ", "", 15, TextField.PASSWORD);


        RechargeForm.append(tfCPC);
        RechargeForm.append(tfCPN);
        RechargeForm.append(tfCPCN);

        cmdChangePIN = new Command("Change", Command.OK, 2);
        cmdBack = new Command("Back", Command.BACK, 1);
        RechargeForm.addCommand(cmdChangePIN);
        RechargeForm.addCommand(cmdBack);
        RechargeForm.setCommandListener(this);
        return RechargeForm;
    }

    /**
     * Static help text with only a Back command, which returns to a freshly built main menu.
     */
    private Form getHelpForm() {
        Form RechargeForm = new Form("Help");

        StringItem siNote = new StringItem("",
                "Recharge application has two modules\n\nSMS based recharge "
                + "(Offline)\nGPRS based recharge (Online)\n\n"
                + "SMS based recharge (Offline)\nSMS based recharge works by"
                + " sending SMS from your SIM card to our server number, so "
                + "please make sure that you have configured PIN correctly.\n"
                + "Normal messaging charges applies for each request.\n\n"
                + "GPRS based recharge (Online)\nGPRS based recharge users "
                + "GPRS connection to communicate with our server, so please "
                + "make sure that you have configured User Id or Username and "
                + "Password correctly and GPRS connection should activated on "
                + "your handset/number, if you don't know the User Id or "
                + "Username then please contact your administrator.\n\n"
                + "GPRS/Data charges applies\nHandling recharge disputes");

        RechargeForm.append(siNote);

        cmdBack = new Command("Back", Command.BACK, 1);
        RechargeForm.addCommand(cmdBack);
        RechargeForm.setCommandListener(this);
        return RechargeForm;
    }

    /**
     * Shows a short alert for 3000 ms; when it times out the display goes back to the screen that
     * was current before the alert, so input typed there is kept.
     */
    private void displayAlert(String strTitle, String strMessage, AlertType alertType) {
        Alert alert = new Alert(strTitle, strMessage, null, alertType);
        alert.setTimeout(3000);
        display.setCurrent(alert);
    }

    /**
     * Nothing is released on pause, so the record store stays open.
     */
    public void pauseApp() {
    }

    /**
     * Also called directly by the Exit command handler, which ends the MIDlet right away.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Dispatches each command by reference to the field it was stored in. Branches that talk to
     * the server start a new Thread so the event thread is not held during the HTTP call; most of
     * them check their input before starting it, while the three recharge branches check it inside
     * the thread.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == cmdSettings) {
            display.setCurrent(getSettingsForm());
            loadSettingsData();
        } else if (command == cmdExit) {
            destroyApp(true);
        } else if (command == cmdContinue) {
            // Both settings fields must be non-empty. The values are written to records 1 and 2
            // before the validation request runs, so they stay stored whatever the server answers.
            try {
                if (!tfUsername.getString().equals("")
                        && !tfPassword.getString().equals("")) {
                    strUsername = tfUsername.getString();
                    strPassword = tfPassword.getString();
                    recStore.setRecord(1, strUsername.getBytes(), 0, strUsername.getBytes().length);
                    recStore.setRecord(2, strPassword.getBytes(), 0, strPassword.getBytes().length);
                    // The wait form has no commands, so it stays on screen until the worker thread
                    // replaces it with the result alert.
                    display.setCurrent(getAJAXForm("Wait..."));

                    new Thread(new Runnable() {

                        public void run() {
                            try {
                                System.out.println(Common.getUrl() + "Validation.aspx?mobile="
                                        + tfUsername.getString());
                                // The first field is appended as typed while the second is passed
                                // through urlEncode, so characters such as '&' or '=' in it cannot
                                // split the query.
                                String strResult = sendRequest(Common.getUrl() + "Validation.aspx?mobile="
                                        + tfUsername.getString()
                                        + "&testing="
                                        + urlEncode(tfPassword.getString()));
                                // Storing the new Back command in cmdMainForm inside the call lets
                                // the cmdMainForm branch recognise it and open the main menu.
                                displayAlertWithCmd("Success", strResult, AlertType.INFO, cmdMainForm = new Command("Back", Command.BACK, 2));

                            } catch (Exception ex) {
                                // Uses toString rather than getMessage, so the alert shows the
                                // exception class as well as its message.
                                displayAlertForever("Error", ex.toString(), AlertType.ERROR);
                            }
                        }
                    }).start();

                } else {
                    displayAlert("Warning", "Please fill all the fields", AlertType.WARNING);
                }
            } catch (Exception ex) {
                displayAlertForever("Error", ex.getMessage(), AlertType.ERROR);
            }
        } else if (command == cmdOK) {
            // Works from the label text rather than the index, so the order of menu entries can
            // change without affecting the branches.
            int getIndex = lMenu.getSelectedIndex();
            String menuName = lMenu.getString(getIndex);

            if (menuName.equals("Mobile Recharge")) {
                display.setCurrent(getMobRecharge());
            } else if (menuName.equals("DTH Recharge")) {
                display.setCurrent(getDTHRecharge());
            } else if (menuName.equals("Postpaid Bills")) {
                display.setCurrent(getPostpaidRecharge());
            } else if (menuName.equals("Settings")) {
                // The flag is true only while getSettingsForm runs, which gives this settings
                // screen a Back command instead of Exit.
                getBackSettings = true;
                display.setCurrent(getSettingsForm());
                // Must follow getSettingsForm, because it writes into the tfUsername and
                // tfPassword fields that builder has just created.
                loadSettingsData();
                try {
                    byte[] getData = new byte[recStore.getRecordSize(3)];
                    new String(getData, 0, recStore.getRecord(1, getData, 0));
                } catch (Exception ex) {
                }
                getBackSettings = false;
            } else if (menuName.equals("Help")) {
                display.setCurrent(getHelpForm());
            } else if (menuName.equals("Search Reports")) {
                display.setCurrent(getSearchMobileForm());
            } else if (menuName.equals("Check Balance")) {
                // The balance form is built before the thread starts so siStatus already points at
                // its item when the reply arrives.
                display.setCurrent(getBalanceForm());
                siStatus.setText("Please wait...");

                new Thread(new Runnable() {

                    public void run() {
                        try {
                            // The reply text is shown after the "Current balance: " prefix; a
                            // failed request shows the exception message from sendRequest, such as
                            // the HTTP status code.
                            String result = sendRequest(Common.getUrl() + "mobile_api/balance/?username="
                                    + strUsername
                                    + "&pwd=" + urlEncode(strPassword));
                            siStatus.setText("Current balance: " + result);
                        } catch (Exception ex) {
                            siStatus.setText(ex.getMessage());
                        }
                    }
                }).start();
            } else if (menuName.equals("Report Dispute")) {
                display.setCurrent(getReportDisputeForm());
            } else if (menuName.equals("Check Dispute")) {
                display.setCurrent(getCheckDisputeForm());
            } else if (menuName.equals("Credit Transfer")) {
                display.setCurrent(getCreditTransferForm());
            } else if (menuName.equals("Change Password")) {
                display.setCurrent(getChangePasswordForm());
            } else if (menuName.equals("Change PIN")) {
                display.setCurrent(getChangePINForm());
            } else if (menuName.equals("Change Mobile Number")) {
                display.setCurrent(getChangeMobileForm());
            } else if (menuName.equals("PancardRequest")) {
                display.setCurrent(getPanCardRequestForm());
            } else if (menuName.equals("Logout")) {
                // Logout deletes the whole store and reopens an empty one, then runs startApp
                // again; that finds no records, adds the two empty ones and shows the settings
                // screen, so the user must enter the credentials again.
                try {
                    recStore.closeRecordStore();
                    RecordStore.deleteRecordStore("recStore");
                    recStore = RecordStore.openRecordStore("recStore", true);
                    recStore.setMode(RecordStore.AUTHMODE_PRIVATE, true);
                    startApp();
                } catch (RecordStoreException ex) {
                    ex.printStackTrace();
                }

            } else if (menuName.equals("Reports")) {
                // ReportForm is built before the thread so getReport appends its rows to this
                // screen; the heading is set only after the rows are in, and since siStatus is the
                // form's first item it appears above them.
                display.setCurrent(getReportForm());
                siStatus.setText("Please wait...");
                new Thread(new Runnable() {

                    public void run() {
                        getReport(Common.getUrl() + "mobile_api/getTransaction?username="
                                + strUsername + "&pwd=" + urlEncode(strPassword), ReportForm);
                        siStatus.setText("Last 5 Recharge Transactions");
                    }
                }).start();

            }

        } else if (command == cmdBack) {
            // Every Back command rebuilds the main menu from scratch, so no earlier screen state
            // is kept.
            display.setCurrent(getMainForm());
        } else if (command == cmdMainForm) {
            display.setCurrent(getMainForm());
        } else if (command == cmdRecharge) {
            // The outer try only covers starting the thread; exceptions raised inside run are not
            // caught by it.
            try {
                new Thread(new Runnable() {

                    public void run() {
                        String RechargeURL = "";
                        // Checks in order: both choices past the prompt and all three text fields
                        // filled, then a 10-digit number, then matching numbers, then an amount
                        // above zero, and only the first failing check is reported.
                        if (cgOperators.getSelectedIndex() > 0
                                && cgCircles.getSelectedIndex() > 0
                                && !tfAmount.getString().equals("")
                                && !tfNumber.getString().equals("")
                                && !tfcNumber.getString().equals("")) {

                            if (tfNumber.getString().length() == 10) {
                                if (tfNumber.getString().equals(tfcNumber.getString())) {
                                    // parseInt is safe for a digits-only field up to 2147483647; a
                                    // ten-digit amount above that throws NumberFormatException
                                    // inside run, where nothing catches it, so no alert appears.
                                    // An entry of "-5" parses and fails the positive test.
                                    if (Integer.parseInt(tfAmount.getString()) > 0) {
                                        // Example: operator index 2, circle index 7, number
                                        // 9876543210 and amount 50 add operatorcode=A,
                                        // number=9876543210, amount=50 and circlecode=5 to the
                                        // query after the username and encoded password.
                                        RechargeURL = Common.getUrl() + "mobile_api/api?username=" + strUsername
                                                + "&pwd=" + urlEncode(strPassword) + "&operatorcode="
                                                + strOperatorCodes[cgOperators.getSelectedIndex()]
                                                + "&number=" + tfNumber.getString()
                                                + "&amount=" + tfAmount.getString()
                                                + "&circlecode=" + strCircleCodes[cgCircles.getSelectedIndex()];

                                         // The alert never times out and is updated in place with
                                         // the server reply or the error message, so the user sees
                                         // one alert that changes from the wait text to the
                                         // result.
                                         Alert alert = new Alert("Processing","Please Wait.....",null,AlertType.INFO);
                                        alert.setTimeout(Alert.FOREVER);
                                        display.setCurrent(alert);
                                        try {
                                          String status = sendRequest(RechargeURL);
                                            alert.setString(status);
                                        } catch (Exception ex) {
                                            alert.setTitle("Error");
                                            alert.setString(ex.getMessage());
                                        }
                                            // The number and amount fields are cleared after every
                                            // attempt that reached the server, successful or not,
                                            // so a repeat needs fresh input.
                                            resetMobileRechargeData();
                                        
                                        
                                    } else {
                                        displayAlert("Error", "Amount must be greater than zero. Try again.", AlertType.WARNING);
                                    }
                                } else {
                                    displayAlert("Warning", "Mobile no not confirmed", AlertType.WARNING);
                                }
                            } else {
                                displayAlert("Error", "Mobile number must be 10 digits", AlertType.WARNING);
                            }
                        } else {
                            displayAlert("Warning", "Please fill all the fields", AlertType.WARNING);
                        }
                    }
                }).start();

            } catch (Exception ex) {
                displayAlertForever("Error", ex.getMessage(), AlertType.ERROR);
            }

        } else if (command == cmdPPRecharge) {
            // Postpaid payment follows the mobile-recharge checks without a circle choice; it
            // sends circlecode=* and looks up the operator code in strPPOperatorCodes, since the
            // postpaid form filled cgOperators with the postpaid list.
            try {
                new Thread(new Runnable() {

                    public void run() {
                        String RechargeURL = "";
                        if (cgOperators.getSelectedIndex() > 0
                                && !tfAmount.getString().equals("")
                                && !tfNumber.getString().equals("")
                                && !tfcNumber.getString().equals("")) {

                            if (tfNumber.getString().length() == 10) {
                                if (tfNumber.getString().equals(tfcNumber.getString())) {
                                    if (Integer.parseInt(tfAmount.getString()) > 0) {
                                        RechargeURL = Common.getUrl() + "mobile_api/api?username=" + strUsername
                                                + "&pwd=" + urlEncode(strPassword) + "&circlecode=*&operatorcode="
                                                + strPPOperatorCodes[cgOperators.getSelectedIndex()]
                                                + "&number=" + tfNumber.getString()
                                                + "&amount=" + tfAmount.getString();
                                        
                        Alert alert = new Alert("Processing","Please Wait.....",null,AlertType.INFO);
                                        alert.setTimeout(Alert.FOREVER);
                                        display.setCurrent(alert);
                                        try {
                                          String status = sendRequest(RechargeURL);
                                            alert.setString(status);
                                        } catch (Exception ex) {
                                            alert.setTitle("Error");
                                            alert.setString(ex.getMessage());
                                        }
                                            resetMobileRechargeData();
                                        
                                    } else {
                                        displayAlert("Error", "Amount must be greater than zero. Try again.", AlertType.WARNING);
                                    }
                                } else {
                                    displayAlert("Warning", "Mobile no not confirmed", AlertType.WARNING);
                                }
                            } else {
                                displayAlert("Error", "Mobile number must be 10 digits", AlertType.WARNING);
                            }
                        } else {
                            displayAlert("Warning", "Please fill all the fields", AlertType.WARNING);
                        }
                    }
                }).start();

            } catch (Exception ex) {
                displayAlertForever("Error", ex.getMessage(), AlertType.ERROR);
            }

        } else if (command == cmdNumberSearch) {
            // The search number is checked on the event thread before any thread starts.
            if (!tfSMNumber.getString().equals("")) {
                siStatus.setText("Please wait...");

                new Thread(new Runnable() {

                    public void run() {
                        // The logged URL leaves out the password parameter that the real request
                        // carries.
                        System.out.println(Common.getUrl() + "mobile_api/getsearchrecord?username="
                                + strUsername + "&mobile=" + tfSMNumber.getString());
                        // Rows are appended below whatever SearchMobileForm already holds; nothing
                        // removes the rows of an earlier search on the same form.
                        getReport(Common.getUrl() + "mobile_api/getsearchrecord?username="
                                + strUsername + "&pwd=" + urlEncode(strPassword) + "&mobile=" + tfSMNumber.getString(), SearchMobileForm);

                        siStatus.setText("Search result");
                        // The search field is cleared only after the rows and the status heading
                        // have been set.
                        tfSMNumber.setString("");
                    }
                }).start();
            } else {
                displayAlert("Warning", "Please fill al the fields", AlertType.WARNING);
            }
        } else if (command == cmdDTHRecharge) {
            // DTH recharge runs the same checks as mobile recharge except the 10-digit length
            // test, since subscriber numbers may be up to 15 digits.
            try {
                new Thread(new Runnable() {

                    public void run() {
                        String RechargeURL = "";
                        if (cgDTHOperators.getSelectedIndex() > 0
                                && cgCircles.getSelectedIndex() > 0
                                && !tfDTHAmount.getString().equals("")
                                && !tfDTHNumber.getString().equals("")
                                && !tfcDTHNumber.getString().equals("")) {

                            if (tfDTHNumber.getString().equals(tfcDTHNumber.getString())) {
                                if (Integer.parseInt(tfDTHAmount.getString()) > 0) {
                                    RechargeURL = Common.getUrl() + "mobile_api/api?username=" + strUsername
                                            + "&pwd=" + urlEncode(strPassword) + "&operatorcode="
                                            + strDTHOperatorCodes[cgDTHOperators.getSelectedIndex()]
                                            + "&number=" + tfDTHNumber.getString()
                                            + "&amount=" + tfDTHAmount.getString()
                                            + "&circlecode=" + strCircleCodes[cgCircles.getSelectedIndex()];
                                    Alert alert = new Alert("Processing","Please Wait.....",null,AlertType.INFO);
                                        alert.setTimeout(Alert.FOREVER);
                                        display.setCurrent(alert);
                                        try {
                                          String status = sendRequest(RechargeURL);
                                            alert.setString(status);
                                        } catch (Exception ex) {
                                            alert.setTitle("Error");
                                            alert.setString(ex.getMessage());
                                        }
                                            // Clears the DTH number, confirmation and amount
                                            // fields whatever the server answered.
                                            resetDTHRechargeData();
                                    
                                } else {
                                    displayAlert("Error", "Amount must be greater than zero. Try again.", AlertType.WARNING);
                                }
                            } else {
                                displayAlert("Warning", "DTH number not confirmed", AlertType.WARNING);
                            }
                        } else {
                            displayAlert("Warning", "Please fill all the fields", AlertType.WARNING);
                        }
                    }
                }).start();

            } catch (Exception ex) {
                displayAlertForever("Error", ex.getMessage(), AlertType.ERROR);
            }
        } else if (command == cmdPanReq) {
            // All five PAN fields must be non-empty; checked on the event thread so the wait form
            // appears only for a complete request.
            if (!etCustName.getString().equals("")
                    && !etFatherName.getString().equals("")
                    && !etDateOfBirth.getString().equals("")
                    && !etMobile.getString().equals("")
                    && !etMessage.getString().equals("")) {
                display.setCurrent(getAJAXForm("Working please wait..."));
                new Thread(new Runnable() {

                    public void run() {
                        try {
                            String strResult = null;

                            // Text fields are trimmed and passed through urlEncode, except the
                            // numeric mobile field, which is only trimmed.
                            String url = Common.getUrl() + "mobile_api/pancardRequest?username="
                            +strUsername+"&pwd="+urlEncode(strPassword)+"&custname="+urlEncode(etCustName.getString().trim())
                            +"&"; 
                            
                            url += "fathername="+urlEncode(etFatherName.getString().trim()) +"&date="
                            +urlEncode(etDateOfBirth.getString().trim())+"&mobile="+etMobile.getString().trim()
                            +"&message="+urlEncode(etMessage.getString().trim());
                            
                            // The whole URL is passed through Common.replace with a space and
                            // "%20" before sending.
                            strResult = sendRequest(Common.replace(url, " ", "%20"));
                            // getStatusForm must run before setText, because it replaces siStatus
                            // with the new form's item.
                            display.setCurrent(getStatusForm());
                            siStatus.setText(strResult);
                            
                        } catch (Exception ex) {
                            display.setCurrent(getStatusForm());
                            siStatus.setText(ex.getMessage());
                            
                        }
                    }
                }).start();
            } else {
                displayAlert("Warning", "Please fill al the fields", AlertType.WARNING);
            }
        } else if (command == cmdTransfer) {
            // Username and amount must be non-empty and the two amount fields must match as text
            // before a request is sent.
            if (!tfTCUserId.getString().equals("")
                    && !tfTCAmount.getString().equals("")) {
                if (tfTCAmount.getString().equals(tfTCRAmount.getString())) {
                    display.setCurrent(getAJAXForm("Working please wait..."));
                    new Thread(new Runnable() {

                        public void run() {
                            try {
                                String strResult = null;
                                // Index 0 of the transaction choice is Credit; every other index
                                // is treated as Debit and goes to the revertBalance endpoint.
                                String transtype = (cgTransType.getSelectedIndex() == 0) ? "C" : "D";

                                if (transtype.equals("C")) {
                                    // The entered username goes into OthersId unencoded, while the
                                    // caller's own password is encoded.
                                    String url = Common.getUrl() + "mobile_api/addBalance?username="
                                            + strUsername + "&pwd=" + urlEncode(strPassword)
                                            + "&amount=" + tfTCAmount.getString()
                                            + "&OthersId=" + tfTCUserId.getString();

                                    strResult = sendRequest(url);
                                } else {
                                    strResult = sendRequest(Common.getUrl() + "mobile_api/revertBalance?username="
                                            + strUsername + "&pwd=" + urlEncode(strPassword)
                                            + "&amount=" + tfTCAmount.getString()
                                            + "&OthersId=" + tfTCUserId.getString());
                                }
                                display.setCurrent(getStatusForm());
                                siStatus.setText(strResult);
                            } catch (Exception ex) {
                                display.setCurrent(getStatusForm());
                                siStatus.setText(ex.getMessage());
                            }
                        }
                    }).start();
                } else {
                    displayAlert("Warning", "Amount and Re-enter amount not matched", AlertType.WARNING);
                }
            } else {
                displayAlert("Warning", "Please fill al the fields", AlertType.WARNING);
            }
        } else if (command == cmdReportDispute) {

            // Only the recharge id is required; after the reply the dispute form is rebuilt, so
            // the id field comes back empty.
            if (!tfRDId.getString().equals("")) {
                display.setCurrent(getAJAXForm("Working please wait..."));
                new Thread(new Runnable() {

                    public void run() {
                        try {
                            String strResult = sendRequest("http://www.paygateway.example/Dispute.aspx?UserName=" + strUsername
                                    + "&Password=" + urlEncode(strPassword) + "&TransType=RD&RechargeId=" + tfRDId.getString());
                            display.setCurrent(getReportDisputeForm());
                            // The response alert is set after the rebuilt form, so dismissing it
                            // returns to that form.
                            displayAlertForever("Response", strResult, AlertType.INFO);
                        } catch (Exception ex) {
                            display.setCurrent(getReportDisputeForm());
                            displayAlertForever("Message", ex.getMessage(), AlertType.ERROR);
                        }
                    }
                }).start();
            } else {
                displayAlert("Warning", "Please fill all the fields", AlertType.WARNING);
            }
        } else if (command == cmdCheckDispute) {

            // Same input check as Report Dispute; the reply is written into the rebuilt form's
            // status item rather than an alert.
            if (!tfRDId.getString().equals("")) {
                display.setCurrent(getAJAXForm("Working please wait..."));
                new Thread(new Runnable() {

                    public void run() {
                        try {
                            String strResult = sendRequest("http://www.paygateway.example/dispute?username=" + strUsername
                                    + "&password=" + urlEncode(strPassword) + "&TransType=CD&RechargeId=" + tfRDId.getString());
                            // Rebuilding the form reassigns siStatus, which must happen before
                            // setText so the text lands on the screen being shown.
                            display.setCurrent(getCheckDisputeForm());
                            siStatus.setText(strResult);
                        } catch (Exception ex) {
                            display.setCurrent(getCheckDisputeForm());
                            displayAlertForever("Message", ex.getMessage(), AlertType.ERROR);
                        }
                    }
                }).start();
            } else {
                displayAlert("Warning", "Please fill al the fields", AlertType.WARNING);
            }
        } else if (command == cmdChangePass) {

            // All three fields must be filled and the new value must equal its confirmation before
            // the request is sent.
            if (!tfCPC.getString().equals("")
                    && !tfCPN.getString().equals("")
                    && !tfCPCN.getString().equals("")) {

                if (tfCPN.getString().equals(tfCPCN.getString())) {

                    display.setCurrent(getAJAXForm("Working please wait..."));
                    new Thread(new Runnable() {

                        public void run() {
                            try {
                                String strResult = sendRequest(Common.getUrl() + "mobile_api/change_pwd?username=" + strUsername
                                        + "&pwd=" + urlEncode(strPassword) + "&oldpwd=" + urlEncode(tfCPC.getString())
                                        + "&newpwd=" + urlEncode(tfCPN.getString()));
                                // Only an exact reply of "success" updates the in-memory password
                                // and record 2, so later requests use the new password; any other
                                // reply leaves both as they were.
                                if (strResult.equals("success")) {
                                    strPassword = tfCPN.getString();
                                    // Writes record 2, the ID that getUsernamePasswords reads the
                                    // password from while the store holds only IDs 1 and 2.
                                    recStore.setRecord(2, tfCPN.getString().getBytes(), 0, tfCPN.getString().getBytes().length);
                                }
                                display.setCurrent(getChangePasswordForm());
                                displayAlertForever("Response", strResult, AlertType.INFO);
                            } catch (Exception ex) {
                                display.setCurrent(getChangePasswordForm());
                                displayAlertForever("Message", ex.getMessage(), AlertType.ERROR);
                            }
                        }
                    }).start();
                } else {
                    displayAlert("Warning", "New password and confirm new password not matched", AlertType.WARNING);
                }
            } else {
                displayAlert("Warning", "Please fill al the fields", AlertType.WARNING);
            }
        } else if (command == cmdChangePIN) {

            // Same checks as the password change, applied to the PIN fields.
            if (!tfCPC.getString().equals("")
                    && !tfCPN.getString().equals("")
                    && !tfCPCN.getString().equals("")) {

                if (tfCPN.getString().equals(tfCPCN.getString())) {

                    display.setCurrent(getAJAXForm("Working please wait..."));
                    new Thread(new Runnable() {

                        public void run() {
                            try {
                                // The old and new PIN values are appended without urlEncode,
                                // unlike the password.
                                String strResult = sendRequest("http://www.paygateway.example/mResetPin?username=" + strUsername
                                        + "&password=" + urlEncode(strPassword) + "&oldPin=" + tfCPC.getString()
                                        + "&newPin=" + tfCPN.getString());
                                display.setCurrent(getChangePINForm());
                                displayAlertForever("Response", strResult, AlertType.INFO);
                            } catch (Exception ex) {
                                display.setCurrent(getChangePINForm());
                                displayAlertForever("Message", ex.getMessage(), AlertType.ERROR);
                            }
                        }
                    }).start();
                } else {
                    displayAlert("Warning", "New PIN and confirm new PIN not matched", AlertType.WARNING);
                }
            } else {
                displayAlert("Warning", "Please fill al the fields", AlertType.WARNING);
            }
        } else if (command == cmdChangeMobile) {

            // Same three-field checks as the password and PIN changes, applied to the
            // mobile-number fields.
            if (!tfCPC.getString().equals("")
                    && !tfCPN.getString().equals("")
                    && !tfCPCN.getString().equals("")) {

                if (tfCPN.getString().equals(tfCPCN.getString())) {

                    display.setCurrent(getAJAXForm("Working please wait..."));
                    new Thread(new Runnable() {

                        public void run() {
                            try {
                                // Sends the current and new values as oldPin and newPin on the
                                // same endpoint that the PIN change uses.
                                String strResult = sendRequest("http://www.paygateway.example/mResetPin?username=" + strUsername
                                        + "&password=" + urlEncode(strPassword) + "&oldPin=" + tfCPC.getString()
                                        + "&newPin=" + tfCPN.getString());
                                display.setCurrent(getChangeMobileForm());
                                displayAlertForever("Response", strResult, AlertType.INFO);
                            } catch (Exception ex) {
                                display.setCurrent(getChangeMobileForm());
                                displayAlertForever("Message", ex.getMessage(), AlertType.ERROR);
                            }
                        }
                    }).start();
                } else {
                    displayAlert("Warning", "New mobile and confirm new mobile not matched", AlertType.WARNING);
                }
            } else {
                displayAlert("Warning", "Please fill al the fields", AlertType.WARNING);
            }
        }
    }

    /**
     * A wait screen with no commands and no listener; the user cannot leave it, so each caller's
     * thread must set another screen when it finishes.
     */
    private Form getAJAXForm(String strText) {
        Form frmAJAX = new Form("Please wait...");
        StringItem siMessage = new StringItem("", strText);
        siMessage.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        frmAJAX.append(siMessage);
        return frmAJAX;
    }

    /**
     * Clears the mobile and postpaid fields; both forms store their fields in tfAmount, tfNumber
     * and tfcNumber.
     */
    private void resetMobileRechargeData() {
        tfAmount.setString("");
        tfNumber.setString("");
        tfcNumber.setString("");
    }

    private void resetDTHRechargeData() {
        tfDTHAmount.setString("");
        tfDTHNumber.setString("");
        tfcDTHNumber.setString("");
    }

    /**
     * Shows an alert with no timeout and one given command routed to commandAction, which replaces
     * the alert's default dismiss; the command must be one commandAction handles, or the alert
     * stays on screen.
     */
    private void displayAlertWithCmd(String strTitle, String strMessage, AlertType alertType, Command cmdButton) {
        Alert sAlert = new Alert(strTitle, strMessage, null, alertType);
        sAlert.setTimeout(Alert.FOREVER);
        sAlert.addCommand(cmdButton);
        sAlert.setCommandListener(this);
        display.setCurrent(sAlert);
    }

    /**
     * Shows an alert with no timeout; the default dismiss command returns to the screen that was
     * current before it.
     */
    private void displayAlertForever(String strTitle, String strMessage, AlertType alertType) {
        Alert sAlert = new Alert(strTitle, strMessage, null, alertType);
        sAlert.setTimeout(Alert.FOREVER);
        display.setCurrent(sAlert);
    }

    /**
     * Reads both records but fills the fields from strUsername and strPassword in memory;
     * setString(null), as on first use, leaves a field empty. Any exception is ignored, so a
     * failed read leaves the fields as built.
     */
    private void loadSettingsData() {
        try {
            byte[] getData2 = new byte[recStore.getRecordSize(recStore.getNextRecordID() - 2)];
            String strIndex2 = new String(getData2, 0, recStore.getRecord(recStore.getNextRecordID() - 2, getData2, 0));
            tfUsername.setString(strUsername);

            getData2 = new byte[recStore.getRecordSize(recStore.getNextRecordID() - 1)];
            strIndex2 = new String(getData2, 0, recStore.getRecord(recStore.getNextRecordID() - 1, getData2, 0));
            tfPassword.setString(strPassword);
        } catch (Exception ex) {
        }
    }

    /**
     * The form is kept in SearchMobileForm so the search thread can append result rows to it;
     * siStatus is set to this form's item as it is appended.
     */
    public Form getSearchMobileForm() {
        SearchMobileForm = new Form("Search Reports");

        StringItem strNote = new StringItem("", "Please enter the Mobile No to see the report.");
        tfSMNumber = new TextField("Mobile No: ", "", 15, TextField.NUMERIC);
        cmdNumberSearch = new Command("Search", Command.OK, 2);

        SearchMobileForm.append(strNote);
        SearchMobileForm.append(tfSMNumber);
        SearchMobileForm.append(siStatus = new StringItem("", ""));
        SearchMobileForm.addCommand(cmdNumberSearch);
        cmdBack = new Command("Back", Command.BACK, 1);
        SearchMobileForm.addCommand(cmdBack);
        SearchMobileForm.setCommandListener(this);
        return SearchMobileForm;
    }

    /**
     * Builds a fresh dispute form each time, replacing tfRDId and siStatus, which the Report
     * Dispute handler reads and writes.
     */
    public Form getReportDisputeForm() {
        Form welcomeForm = new Form("Report Dispute");
        StringItem strNote = new StringItem("", "Please enter the Recharge Id to report a Recharge Dispute.");
        // The id field is numeric and limited to 10 characters.
        tfRDId = new TextField("Recharge Id: ", "", 10, TextField.NUMERIC);
        siStatus = new StringItem("", "");
        cmdReportDispute = new Command("Report", Command.OK, 2);
        welcomeForm.append(strNote);
        welcomeForm.append(tfRDId);
        welcomeForm.append(siStatus);
        welcomeForm.addCommand(cmdReportDispute);
        cmdBack = new Command("Back", Command.BACK, 1);
        welcomeForm.addCommand(cmdBack);
        welcomeForm.setCommandListener(this);
        return welcomeForm;
    }

    /**
     * Shares tfRDId and siStatus with the report form, so the Check Dispute handler reads this
     * form's id once it has been built.
     */
    public Form getCheckDisputeForm() {
        Form welcomeForm = new Form("Check Dispute");
        StringItem siNote = new StringItem("", "Please enter the Recharge Id to get the status of the transaction.");
        tfRDId = new TextField("Recharge Id: ", "", 10, TextField.NUMERIC);
        siStatus = new StringItem("", "");
        cmdCheckDispute = new Command("Get", Command.OK, 2);
        welcomeForm.append(siNote);
        welcomeForm.append(tfRDId);
        welcomeForm.append(siStatus);
        welcomeForm.addCommand(cmdCheckDispute);
        cmdBack = new Command("Back", Command.BACK, 1);
        welcomeForm.addCommand(cmdBack);
        welcomeForm.setCommandListener(this);
        return welcomeForm;
    }

    /**
     * The first field holds the username, at most 10 characters, and the second the password, at
     * most 200; Continue stores them into records 1 and 2.
     */
    public Form getSettingsForm() {
        settingsForm = new Form("Settings");

        cmdContinue = new Command("Continue", Command.OK, 2);
        settingsForm.addCommand(cmdContinue);

        tfUsername = new TextField("Mobile : ", "", 10, TextField.ANY);
        tfPassword = new TextField("Message : ", "", 200, TextField.ANY);

        settingsForm.append(tfUsername);
        settingsForm.append(tfPassword);

        // Exit is offered when the form is the first screen after start-up or Logout, and Back
        // when it was opened from the menu, where the flag is set.
        if (getBackSettings) {
            cmdBack = new Command("Back", Command.BACK, 1);
            settingsForm.addCommand(cmdBack);
        } else {
            cmdExit = new Command("Exit", Command.EXIT, 1);
            settingsForm.addCommand(cmdExit);
        }

        settingsForm.setCommandListener(this);
        return settingsForm;
    }

    /**
     * The number fields allow 10 characters, matching the handler's check that the number is
     * exactly 10 digits long.
     */
    private Form getMobRecharge() {
        Form RechargeForm = new Form("Mobile Recharge");
        siStatus = new StringItem("", "");

        cgOperators = new ChoiceGroup("Operator: ", Choice.POPUP, strOperators, null);
        cgCircles = new ChoiceGroup("Circle: ", Choice.POPUP, strCircles, null);
        tfAmount = new TextField("Amount: ", "", 10, TextField.NUMERIC);
        tfNumber = new TextField("Mobile No: ", "", 10, TextField.NUMERIC);
        tfcNumber = new TextField("Confirm Mobile No: ", "", 10, TextField.NUMERIC);

        StringItem siNote = new StringItem("Note: ", "We are not responsible for any wrong recharges, please double check the mobile number and amount before recharging.");

        // siStatus is appended first so any status text would sit at the top of the form.
        RechargeForm.append(siStatus);
        RechargeForm.append(cgCircles);
        RechargeForm.append(cgOperators);
        RechargeForm.append(tfNumber);
        RechargeForm.append(tfcNumber);
        RechargeForm.append(tfAmount);
        RechargeForm.append(siNote);

        cmdRecharge = new Command("Recharge", Command.OK, 2);
        cmdBack = new Command("Back", Command.BACK, 1);
        RechargeForm.addCommand(cmdRecharge);
        RechargeForm.addCommand(cmdBack);
        RechargeForm.setCommandListener(this);
        return RechargeForm;
    }

    /**
     * Refills cgOperators with the postpaid list, so after this form is built the shared choice
     * group indexes strPPOperatorCodes.
     */
    private Form getPostpaidRecharge() {
        Form RechargeForm = new Form("Postpaid Bill Payment");
        siStatus = new StringItem("", "");

        cgOperators = new ChoiceGroup("Operator: ", Choice.POPUP, strPPOperators, null);
        tfAmount = new TextField("Amount: ", "", 10, TextField.NUMERIC);
        tfNumber = new TextField("Mobile No: ", "", 10, TextField.NUMERIC);
        tfcNumber = new TextField("Confirm Mobile No: ", "", 10, TextField.NUMERIC);

        StringItem siNote = new StringItem("Note: ", "We are not responsible for any wrong recharges, please double check the mobile number and amount before recharging.");

        RechargeForm.append(siStatus);
        RechargeForm.append(cgOperators);
        RechargeForm.append(tfNumber);
        RechargeForm.append(tfcNumber);
        RechargeForm.append(tfAmount);
        RechargeForm.append(siNote);

        cmdPPRecharge = new Command("Recharge", Command.OK, 2);
        cmdBack = new Command("Back", Command.BACK, 1);
        RechargeForm.addCommand(cmdPPRecharge);
        RechargeForm.addCommand(cmdBack);
        RechargeForm.setCommandListener(this);
        return RechargeForm;
    }

    /**
     * The circle choice is shared with the mobile form through cgCircles, and the DTH handler
     * requires a circle past the prompt.
     */
    private Form getDTHRecharge() {
        Form RechargeForm = new Form("DTH Recharge");
        siStatus = new StringItem("", "");

        cgCircles = new ChoiceGroup("Circle: ", Choice.POPUP, strCircles, null);
        cgDTHOperators = new ChoiceGroup("Operator: ", Choice.POPUP, strDTHOperators, null);
        tfDTHAmount = new TextField("Amount: ", "", 10, TextField.NUMERIC);
        // Subscriber numbers may be up to 15 characters, and the DTH handler checks only that the
        // two entries match.
        tfDTHNumber = new TextField("Subscriber No: ", "", 15, TextField.NUMERIC);
        tfcDTHNumber = new TextField("Confirm Subscriber No: ", "", 15, TextField.NUMERIC);

        StringItem strNote = new StringItem("Note: ", "We are not responsible for any wrong recharges, please double check the subscriber number and amount before recharging.");

        RechargeForm.append(siStatus);
        RechargeForm.append(cgCircles);
        RechargeForm.append(cgDTHOperators);
        RechargeForm.append(tfDTHNumber);
        RechargeForm.append(tfcDTHNumber);
        RechargeForm.append(tfDTHAmount);
        RechargeForm.append(strNote);

        cmdDTHRecharge = new Command("Recharge", Command.OK, 2);
        cmdBack = new Command("Back", Command.BACK, 1);
        RechargeForm.addCommand(cmdDTHRecharge);
        RechargeForm.addCommand(cmdBack);
        RechargeForm.setCommandListener(this);
        return RechargeForm;
    }

    /**
     * Holds only a status item, which the balance thread fills with the reply.
     */
    private Form getBalanceForm() {
        Form RechargeForm = new Form("Current Balance");
        siStatus = new StringItem("", "");

        RechargeForm.append(siStatus);

        cmdBack = new Command("Back", Command.BACK, 1);
        RechargeForm.addCommand(cmdBack);
        RechargeForm.setCommandListener(this);
        return RechargeForm;
    }

    /**
     * Stored in ReportForm so the report thread can append rows to it.
     */
    private Form getReportForm() {
        ReportForm = new Form("Recharge Report");
        siStatus = new StringItem("", "");

        ReportForm.append(siStatus);

        cmdBack = new Command("Back", Command.BACK, 1);
        ReportForm.addCommand(cmdBack);
        ReportForm.setCommandListener(this);
        return ReportForm;
    }

    /**
     * Fetches URL with GET and, on HTTP 200, parses the body into a kXML Document and appends one
     * StringItem per row to frmMain; any other status, or any exception, appends nothing, so the
     * form shows only what was there before.
     */
    private void getReport(String URL, Form frmMain) {
        HttpConnection httpConn = null;
        InputStream is = null;
        String result = "";
        try {
            httpConn = (HttpConnection) Connector.open(URL);
            httpConn.setRequestMethod(HttpConnection.GET);
            // The same User-Agent header is sent by sendRequest.
            httpConn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Confirguration/CLDC-1.0");

            int respCode = httpConn.getResponseCode();
            if (respCode == HttpConnection.HTTP_OK) {
                is = httpConn.openInputStream();

                try {
                    String Company=null;
                    String Amount=null;
                    String RechargeDate=null;
                    String Status=null;
                    String Number=null;
                    
                    // The reader uses the platform default character encoding to turn the reply
                    // bytes into text.
                    XmlParser parser = new XmlParser(new InputStreamReader(is));

                    Document document = new Document();
                    document.parse(parser);

                    Element root = document.getRootElement();
                    Element elName= null;
                    // Only root children of type 4 become rows; a row must have at least five
                    // children that are Elements, or the cast or lookup throws and the inner catch
                    // ends the loop, keeping the rows already appended.
                    for (int i = 0; i < root.getChildCount(); i++) {
                        if (root.getType(i) == 4) {
                            Element el = root.getElement(i);

                            // each row holds company, number, amount, date and status in that order
                            elName = (Element) el.getChild(0);
                            Company = elName.getText();
                            elName = (Element) el.getChild(1);
                            Number = elName.getText();
                            elName = (Element) el.getChild(2);
                            Amount = elName.getText();
                            elName = (Element) el.getChild(3);
                            RechargeDate = elName.getText();
                            elName = (Element) el.getChild(4);
                            Status = elName.getText();
                            // The row label uses i + 1, where i counts every root child including
                            // skipped ones, so labels follow position among the children rather
                            // than counting rows one by one.
                            StringItem itemNo = new StringItem("", (i+1)+" | "+Company
                                    + " | " + Number + " | " + Amount + " | "
                                    + RechargeDate + " | " + Status);
                            frmMain.append(itemNo);
                        }
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            } else {
                result = String.valueOf(respCode);


            }
        } catch (Exception ex) {
            result = ex.getMessage();
        } finally {


            // The stream is closed before the connection, and a failure while closing is
            // swallowed.
            try {
                if (is != null) {
                    is.close();
                }
                if (httpConn != null) {
                    httpConn.close();
                }
            } catch (Exception ex) {
                result = ex.getMessage();
            }
        }

    }

    /**
     * Item commands are not used; every screen routes its commands through the Displayable
     * listener.
     */
    public void commandAction(Command c, Item item) {
    }

    /**
     * Performs a blocking GET and returns the whole body as a string, so callers run it off the
     * event thread. A non-200 status throws a RuntimeException whose message is the status code,
     * for example "404", and callers show that message.
     */
    public String sendRequest(String URL) {
        HttpConnection httpConn = null;
        InputStream is = null;
        String result = "";
        try {
            httpConn = (HttpConnection) Connector.open(URL);
            httpConn.setRequestMethod(HttpConnection.GET);
            httpConn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Confirguration/CLDC-1.0");

            int respCode = httpConn.getResponseCode();
            if (respCode == HttpConnection.HTTP_OK) {
                StringBuffer sb = new StringBuffer();
                is = httpConn.openDataInputStream();

                int chr;
                // Each byte becomes one char, so ASCII replies come through unchanged while a
                // multi-byte UTF-8 character becomes several separate chars.
                while ((chr = is.read()) != -1) {
                    sb.append((char) chr);
                }

                result = sb.toString();
            } else {
                throw new RuntimeException(String.valueOf(respCode));
            }
        } catch (Exception ex) {
            // Every failure, including the status-code exception above, is rethrown as a
            // RuntimeException carrying only the original message.
            throw new RuntimeException(ex.getMessage());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (httpConn != null) {
                    httpConn.close();
                }
            } catch (Exception ex) {
                // If closing fails after a successful read, the close error message replaces the
                // body as the return value.
                result = ex.getMessage();
            }
        }
        return result;
    }
    /**
     * The last status screen built, kept so result handlers can show it and write to its item.
     */
    private Form StatusForm;

    /**
     * Creates a new status form and points siStatus at its item, so callers must call it before
     * writing the status text.
     */
    private Form getStatusForm() {
        StatusForm = new Form("Status Report");
        siStatus = new StringItem("", "");

        StatusForm.append(siStatus);

        cmdBack = new Command("Back", Command.BACK, 1);
        StatusForm.addCommand(cmdBack);
        StatusForm.setCommandListener(this);
        return StatusForm;
    }

    /**
     * Percent-encodes only the eleven characters listed below and copies every other character as
     * is, including '?', letters and non-ASCII characters. Example: "a b&c" becomes "a%20b%26c";
     * since '%' itself becomes "%25", text that is already encoded is encoded again, so "%20"
     * becomes "%2520". A null argument throws NullPointerException at length().
     */
    public static String urlEncode(String sUrl) {
        StringBuffer urlOK = new StringBuffer();

        for (int i = 0; i < sUrl.length(); i++) {
            char ch = sUrl.charAt(i);
            switch (ch) {
                case '<':
                    urlOK.append("%3C");
                    break;
                case '>':
                    urlOK.append("%3E");
                    break;
                case '/':
                    urlOK.append("%2F");
                    break;
                case ' ':
                    urlOK.append("%20");
                    break;
                case ':':
                    urlOK.append("%3A");
                    break;
                case '-':
                    urlOK.append("%2D");
                    break;
                case '&':
                    urlOK.append("%26");
                    break;
                case '=':
                    urlOK.append("%3D");
                    break;
                case '%':
                    urlOK.append("%25");
                    break;
                case '+':
                    urlOK.append("%2B");
                    break;
                case '#':
                    urlOK.append("%23");
                    break;

                default:
                    urlOK.append(ch);
                    break;
            }
        }
        return urlOK.toString();
    }
}
