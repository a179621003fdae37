package pelmevo;

public class Common {

    /** Base address of the recharge server; Midlet appends the page to it. */
    public static String getUrl() {
        return "http://www.paygateway.example/";
    }

    /** Replaces every occurrence of strFind in strText (CLDC's String has no such replace). */
    public static String replace(String strText, String strFind, String strReplace) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int index;
        while ((index = strText.indexOf(strFind, start)) != -1) {
            sb.append(strText.substring(start, index)).append(strReplace);
            start = index + strFind.length();
        }
        return sb.append(strText.substring(start)).toString();
    }
}
