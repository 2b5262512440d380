/*
 * Plain holder for one decoded display line: bit position and width, flag bits, hex text,
 * description, value, visibility and color; numeric fields other than color start at -1.
 */
package BraneFen;

public class MessageLine
{
	public long m_BitIdx;

	public long m_BitNum;

	public int m_AsstFlag;

	public int m_InsertCmpntNum;

	public String m_ByteHexTextBuf;

	public String m_NodeDescribeBuf;

	public String m_NodeValue;

	public boolean m_Visible;

	public long m_Color;

	public MessageLine()
	{
		m_BitIdx = -1;

		m_BitNum = -1;

		m_AsstFlag = -1;

		m_InsertCmpntNum = -1;

		m_ByteHexTextBuf = "";

		m_NodeDescribeBuf = "";

		m_NodeValue = "";
		m_Visible=true;
		m_Color=0;
	}

}
