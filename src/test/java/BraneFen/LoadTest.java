/*
 * Points the native library at target/native with examples as the definition directory. It then
 * checks that GetMsgContentFromFile in both export classes returns the raw file bytes, and null
 * for a missing file.
 */
package BraneFen;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

public class LoadTest
{
	/**
	 * Shared setup for every test class; both paths are resolved against the working directory.
	 */
	static void load()
	{
		MeyeExplainExport.initLibraryPath(new File("target/native").getAbsolutePath(), new File("examples").getAbsolutePath());
	}

	@Test
	public void loadsAndReadsMessageFiles() throws Exception
	{
		load();
		byte[] msg = MeyeExplainExport.GetMsgContentFromFile("examples/sample.msg");
		assertEquals(21, msg.length);
		assertArrayEquals(Files.readAllBytes(Paths.get("examples/sample.msg")), msg);
		assertArrayEquals(msg, MeyeCommonExport.GetMsgContentFromFile("examples/sample.msg"));
		assertNull(MeyeExplainExport.GetMsgContentFromFile("examples/none.msg"));
	}
}
