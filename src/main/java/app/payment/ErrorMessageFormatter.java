/*
 * Turns server error codes into user-facing text taken from string resources. formatErrorCode
 * looks for known codes anywhere inside the given text and prefixes the matched code.
 * describeError matches exact codes only and falls back to a generic message with the code
 * appended.
 */
package app.payment;

import android.content.Context;

import com.miterio.controller.R;

public abstract class ErrorMessageFormatter {

    /**
     * Tests for substrings in this order, and the first hit wins, so "ERR66211" becomes "66211:"
     * plus its text. Input that holds no known code is returned unchanged.
     */
    public static String formatErrorCode(String code, Context context) {

        if (code.indexOf("5505") >= 0) {
            code = "5505:" + context.getString(R.string.http_5505);
        } else if (code.indexOf("66211") >= 0) {
            code = "66211:" + context.getString(R.string.http_66211);
        } else if (code.indexOf("66003") >= 0) {
            code = "66003:" + context.getString(R.string.http_66003);
        } else if (code.indexOf("66002") >= 0) {
            code = "66002:" + context.getString(R.string.http_66002);
        } else if (code.indexOf("66001") >= 0) {
            code = "66001:" + context.getString(R.string.http_66001);
        } else if (code.indexOf("66203") >= 0) {
            code = "66203:" + context.getString(R.string.http_66203);
        } else if (code.indexOf("66251") >= 0) {
            code = "66251:" + context.getString(R.string.http_66251);
        } else if (code.indexOf("4321") >= 0) {
            code = "4321:" + context.getString(R.string.http_4321);
        }

        return code;

    }

    /**
     * 根據傳入的錯誤代碼取得對應的錯誤描述
     * @param response server回應錯誤碼
     * @param context context
     * @return String, 對應的錯誤描述
     */
    public static String describeError(String response, Context context){
        String rs;
        if(response.equals("66251")){
            // string resource describing error 66251
            rs = context.getString(2131624133);
        }else if(response.equals("66901")){
            rs = context.getString(R.string.http_66901);
        }else if(response.equals("66001")){
            rs = context.getString(R.string.http_66001);
        }else{
            // Any other code, such as "12", gives the generic http_error text followed by "(12)".
            rs = context.getString(R.string.http_error);
            rs = rs + "("+ response + ")";
        }

        return rs;
    }
}
