/*
 * Browses sample.def through path strings formed as slash-joined names from the root, such as
 * "Message/id". A missing attribute or the end of a sibling list gives "", and after freeProtocol
 * or a failed loadProtocol the root is also "".
 */
package BraneFen;

import static org.junit.Assert.*;

import org.junit.Test;

public class ProtocolTest
{
	@Test
	public void browsesTheDefinition()
	{
		LoadTest.load();
		MeyeCommonExport p = new MeyeCommonExport("examples/sample.def");
		assertTrue(p.loadProtocol());
		assertEquals("Sample", p.getProtocolName());
		assertEquals("Message", p.getRootElement());
		assertEquals("Message/id", p.getChild("Message"));
		assertEquals("INTEGER", p.getAttribute("Message/id", "Type"));
		assertEquals("id", p.getAttribute("Message/id", "Name"));
		// id has no Size attribute, so the result is "".
		assertEquals("", p.getAttribute("Message/id", "Size"));
		assertEquals("Message/name", p.getNextNode("Message/id"));
		// ok is the last child, so there is no next node.
		assertEquals("", p.getNextNode("Message/ok"));
		assertTrue(p.isLeaf("Message/id"));
		assertFalse(p.isLeaf("Message"));
		p.freeProtocol();
		assertEquals("", p.getRootElement());

		MeyeCommonExport none = new MeyeCommonExport("examples/none.def");
		assertFalse(none.loadProtocol());
		assertEquals("", none.getRootElement());
	}
}
