/*
 * Runs shell commands by starting sh (or su when isRoot is set), writing each command and then
 * "exit" to its standard input, and waiting for it to end. The exit code and, when asked for, the
 * captured standard output and error text come back together in a CommandResult. Exceptions are
 * printed, not thrown. In that case the code stays -1 and text that was not read yet is null.
 */
package com.free.allconnect.ping;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShellExecutor {
    public static class CommandResult {
        /**
         * The shell's exit status, or -1 when nothing ran or an exception came before waitFor
         * returned.
         */
        public int exitCode;
        public String output;
        public String errorOutput;

        public CommandResult(int exitCode, String output, String errorOutput) {
            this.exitCode = exitCode;
            this.output = output;
            this.errorOutput = errorOutput;
        }
    }

    private static final String lineSeparator = System.getProperty("line.separator");

    public static CommandResult runCommand(String command, boolean isRoot) {
        // Output is always captured on this path.
        return runCommands(new String[]{command}, isRoot, true);
    }


    public static CommandResult runCommands(String[] commands, boolean isRoot, boolean isNeedRetData) {

        if (commands == null || commands.length == 0) {
            // An empty or null batch starts no process and returns -1 with null texts.
            return new CommandResult(-1, null, null);
        }

        Process process = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        StringBuilder successMsg = null;
        StringBuilder errorMsg = null;
        DataOutputStream os = null;

        int resultCode = -1;

        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            os = new DataOutputStream(process.getOutputStream());

            for (String command : commands) {
                // Null entries are skipped; every other command is sent as its own line.
                if (command != null) {
                    os.write(command.getBytes());
                    os.writeBytes(lineSeparator);
                    os.flush();
                }
            }

            // Without exit the shell would keep reading its input and waitFor would not return.
            os.writeBytes("exit" + lineSeparator);
            os.flush();

            //execution commands
            resultCode = process.waitFor();

            // When false, both texts stay null in the result, which differs from the empty string
            // returned for a process that printed nothing.
            if (isNeedRetData) {
                successMsg = new StringBuilder();
                errorMsg = new StringBuilder();

                successResult = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream(), "UTF-8"));

                String line = successResult.readLine();
                if (line != null) {
                    // Lines are joined with the platform separator and no trailing separator. Two
                    // lines "a" and "b" give "a\nb" on Android.
                    do {
                        successMsg.append(line);
                        line = successResult.readLine();
                        if (line != null) {
                            successMsg.append(lineSeparator);
                        }
                    } while (line != null);
                }
                line = errorResult.readLine();
                if (line != null) {
                    do {
                        errorMsg.append(line);
                        line = errorResult.readLine();
                        if (line != null) {
                            errorMsg.append(lineSeparator);
                        }
                    } while (line != null);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (successResult != null) {
                    successResult.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (errorResult != null) {
                    errorResult.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The process is destroyed on every path, after its streams are closed.
            if (process != null) {
                process.destroy();
            }
        }

        return new CommandResult(resultCode,
            successMsg == null ? null : successMsg.toString(),
            errorMsg == null ? null : errorMsg.toString());
    }


}
