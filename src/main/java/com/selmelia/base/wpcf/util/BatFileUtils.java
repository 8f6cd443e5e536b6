/*
 * On Windows, writes kill.bat and stop.bat into the working directory, each running TASKKILL on
 * the current process id and its child processes. The process id comes from the Kernel32 binding.
 * createKillBatFile first deletes old copies so the scripts carry the current pid, and
 * deleteKillBatFile removes both files again.
 */
package com.selmelia.base.wpcf.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BAT文件工具类
 *
 */
public class BatFileUtils {

    private static Logger logger = LoggerFactory.getLogger(BatFileUtils.class);

    private BatFileUtils() {
    }

    /**
     * 删除kill的bat文件
     */
    public static void deleteKillBatFile() {
        File fileKill = new File("kill.bat");
        if (fileKill.exists()) {
            fileKill.delete();
        }

        File fileStop = new File("stop.bat");
        if (fileStop.exists()) {
            fileStop.delete();
        }
    }

    /**
     * 创建kill的bat文件
     */
    public static void createKillBatFile() {
        // Only Windows names get the scripts, since Kernel32 binds a Windows library and TASKKILL
        // is a Windows command.
        String osName = System.getProperty("os.name");
        logger.info("os.name:" + osName);
        if (osName.startsWith("Windows")) {

            File file = new File("kill.bat");
            if (file.exists()) {
                file.delete();
            }
            file = new File("stop.bat");
            if (file.exists()) {
                file.delete();
            }

            Kernel32 lib = Kernel32.INSTANCE;
            // The pid is this JVM's own, so the scripts end this process, and through /T the
            // processes it started.
            long pid = lib.GetCurrentProcessId();
            lib = null;

            try {
                File fileKill = new File("kill.bat");
                FileWriter fwKill = new FileWriter(fileKill);
                // /F forces termination; stop.bat leaves it out, so TASKKILL asks the processes to
                // close.
                fwKill.write("TASKKILL /PID " + pid + " /T /F\r\n");
                fwKill.flush();
                fwKill.close();
                fwKill = null;
                fileKill = null;

                File fileStop = new File("stop.bat");
                FileWriter fwStop = new FileWriter(fileStop);
                fwStop.write("TASKKILL /PID " + pid + " /T\r\n");
                fwStop.flush();
                fwStop.close();
                fwStop = null;
                fileStop = null;
            }
            catch (IOException e) {
                // A failure here is only logged, and kill.bat may already exist while stop.bat
                // does not.
                logger.error("IOException:", e);
            }
        }
    }
}
