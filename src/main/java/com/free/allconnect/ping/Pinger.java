/*
 * Measures a server's round-trip time with one shell ping and stores the result on the server.
 * runPing builds the command with the host single-quoted and returns the command's output.
 * pingServer reads the average time from the summary line; when that line is missing, it stores
 * 1000 ms.
 */
package com.free.allconnect.ping;

import android.os.Build;
import android.text.TextUtils;

import com.free.allconnect.bean.ServerBean;

public class Pinger {

    private static String runPing(String host) {
        if (Build.MANUFACTURER.toLowerCase().contains("samsung") &&
                Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // This text contains no ping summary, so pingServer records 1000 ms for such devices.
            return "samsung device not permitted";
        }
        // One echo request with a one-second deadline keeps each job short.
        String command = "ping -c 1 -w 1 " + quoteArgument(String.valueOf(host));
        ShellExecutor.CommandResult result = ShellExecutor.runCommand(command, false);
        if (result.exitCode == 0) {
            return result.output;
        }
        // On failure the error stream is preferred, and standard output is used when stderr is
        // empty.
        return TextUtils.isEmpty(result.errorOutput) ? result.output : result.errorOutput;
    }

    private static String quoteArgument(String value) {
        // Each embedded quote becomes '\'' (close, escaped quote, reopen), so the shell reads the
        // whole host as one literal word.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    public static void pingServer(ServerBean server) {
        String result;
        try {
            result = runPing(server.getHost());
            String summary = "min/avg/max/mdev = ";
            int index = result.indexOf(summary);
            if (index >= 0) {
                // Skipping one character past "= " trims only the first digit of the min field,
                // which is not used. Example: "12.3/45.6/78.9/1.0 ms" becomes "2.3/45.6/78.9/1.0
                // ms", times[1] is "45.6", and floor rounds it to 45.
                result = result.substring(index + summary.length() + 1);
                String[] times = result.split("/");
                result = times[1];
                long ms = Math.round(Math.floor(Double.parseDouble(result)));
                server.setPingTime(ms);
            } else {
                server.setPingTime(1000L);
            }
        } catch (Exception e) {
            // A parse exception leaves the previous ping time in place.
            e.printStackTrace();
        } finally {
            // The timestamp is updated on every path, including failures.
            server.setPingTimestamp(System.currentTimeMillis());
        }
    }
}
