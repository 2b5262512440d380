// Example caller of BraneFen: browses a protocol, explains a message, saves the results, filters it (see README).
import static BraneFen.MeyeExplainExport.*;

import BraneFen.*;
import java.io.File;

public class Example
{
	/**
	 * Loaded definition that printNodes reads; main sets it before calling printNodes.
	 */
	static MeyeCommonExport protocol;

	/**
	 * Walks the definition depth first: siblings come from getNextNode until it returns "", and
	 * getChild is entered for each node that is not a leaf.
	 */
	static void printNodes(String path)
	{
		for (; path.length() > 0; path = protocol.getNextNode(path))
		{
			System.out.println("  " + path + " " + protocol.getAttribute(path, "Type"));
			if (!protocol.isLeaf(path))
				printNodes(protocol.getChild(path));
		}
	}

	/**
	 * Walks the decoded tree by int handles, where 0 ends a sibling chain. Indent comes from
	 * m_Indent, and each node prints its m_LineNum lines before its children.
	 */
	static void printTree(int node, byte[] msg)
	{
		for (; node != 0; node = getNextNode(node))
		{
			IENode e = getIENodeAttr(node, msg);
			String indent = "  ".repeat(e.m_Indent);
			System.out.println(indent + e.m_strName + " type " + e.m_typeAttr + " at " + e.m_Offset + " length "
					+ e.m_NodeLen + " (T " + e.m_TLen + " L " + e.m_LLen + " V " + e.m_VLen + ")");
			for (int i = 0; i < e.m_LineNum; i++)
			{
				MessageLine line = getLineAttr(node, i);
				System.out.println(indent + "  " + line.m_ByteHexTextBuf + " | " + line.m_NodeDescribeBuf + " | " + line.m_NodeValue);
			}
			printTree(getChild(node), msg);
		}
	}

	public static void main(String[] args)
	{
		// Arguments in order: library directory, definition file, message file, output directory,
		// then filter field and value.
		String lib = new File(args[0]).getAbsolutePath();
		File def = new File(args[1]).getAbsoluteFile();
		// The definition's directory is passed here, because generateExplainTree later gets only
		// the file name.
		initLibraryPath(lib, def.getParent());
		ErrorShow.initNative("BraneFen/ErrorShow");

		protocol = new MeyeCommonExport(args[1]);
		if (protocol.loadProtocol())
		{
			System.out.println("Protocol " + protocol.getProtocolName());
			printNodes(protocol.getRootElement());
			protocol.freeProtocol();
		}

		byte[] msg = GetMsgContentFromFile(args[2]);
		System.out.println("Decoded: " + generateExplainTree(msg, def.getName(), args[2]));
		printTree(getRootElement(), msg);
		// Lines outside the tree are read by index until a 0 handle comes back.
		for (int i = 0, line; (line = getLastLineNotInTreeValue(i)) != 0; i++)
			System.out.println("Not decoded: " + getLastLineAttr(line).m_ByteHexTextBuf);
		System.out.print(getCodecOutputInfo());

		// For example, message "in/a.msg" with output directory "out" gives "out/a.msg.bin",
		// ".hex" and so on.
		String out = new File(args[3], new File(args[2]).getName()).getPath();
		SaveAsBinFile(out + ".bin");
		SaveAsHexFile(out + ".hex");
		SaveAsTreeFile(out + ".tree");
		SaveDecodeResultFile(out + ".txt");
		System.out.println("Saved " + out + ".bin, .hex, .tree and .txt");

		MeyeFilterExport filter = new MeyeFilterExport(args[1], lib);
		filter.attachFilterRule(new String[][] { { args[4], args[5] } });
		System.out.println("Filter " + args[4] + " = " + args[5] + ": " + filter.filterMessage(msg));
		filter.detachFilterRule();
		// Freed last, since printing and saving read the decoded tree.
		freeDecodeMemory();
	}
}
