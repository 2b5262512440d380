/*
 * Attaches two field/value rules for sample.def and checks what filterMessage returns for the
 * sample, for a message with another id and for BROKEN. It also checks that filtering leaves the
 * explain tree as it was, and covers detaching and an attach that fails.
 */
package BraneFen;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Test;

public class FilterTest
{
	@Test
	public void filtersMessages()
	{
		LoadTest.load();
		String lib = new File("target/native").getAbsolutePath();
		byte[] msg = MeyeExplainExport.GetMsgContentFromFile("examples/sample.msg");
		MeyeExplainExport.generateExplainTree(msg, "sample.def", "sample.msg");
		String tree = ExplainTest.walk(MeyeExplainExport.getRootElement(), msg);
		MeyeFilterExport filter = new MeyeFilterExport("examples/sample.def", lib);
		// Each inner array is one field/value pair.
		assertTrue(filter.attachFilterRule(new String[][] { { "name", "xyz" }, { "id", "7" } }));
		assertTrue(filter.isAttach());
		// The test expects 2 for the sample, 0 for the five-byte message and -1 for BROKEN.
		assertEquals(2, filter.filterMessage(msg));
		assertEquals(0, filter.filterMessage(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x08 }));
		assertEquals(-1, filter.filterMessage(ExplainTest.BROKEN));
		// The tree walked before filtering must still match after three filter calls.
		assertEquals(tree, ExplainTest.walk(MeyeExplainExport.getRootElement(), msg));
		assertTrue(filter.detachFilterRule());
		assertFalse(filter.isAttach());
		// With no rules attached, filterMessage gives -1.
		assertEquals(-1, filter.filterMessage(msg));
		assertFalse(new MeyeFilterExport("examples/none.def", lib).attachFilterRule(new String[][] { { "id", "7" } }));
	}
}
