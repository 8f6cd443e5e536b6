/*
 * Checks the counters of SequenceFactory and the bat file helpers.
 */
package com.selmelia.base.wpcf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class UtilTest {

	@Test
	public void sequencesCountUpFromZeroAndTheShortOneWraps() {
		SequenceFactory factory = new SequenceFactory();
		assertEquals(0, factory.getSequenceNo());
		assertEquals(1, factory.getSequenceNo());
		// The short id runs from 0 to 32767, so after 32768 calls the next call returns 0 again.
		for (int i = 0; i <= Short.MAX_VALUE; i++) {
			assertEquals(i, factory.getMsgIdSequenceNo());
		}
		assertEquals(0, factory.getMsgIdSequenceNo());
	}

	@Test
	public void killBatFilesAreDeletedAndNotWrittenOffWindows() throws Exception {
		// Both files are resolved against the working directory.
		File kill = new File("kill.bat");
		File stop = new File("stop.bat");
		assertTrue(kill.createNewFile() && stop.createNewFile());
		BatFileUtils.deleteKillBatFile();
		assertFalse(kill.exists() || stop.exists());

		BatFileUtils.createKillBatFile();
		// The test expects to run off Windows, where createKillBatFile writes neither file.
		assertFalse(kill.exists() || stop.exists());
	}
}
