/*
 * Static helpers that each build a form of name/value pairs, post it with AppUtils.postForm to the
 * given server address, and reduce the reply to a result code string. Replies come back in three
 * shapes: JSON with an integer "code" member, a bracketed comma list, or text split on a
 * bracket-tab-bracket separator. A null reply from postForm gives null in every method. The two
 * register methods also throw an Exception carrying the code whenever the reply cannot be split or
 * its code is not "0". No state is kept between calls.
 */
package app.payment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class PaymentRequests {

    /**
     * Sends the cancel_confirm_msg operation for pgID and returns the reply's "code" as decimal
     * text, so {"code":0} gives "0". It returns null when url is null, the post fails, the reply
     * is not JSON, or the reply has no "code".
     */
    public static String cancelConfirmMsg(String url, String pgID)
    {
        System.out.println("url=" + url);
        System.out.println("pgID=" + pgID);
        if(url == null)
        {
            return null;
        }

        List nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("operation", "cancel_confirm_msg"));
        nameValuePairs.add(new BasicNameValuePair("pg_id", pgID));

        String retMsg = AppUtils.postForm(nameValuePairs, url);

        if (retMsg == null) {
            System.out.println("sendHttpRequest failed");
            return null;
        } else {
            System.out.println("retMsg=" + retMsg);

            try {
                JSONObject mRespJson = new JSONObject(retMsg);
                // If "code" is present but not numeric, getInt throws a JSONException, which is
                // caught below and ends in null.
                if (mRespJson.has("code")) {
                    return String.valueOf(mRespJson.getInt("code"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached when the JSON lacks "code" or parsing failed.
        return null;
    }

    /**
     * Posts sn, tr_no and otp with no operation field and expects a reply such as "[0,ok]". That
     * reply becomes "0,ok", splits into ["0","ok"], and the method returns "0". A reply of
     * "[5,bad]" logs the code and message and returns "5".
     */
    public static String checkOtp(String url, String sn, String tr_no, String otp)
    {
        if(url == null)
        {
            return null;
        }

        List nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("sn", sn));
        nameValuePairs.add(new BasicNameValuePair("tr_no", tr_no));
        nameValuePairs.add(new BasicNameValuePair("otp", otp));

        String retMsg = AppUtils.postForm(nameValuePairs, url);
        if(retMsg == null)
        {
            System.out.println("sendHttpRequest failed");
            return null;
        }
        else
        {
            // strip the brackets, then split code and message at the comma

            retMsg = retMsg.replace("[", "");
            retMsg = retMsg.replace("]", "");
            // String.split drops trailing empty parts, so "[0,]" becomes "0," and then ["0"],
            // which has one part and is reported as "-1".
            String split[] = retMsg.split(",");
            if((split == null) || (split.length < 2))
            {
                System.out.println("response error");
                return "-1";
            }
            else
            {
                // Non-zero codes are only logged and are still returned, so the caller decides
                // what they mean.
                if(!split[0].equals("0"))
                {
                    System.out.println("return code=" + split[0]);
                    System.out.println("msg=" + split[1]);
                }
                return split[0];
            }
        }
    }

    /**
     * Sends the same fields as checkOtp plus operation validateotp and acct. The reply separator
     * here is a literal "[", a tab and "]", so "0[\t]ok" splits into ["0","ok"] and the method
     * returns "0". A reply without that separator gives "-1".
     */
    public static String validateOtp(String url, String acct, String sn, String tr_no, String otp)
    {
        if(url == null)
        {
            return null;
        }

        List nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("operation", "validateotp"));
        nameValuePairs.add(new BasicNameValuePair("acct", acct));
        nameValuePairs.add(new BasicNameValuePair("sn", sn));
        nameValuePairs.add(new BasicNameValuePair("tr_no", tr_no));
        nameValuePairs.add(new BasicNameValuePair("otp", otp));

        String retMsg = AppUtils.postForm(nameValuePairs, url);
        if(retMsg == null)
        {
            System.out.println("sendHttpRequest failed");
            return null;
        }
        else
        {
            // code and message are separated by "[\t]"
            String split[] = retMsg.split("\\[\t\\]");
            if((split == null) || (split.length < 2))
            {
                System.out.println("response error");
                return "-1";
            }
            else
            {
                if(!split[0].equals("0"))
                {
                    System.out.println("return code=" + split[0]);
                    System.out.println("msg=" + split[1]);
                }
                return split[0];
            }
        }
    }

    /**
     * Posts receive_confirm_msg with sig, otp and pg_id, and parses the reply the same way as
     * cancelConfirmMsg.
     */
    public static String receiveConfirmMsg(String url, String sig, String otp, String pgID, String latestPushId, boolean isSendLatestId)
    {
        if(url == null)
        {
            return null;
        }

        List nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("operation", "receive_confirm_msg"));
        nameValuePairs.add(new BasicNameValuePair("sig", sig));
        nameValuePairs.add(new BasicNameValuePair("otp", otp));
        nameValuePairs.add(new BasicNameValuePair("pg_id", pgID));
        // latestPushId is sent only when the flag is true and the id is non-null and non-empty.
        // Otherwise the field is left out entirely rather than sent blank.
        if (isSendLatestId) {
            if (latestPushId != null && latestPushId.length() != 0) {
                nameValuePairs.add(new BasicNameValuePair("latestPushId", latestPushId));
            }
        }
        String retMsg = AppUtils.postForm(nameValuePairs, url);
        if(retMsg == null)
        {
            System.out.println("sendHttpRequest failed");
            return null;
        } else {
            try {
                JSONObject mRespJson = new JSONObject(retMsg);
                if (mRespJson.has("code")) {
                    return String.valueOf(mRespJson.getInt("code"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // 將 push id 註冊至 token server
    public static String registerPush(String acct, String serverAddr, String tokenNum, String pushId, String deviceId, String psAccountId) throws Exception
    {
        List nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("operation", "register_push"));
        nameValuePairs.add(new BasicNameValuePair("acct", acct));
        nameValuePairs.add(new BasicNameValuePair("token_num", tokenNum));
        nameValuePairs.add(new BasicNameValuePair("push_id", pushId));
        nameValuePairs.add(new BasicNameValuePair("m_code", deviceId));
        nameValuePairs.add(new BasicNameValuePair("mobile_type", "3"));
        nameValuePairs.add(new BasicNameValuePair("ps_account_id", psAccountId));
        String retMsg = AppUtils.postForm(nameValuePairs, serverAddr);
        if(retMsg == null)
        {
            System.out.println("sendHttpRequest failed");
            return null;
        }
        else
        {
            // brackets become spaces, then code and message are split at " \t "

            System.out.println("retMsg=" + retMsg);

            // Turning the brackets into spaces means the separator "[\t]" becomes " \t ". So
            // "0[\t]ok" becomes "0 \t ok" and splits into ["0","ok"].
            String split[] = retMsg.replace('[', ' ').replace(']', ' ').split(" \t ");

            // With no separator, split[0] is the whole bracket-replaced reply, so that text
            // becomes the exception message.
            if((split == null) || (split.length < 2))
            {
                System.out.println("response error");
                throw new Exception(split[0]);
            }
            else
            {
                // Any code other than "0" is thrown as the exception message, which is why a
                // normal return can only be "0".
                if(!split[0].equals("0"))
                {
                    System.out.println("return code=" + split[0]);
                    throw new Exception(split[0]);
                }
            }

            return split[0];
        }

    }

    /**
     * The name is sent both as opacct and as acct, and count, expire_time, key_use and flag are
     * always "0". The reply is split like validateOtp's, and errors are thrown as in registerPush.
     */
    public static String registerToken(String url, String name, String pwd, String SN, String deviceId, String encNonce) throws Exception
    {
        List nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("operation", "register_token"));
        nameValuePairs.add(new BasicNameValuePair("opacct", name));
        nameValuePairs.add(new BasicNameValuePair("oppwd", pwd));
        nameValuePairs.add(new BasicNameValuePair("acct", name));
        nameValuePairs.add(new BasicNameValuePair("token_num", SN));
        nameValuePairs.add(new BasicNameValuePair("m_code", deviceId));
        nameValuePairs.add(new BasicNameValuePair("count", "0"));
        nameValuePairs.add(new BasicNameValuePair("expire_time", "0"));
        nameValuePairs.add(new BasicNameValuePair("encnonce", encNonce));
        nameValuePairs.add(new BasicNameValuePair("key_use", "0"));
        nameValuePairs.add(new BasicNameValuePair("flag", "0"));

        String retMsg = AppUtils.postForm(nameValuePairs, url);

        if(retMsg == null)
        {
            System.out.println("sendHttpRequest failed");
            return null;
        }
        else
        {
            // code and message are separated by "[\t]"

            System.out.println("retMsg=" + retMsg);
            // Unlike registerPush, the brackets are left in place and matched literally as part of
            // the separator.
            String split[] = retMsg.split("\\[\t\\]");

            if((split == null) || (split.length < 2))
            {
                System.out.println("response error");
                throw new Exception(split[0]);
            }
            else
            {
                if(!split[0].equals("0"))
                {
                    System.out.println("return code=" + split[0]);
                    throw new Exception(split[0]);
                }
            }

            return split[0];
        }
    }

}
