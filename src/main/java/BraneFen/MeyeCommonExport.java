/*
 * Wraps a native protocol library that exposes a node tree addressed by path strings. Each
 * instance keeps one library path and passes it as the first argument of every native call, so all
 * queries on that instance go to the same library. Callers start from getRootElement, move down
 * with getChild and across with getNextNode, feeding each returned path back in, and test leaves
 * with isLeaf.
 */
package BraneFen;

public class MeyeCommonExport
{
	// 父库路径
	private String m_strDllPath;

	private native String getRootElementNative(String strDllPath);

	private native String getChildNative(String strDllPath, String strNodePath);

	private native String getAttributeNative(String strDllPath, String strNodePath,
			String strAttrName);

	private native String getNextNodeNative(String strDllPath, String strNodePath);

	private native boolean isLeafNative(String strDllPath, String strNodePath);

	private native boolean loadProtocolNative(String strDllPath);

	private native void freeProtocolNative(String strDllPath);
	private native String getProtocolNameNative(String strDllPath);

	// get message content from file by file name
	private static native byte[] GetMsgContentFromFileNative(String strMsgFilePath);

	/**
	 * The path is stored as given, without checks; every instance method forwards it unchanged.
	 */
	public MeyeCommonExport(String strDllPath)
	{
		m_strDllPath = strDllPath;
	}

	/**
	 * Static, so a message file can be read without a library path or an instance.
	 */
	public static byte[] GetMsgContentFromFile(String strMsgFilePath)
	{
		return GetMsgContentFromFileNative(strMsgFilePath);
	}

	public String getAttribute(String strNodePath, String strAttrName)
	{
		return getAttributeNative(m_strDllPath, strNodePath, strAttrName);
	}

	public String getChild(String strNodePath)
	{
		return getChildNative(m_strDllPath, strNodePath);
	}

	public String getNextNode(String strNodePath)
	{
		return getNextNodeNative(m_strDllPath, strNodePath);
	}

	public String getRootElement()
	{
		return getRootElementNative(m_strDllPath);
	}

	public boolean isLeaf(String strNodePath)
	{
		return isLeafNative(m_strDllPath, strNodePath);
	}

	public boolean loadProtocol()
	{
		return loadProtocolNative(m_strDllPath);
	}

	public void freeProtocol()
	{
		freeProtocolNative(m_strDllPath);
	}
	
	public String getProtocolName()
	{
		return getProtocolNameNative(m_strDllPath);
	}

}
