/*
 * Runs shell command lines in one sh process, or in su when root is asked for, and returns the
 * exit code with the stdout and stderr text. The commands go in on the child's stdin rather than
 * as arguments, so they share one shell session.
 */
package com.mycompany.gobool;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

/*
 * 执行shell命令，isRoot时通过su
 * */
public class ShellUtils {

    public static CommandResult execCommand(String command, boolean isRoot, boolean isNeedResultMsg) {
        return execCommand(new String[]{command}, isRoot, isNeedResultMsg);
    }

    public static CommandResult execCommand(String[] commands, boolean isRoot, boolean isNeedResultMsg) {
        CommandResult commandResult = new CommandResult();
        try {
            Process process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            // Closing stdin at the end of this block gives the shell end of input, so both reads
            // below can reach EOF.
            try (OutputStream os = process.getOutputStream()) {
                for (String command : commands) {
                    os.write((command + "\n").getBytes());
                }
                os.write("exit\n".getBytes());
            }
            //标准错误另开线程读取，以免阻塞
            FutureTask<String> error = new FutureTask<>(() -> read(process.getErrorStream()));
            new Thread(error).start();
            String success = read(process.getInputStream());
            // waitFor comes only after stdout has been read to the end, so a full pipe cannot
            // stall the child.
            commandResult.result = process.waitFor();
            if (isNeedResultMsg) {
                commandResult.successMsg = success;
                // get() blocks until the stderr thread ends. Msg takes stdout on exit 0 and stderr
                // otherwise, so exit 3 gives the stderr text.
                commandResult.errorMsg = error.get();
                commandResult.Msg = commandResult.result == 0 ? success : commandResult.errorMsg;
            }
        } catch (Exception e) {
            // A failure before waitFor, such as a missing su binary, leaves result at -1. The
            // exception text fills errorMsg and Msg even when messages were not asked for.
            commandResult.errorMsg = commandResult.Msg = e.toString();
        }
        return commandResult;
    }

    /**
     * Lines are joined with \n and the last line break is dropped, so "a\nb\n" gives "a\nb".
     * Decoding uses the platform default charset.
     */
    private static String read(InputStream in) throws Exception {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = reader.readLine()) != null) {
            lines.add(line);
        }
        return String.join("\n", lines);
    }

    /**
     * The strings start empty and stay empty when isNeedResultMsg is false.
     */
    public static class CommandResult {
        public int result = -1;
        public String successMsg = "";
        public String errorMsg = "";
        public String Msg = "";
    }
}
