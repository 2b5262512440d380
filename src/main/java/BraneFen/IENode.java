/*
 * Plain holder for one decoded tree node's name, type, line count, indent, byte offset and
 * lengths; every numeric field starts at -1 until filled in.
 */
package BraneFen;

public class IENode
{
	public String m_strName;

	public int m_typeAttr;

	public int m_LineNum;

	public int m_Indent;

	public long m_Offset;

	public long m_NodeLen;

	public int m_TLen;

	public int m_LLen;

	public int m_VLen;

	public IENode()
	{
		m_strName = "";
		
		m_typeAttr = -1;

		m_LineNum = -1;

		m_Indent = -1;
		m_TLen = -1;
		m_LLen = -1;
		m_VLen = -1;
		m_Offset = -1;

		m_NodeLen = -1;
	}

}
