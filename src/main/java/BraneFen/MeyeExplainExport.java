/*
 * Static wrapper over a native decoder that turns raw message bytes into an explanation tree held
 * on the native side. After initLibraryPath loads the library and sets the codec path,
 * generateExplainTree builds the tree; getRootElement, getChild and getNextNode return int node
 * addresses, with 0 meaning none, and getIENodeAttr and getLineAttr copy string attributes into
 * IENode and MessageLine objects. The Save methods write results out and freeDecodeMemory releases
 * decoder resources.
 */
package BraneFen;

public class MeyeExplainExport
{
	// set codec library path
	private native static void InitCodecPathNative(String strCodecPath);

	// get message content from file by file name
	private native static byte[] GetMsgContentFromFileNative(String strMsgFilePath);

	// generate explain tree.
	private native static boolean generateExplainTreeNative(byte[] szMessageContent,
			String strParserAdapterDllPath, String strFilePath);

	// 生成结果文件
	private native static void SaveAsBinFileNative(String strFilePath);
	private native static void SaveAsHexFileNative(String strFilePath);

	private native static void SaveAsTreeFileNative(String strFilePath);

	private native static void SaveDecodeResultFileNative(String strFilePath);


	// clear code / explain info.
	private native static void clearCodecOutputInfoNative();

	// get message decode result . decode error
	private native static String getCodecOutputInfoNative();

	// get specified tree node attribute value
	private native static String getTreeNodeAttributeNative(int nNodeAddr, String strAttrName);

	// get one tree node offset and length
	private native static long[] getTreeNodeLengthInfoNative(int nNodeAddr, byte[] szMessageContent);

	// get the addr of child component
	private native static int getChildNative(int nNodeAddr);

	// get next brother component
	private native static int getNextNodeNative(int nNodeAddr);
	
	// get the first component of message
	private native static int getRootElementNative();

	private native static int getLineAddrByIndexNative(int nNodeAddr,int nLineIndex);
	private native static int getLastLineNotInTreeValueNative(int nLineIndex);
	
	// get one line attribute
	private native static String getLineAttributeNative(int nLineAddr, String strAttrName);
	private native static void freeDecodeMemoryNative();
	
	public MeyeExplainExport()
	{
	}
	public static void InitCodecPath(String strCodecPath)
	{
		InitCodecPathNative(strCodecPath);
	}
	public static byte[] GetMsgContentFromFile(String strMsgFilePath)
	{
		return GetMsgContentFromFileNative(strMsgFilePath);
	}
    /**
     * Passes the bytes and both paths to native code unchanged and returns its boolean; the node
     * queries below take no tree handle, so they read what this leaves on the native side.
     */
    public static boolean generateExplainTree(byte[] szMessageContent, String strParserAdapterDllPath,
    		String strFilePath)
    {
   		return generateExplainTreeNative(szMessageContent,strParserAdapterDllPath,strFilePath);
    }
	public static void SaveAsBinFile(String strFilePath)
	{
		SaveAsBinFileNative(strFilePath);
	}
	public static void SaveAsHexFile(String strFilePath)
	{
		SaveAsHexFileNative(strFilePath);
	}
	public static void SaveAsTreeFile(String strFilePath)
	{
		SaveAsTreeFileNative(strFilePath);
	}
	public static void SaveDecodeResultFile(String strFilePath)
	{
		SaveDecodeResultFileNative(strFilePath);
	}

	// 释放解码申请的资源
	public static void freeDecodeMemory()
	{
		freeDecodeMemoryNative();
	}

	public static void clearCodecOutputInfo()
	{
		clearCodecOutputInfoNative();
	}
	
	public static String getCodecOutputInfo()
	{
		return getCodecOutputInfoNative();
	}
	
	/**
	 * Takes no argument, so the root comes from state held by the native library; 0 stands for no
	 * node, as getIENodeAttr treats it.
	 */
	public static int getRootElement()
	{
		return getRootElementNative();
	}

	public static int getLineAddrByIndex(int nNodeAddr,int nLineIndex)
	{
		return getLineAddrByIndexNative(nNodeAddr,nLineIndex);
	}
	public static int getLastLineNotInTreeValue(int nLineIndex)
	{
		return getLastLineNotInTreeValueNative(nLineIndex);
	}

	public static int getChild(int nNodeAddr)
	{
		return getChildNative(nNodeAddr);
	}

	public static int getNextNode(int nNodeAddr)
	{
		return getNextNodeNative(nNodeAddr);
	}

	// 获取节点属性
	public static String getTreeNodeAttribute(int nNodeAddr, String strAttrName)
	{
		return getTreeNodeAttributeNative(nNodeAddr, strAttrName);
	}

	// 获取节点的偏移、长度等定位信息
	public static long[] getTreeNodeLengthInfo(int nNodeAddr, byte[] szMessageContent)
	{
		return getTreeNodeLengthInfoNative(nNodeAddr, szMessageContent);
	}
	public static String getLineAttribute(int nLineAddr, String strAttrName)
	{
		return getLineAttributeNative(nLineAddr, strAttrName);
	}

	
	// 将树节点转换为 IENode 类对象
	public static IENode getIENodeAttr(int nNodeAddr, byte[] szMessageContent)
	{
		if (nNodeAddr == 0x0)
		{
			return null;
		}

		IENode node = new IENode();
		node.m_strName = getTreeNodeAttribute(nNodeAddr, "NodeName");
		// Numeric attributes arrive as text; Integer.parseInt throws NumberFormatException for
		// null or non-numeric text, so one bad attribute aborts the whole conversion.
		node.m_typeAttr = Integer.parseInt(getTreeNodeAttribute(nNodeAddr, "TypeAttr"));
		node.m_LineNum = Integer.parseInt(getTreeNodeAttribute(nNodeAddr, "LinesNum"));
		node.m_Indent = Integer.parseInt(getTreeNodeAttribute(nNodeAddr, "NodeIndent"));

		long[] lLen = getTreeNodeLengthInfo(nNodeAddr, szMessageContent);
		node.m_Offset = lLen[0];
		node.m_NodeLen = lLen[1];
		// The three part lengths are narrowed to int, so values above Integer.MAX_VALUE would
		// wrap; offset and node length stay long.
		node.m_TLen = (int) lLen[2];
		node.m_LLen = (int) lLen[3];
		node.m_VLen = (int) lLen[4];

		return node;

	}
	
