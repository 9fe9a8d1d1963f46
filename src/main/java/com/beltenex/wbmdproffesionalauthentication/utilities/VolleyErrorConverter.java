/*
 * Maps an exception to a short user-facing message by checking its message text for known
 * substrings, ignoring case.
 */
package com.beltenex.wbmdproffesionalauthentication.utilities;

public class VolleyErrorConverter {

    public static String exceptionToMessage (Exception e){
        if(e != null) {
            String message = e.getMessage();
            if (message != null) {
                // Checks run in order, so the first match wins: a message "Socket Timeout"
                // lowercases to contain "timeout" and returns "Request timeout".
                if (message
                        .toLowerCase()
                        .contains(
                                "authfailureerror")) {
                    return "Username or password are invalid";
                } else if (message
                        .toLowerCase()
                        .contains("timeout")) {
                    return "Request timeout";
                } else if (message
                        .toLowerCase()
                        .contains(
                                "noconnection")) {
                    return "No Internet connection";
                }else {
                    return "Unknown Error";
                }
            }
        }

        // A null exception or a null message returns an empty string, not "Unknown Error".
        return "";
    }
}
