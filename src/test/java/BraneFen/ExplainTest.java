/*
 * Decodes examples/sample.msg against sample.def before each test, then checks the resulting node
 * tree, how a decode fault is reported, and the four save formats. The decoded tree lives in
 * static state of MeyeExplainExport, so each test reads the tree that @Before has just built.
 * savesTheResults frees that state at its end. FilterTest reuses walk and BROKEN.
 */
package BraneFen;

import static BraneFen.MeyeExplainExport.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Before;
import org.junit.Test;

public class ExplainTest
{
	/**
	 * Message that reportsFaults and FilterTest use as the failing case: the tests expect decoding
	 * to stop at byte 5 and to leave the bytes "16 09 61" out of the tree.
	 */
	static final byte[] BROKEN = { 0x30, 0x05, 0x02, 0x01, 0x07, 0x16, 0x09, 0x61 };
	byte[] msg;

	@Before
	public void decodeSample()
	{
		LoadTest.load();
		msg = GetMsgContentFromFile("examples/sample.msg");
		assertTrue(generateExplainTree(msg, "sample.def", "sample.msg"));
	}

	static String walk(int n, byte[] msg)
	{
		String s = "";
		for (; n != 0; n = getNextNode(n))
		{
			IENode e = getIENodeAttr(n, msg);
			MessageLine v = getLineAttr(n, 2);
			s += e.m_strName + " " + e.m_typeAttr + " " + e.m_Indent + " " + e.m_Offset + " " + e.m_NodeLen + " "
					+ e.m_TLen + "/" + e.m_LLen + "/" + e.m_VLen + (v == null ? "" : " " + v.m_NodeValue) + ", " + walk(getChild(n), msg);
		}
		return s;
	}

	@Test
	public void explainsTheSample()
	{
		// For example, "id 6 1 2 3 1/1/1 7" means id starts at offset 2 and is 3 bytes long (T 1 +
		// L 1 + V 1), sits at indent 1 and holds value 7; the root length of 21 equals the file
		// length checked in LoadTest.
		assertEquals("Message 10 0 0 21 1/1/19, id 6 1 2 3 1/1/1 7, name 1 1 5 5 1/1/3 abc, values 11 1 10 8 1/1/6, "
				+ "value 6 2 12 3 1/1/1 1, value 6 2 15 3 1/1/1 -2, ok 3 1 18 3 1/1/1 TRUE, ", walk(getRootElement(), msg));
		int name = getNextNode(getChild(getRootElement()));
		assertEquals("0x16", getLineAttr(name, 0).m_NodeValue);
		assertEquals("3", getLineAttr(name, 1).m_NodeValue);
		assertNull(getLineAttr(name, 3));
	}

	@Test
	public void reportsFaults()
	{
		ErrorShow.initNative("BraneFen/ErrorShow");
		clearCodecOutputInfo();
		// System.out is swapped so the text printed through the ErrorShow callback can be checked;
		// it is restored before the asserts run.
		PrintStream out = System.out;
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		System.setOut(new PrintStream(shown));
		boolean decoded = generateExplainTree(BROKEN, "sample.def", "broken.msg");
		System.setOut(out);
		assertFalse(decoded);
		assertTrue(getCodecOutputInfo().startsWith("Decode error at byte 5:"));
		assertTrue(shown.toString().contains("basic error showDecode error at byte 5:"));
		// Decoding fails, yet the partial tree is kept, so the first child is still id.
		assertEquals("id", getTreeNodeAttribute(getChild(getRootElement()), "NodeName"));
		MessageLine line = getLastLineAttr(getLastLineNotInTreeValue(0));
		assertEquals("16 09 61", line.m_ByteHexTextBuf);
		assertEquals(AssertFlag.ErrLine, line.m_AsstFlag);
		// Exactly one line is outside the tree, so index 1 already gives 0.
		assertEquals(0, getLastLineNotInTreeValue(1));
		clearCodecOutputInfo();
		assertEquals("", getCodecOutputInfo());
		assertFalse(generateExplainTree(new byte[0], "sample.def", "empty.msg"));
		assertFalse(generateExplainTree(msg, "none.def", "sample.msg"));
		// Each of the two failed decodes after the clear is expected to add one line.
		assertEquals(2, getCodecOutputInfo().split("\n").length);
	}

	@Test
	public void savesTheResults() throws Exception
	{
		SaveAsBinFile("target/sample.bin");
		SaveAsHexFile("target/sample.hex");
		SaveAsTreeFile("target/sample.tree");
		SaveDecodeResultFile("target/sample.txt");
		assertArrayEquals(msg, Files.readAllBytes(Paths.get("target/sample.bin")));
		assertEquals("01 FE 01 01 FF", Files.readAllLines(Paths.get("target/sample.hex")).get(1));
		assertTrue(Files.readAllLines(Paths.get("target/sample.tree")).contains("    value = -2"));
		assertTrue(Files.readAllLines(Paths.get("target/sample.txt")).contains("61 62 63\tname\tabc"));
		freeDecodeMemory();
		// Once freeDecodeMemory runs, the root handle is 0.
		assertEquals(0, getRootElement());
	}
}