	/**
	 * Builds the same MessageLine as getLineAttr from a line address given directly, but never
	 * reads InsertCmpntNum, so m_InsertCmpntNum stays -1.
	 */
	public static MessageLine getLastLineAttr(int nLineAddr)
	{
		if (nLineAddr == 0x0)
		{
			return null;
		}
		MessageLine line = new MessageLine();
		line.m_BitIdx = Long.parseLong(getLineAttribute(nLineAddr, "BitIdx"));
		line.m_BitNum  = Long.parseLong(getLineAttribute(nLineAddr, "BitNum"));
		line.m_AsstFlag  = Integer.parseInt(getLineAttribute(nLineAddr, "AsstFlag"));		
		line.m_ByteHexTextBuf  = getLineAttribute(nLineAddr, "ByteHexTextBuf");		
		line.m_NodeDescribeBuf  = getLineAttribute(nLineAddr, "NodeDescribeBuf");
		line.m_NodeValue  = getLineAttribute(nLineAddr, "NodeValue");		
		// Visible is true only when the attribute is "1"; any other text, including "0" or empty,
		// gives false, and a null attribute would throw NullPointerException.
		line.m_Visible  = getLineAttribute(nLineAddr, "Visible").equalsIgnoreCase("1");
		line.m_Color  = Long.parseLong(getLineAttribute(nLineAddr, "Color"));
		
		return line;
		
	}
	// 将行转换为 MessageLine 类对象
	public static MessageLine getLineAttr(int nNodeAddr,int nLineIndex)
	{
		if (nNodeAddr == 0x0)
		{
			return null;
		}
		// A zero line address also returns null, so both the node and the indexed line must exist
		// for a result.
		int nLineAddr = getLineAddrByIndex(nNodeAddr,nLineIndex);
		if(nLineAddr==0x0)
			return null;
		MessageLine line = new MessageLine();
		line.m_BitIdx = Long.parseLong(getLineAttribute(nLineAddr, "BitIdx"));
		line.m_BitNum  = Long.parseLong(getLineAttribute(nLineAddr, "BitNum"));
		line.m_AsstFlag  = Integer.parseInt(getLineAttribute(nLineAddr, "AsstFlag"));
		// Exact equality: a flag of 0x80 reads the count, but 0x81 (DUMMY plus T) does not, and
		// the field keeps -1.
		if(line.m_AsstFlag==AssertFlag.DUMMY)
		{
			//增加判断，当线为dummy的C构造的循环嵌套节点时，需要取此值。
			line.m_InsertCmpntNum = Integer.parseInt(getLineAttribute(nLineAddr, "InsertCmpntNum"));
		}
		line.m_ByteHexTextBuf  = getLineAttribute(nLineAddr, "ByteHexTextBuf");		
		line.m_NodeDescribeBuf  = getLineAttribute(nLineAddr, "NodeDescribeBuf");
		line.m_NodeValue  = getLineAttribute(nLineAddr, "NodeValue");		
		line.m_Visible  = getLineAttribute(nLineAddr, "Visible").equalsIgnoreCase("1");
		line.m_Color  = Long.parseLong(getLineAttribute(nLineAddr, "Color"));
		
		return line;
		
	}

	public static void main (String[] args)
	{
     
	}
	/**
     * load library
     * @param strLibPath 库路径
     * @param strCodecPath 编解码库路径
     */
    static public void initLibraryPath(String strLibPath, String strCodecPath)
    {
    	// An empty path lets System.loadLibrary search java.library.path for the platform-mapped
    	// name; a null path throws NullPointerException here.
    	if (strLibPath.length()==0)
    	{
    		System.loadLibrary("pmon_omcb");
    	} 
    	else 
    	{
        	// Example: C:\libs becomes C:/libs/, then C:/libs/pmon_omcb.dll; a trailing backslash
        	// is converted first, so no second slash is added. The branch guarantees a non-empty
        	// buffer for charAt.
        	StringBuffer strBufLibPath = new StringBuffer(strLibPath.replace('\\', '/'));
        	if (strBufLibPath.charAt(strBufLibPath.length()-1) != '/') 
        	{
            	strBufLibPath.append('/');
        	}

        	// Only this branch appends a .dll file name, so the given directory must hold the
        	// library under exactly that name, and System.load needs an absolute path.
        	strBufLibPath.append("pmon_omcb.dll");
        	System.load(strBufLibPath.toString());
    	}
		System.out.print("Load pmon_omcb Library success.\r\n");

    	// Runs only after a load succeeded, since a failed load throws and skips it; InitCodecPath
    	// is native and needs the loaded library.
    	InitCodecPath(strCodecPath);
    	System.out.print("Init Codec Library Path success.\r\n");
    	
    }
}
